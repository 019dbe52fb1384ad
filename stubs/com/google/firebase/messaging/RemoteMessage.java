// Stand-in for Firebase Cloud Messaging's message, whose library can't be had here.
// A message is a Bundle: its string entries are the data payload, and an optional Bundle under
// NOTIFICATION holds the notification block (title, body, channel_id, image).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String NOTIFICATION = "notification";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String k : bundle.keySet()) {
            Object v = bundle.get(k);
            // Unlike Firebase, which leaves out reserved keys such as from or google-prefixed
            // ones, this stub counts every String entry as data.
            if (v instanceof String) data.put(k, (String) v);
        }
        return data;
    }

    public Notification getNotification() {
        Bundle n = bundle.getBundle(NOTIFICATION);
        return n == null ? null : new Notification(n);
    }

    public static class Notification {
        private final Bundle n;

        Notification(Bundle n) { this.n = n; }

        public String getTitle() { return n.getString("title"); }

        public String getBody() { return n.getString("body"); }

        public String getChannelId() { return n.getString("channel_id"); }

        public Uri getImageUrl() {
            String image = n.getString("image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
