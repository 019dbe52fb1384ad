// Stand-in for Firebase Cloud Messaging's client, whose servers and library can't be had here.
// It keeps this install's token and topic subscriptions in memory; the push host delivers
// messages to FirebaseMessagingService.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<>();
    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** This install's token, made at random on first use and kept until deleteToken(). */
    public synchronized Task<String> getToken() {
        // Unlike Firebase, which gets its token from the FCM servers, this stub makes random hex
        // locally and returns an already completed task.
        if (token == null) {
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            token = sb.toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics this install is subscribed to, as the push server would see them. */
    public synchronized Set<String> subscribedTopics() {
        return Collections.unmodifiableSet(new HashSet<>(topics));
    }
}
