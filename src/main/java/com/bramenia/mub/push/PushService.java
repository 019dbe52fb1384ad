package com.bramenia.mub.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bramenia.mub.MainActivity;
import com.bramenia.mub.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds notifications for incoming FCM messages:
 *  - small icon   = drawable/ic_stat_kb, tinted with the brand color
 *  - channel      = one per alert style: sound+vibrate / sound-only /
 *                   vibrate-only / quiet
 *  - big picture  = downloaded from the image URL (if present)
 *  - tap action   = open MainActivity with the link
 *
 * Reads title, body, image, link (also url) from the data payload, or from
 * the notification block when present.
 */
public class PushService extends FirebaseMessagingService {

    public static final String TOPIC_ALL = "all";
    // Base channel id. Alerts go to one of four kb_{svq} channels chosen
    // per the user's style — see ensureChannel.
    public static final String CHANNEL = "general";
    public static final String K_SOUND = "sound_on";
    public static final String K_VIBRATE = "vibrate_on";

    public static String style(Context c) {
        SharedPreferences p = c.getSharedPreferences("kb", Context.MODE_PRIVATE);
        boolean s = p.getBoolean(K_SOUND, true);
        boolean v = p.getBoolean(K_VIBRATE, true);
        // Both keys default to true, giving "sv". For example, sound on and vibrate off gives "s",
        // so alerts go to channel "kb_s".
        return s && v ? "sv" : s ? "s" : v ? "v" : "q";
    }

    public static String channelOf(String st) { return "kb_" + st; }

    // Android channel settings are immutable once created, so we provision
    // all four alert-style channels; notifications target the active one.
    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Base channel (importance HIGH so it can heads-up).
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    c.getString(R.string.channel_general), NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        String[][] styles = {{"sv","Alerts"}, {"s","Alerts (sound only)"},
                {"v","Alerts (vibrate only)"}, {"q","Alerts (silent)"}};
        for (String[] ss : styles) {
            // Existing channels are skipped, so name or setting changes here never reach a channel
            // that was already created.
            if (nm.getNotificationChannel(channelOf(ss[0])) != null) continue;
            NotificationChannel ch = new NotificationChannel(channelOf(ss[0]), ss[1],
                    NotificationManager.IMPORTANCE_HIGH); // heads-up banner
            // Style letters: "s" keeps sound and "v" keeps vibration, so "q" gets neither.
            if (!ss[0].contains("s")) ch.setSound(null, null); // silent channel
            // The pattern holds a single zero duration, so there is no vibration time.
            if (!ss[0].contains("v")) ch.setVibrationPattern(new long[]{0});
            // Last, since setting any non-empty pattern turns vibration on.
            ch.enableVibration(ss[0].contains("v"));
            nm.createNotificationChannel(ch);
        }
    }

    @Override public void onNewToken(String token) { }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Honour the Settings "Push Notifications" toggle.
        if (!getSharedPreferences("kb", MODE_PRIVATE).getBoolean(MainActivity.K_PUSH, true)) return;
        Map<String, String> d = msg.getData();
        RemoteMessage.Notification n = msg.getNotification();
        // Each field falls back separately. A notification block with a title but no body still
        // takes the body from the data payload.
        String title = n != null && n.getTitle() != null ? n.getTitle() : d.get("title");
        String body  = n != null && n.getBody()  != null ? n.getBody()  : d.get("body");
        // One of title or body may be null. Only when both are null is nothing posted.
        if (title == null && body == null) return;
        ensureChannel(this);

        // Channels are provisioned before this check, so they exist even while permission is
        // denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return; // permission not granted; can't post
        }

        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // "link" takes precedence over "url".
        String link = d.get("link") != null ? d.get("link") : d.get("url");
        if (link != null) open.putExtra("link", link);
        // The same id serves as the PendingIntent request code and the notification id. Distinct
        // request codes stop FLAG_UPDATE_CURRENT from overwriting an earlier notification's link
        // extra.
        int id = ID.incrementAndGet();
        PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A channel id in the notification block wins over the user's chosen style.
        String chId = n != null && n.getChannelId() != null ? n.getChannelId() : channelOf(style(this));
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, chId)
                .setSmallIcon(R.drawable.ic_stat_kb)
                .setColor(ContextCompat.getColor(this, R.color.brand))
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // Optional big picture from the system notification's image URL or
        // the payload image URL. Only https URLs outside "/brand/" are used;
        // without one the notification has no image.
        String img = n != null && n.getImageUrl() != null ? n.getImageUrl().toString()
                : d.get("image");
        if (img != null && img.startsWith("https://") && !img.contains("/brand/")) {
            Bitmap bmp = download(img);
            // The picture style replaces the big-text style, and the body moves to the summary
            // line.
            if (bmp != null) b.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bmp).setSummaryText(body));
        }
        NotificationManagerCompat.from(this).notify(id, b.build());
    }

    /**
     * Returns null on any failure or on an undecodable image. It blocks for up to about 5 s to
     * connect and 5 s per read.
     */
    private static Bitmap download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first id handed out is 1001. The counter restarts with each process, so ids can repeat
     * across restarts.
     */
    private static final AtomicInteger ID = new AtomicInteger(1000);
}
