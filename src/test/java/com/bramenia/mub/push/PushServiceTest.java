/*
 * Tests PushService by handing it messaging-event intents and reading what NotificationManager
 * posted. Class setup runs the JDK's keytool to make a key for localhost, installs an SSLContext
 * from it as the default for HttpsURLConnection, and serves one 8x8 PNG over both https and http
 * on free localhost ports, so picture loading is checked without outside network. deliver creates
 * a fresh service for each message, and posted returns every notification so far, so results build
 * up within a test.
 */
package com.bramenia.mub.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.bramenia.mub.MainActivity;
import com.bramenia.mub.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private static HttpsServer https;
    private static HttpServer http;

    /** Serves a small PNG over https and http on this machine, with a key made for localhost. */
    @BeforeClass
    public static void startImageServers() throws Exception {
        // createTempFile only reserves a unique name; deleting the empty file lets keytool create
        // the store there, and it is removed again once loaded.
        File store = File.createTempFile("kb-test", ".p12");
        store.delete();
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A nonzero keytool exit fails setup here rather than later when loading the store.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, pass); }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store, so the self-signed localhost key is accepted, and
        // setting the default socket factory makes every HttpsURLConnection in the JVM use this
        // context.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes any free port; the real one is read back in picture.
        https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", ex -> {
                // The content length is the exact byte count of the encoded PNG.
                ex.sendResponseHeaders(200, png.size());
                try (OutputStream out = ex.getResponseBody()) { png.writeTo(out); }
            });
            server.start();
        }
    }

    @AfterClass
    public static void stopImageServers() {
        https.stop(0);
        http.stop(0);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantNotifications() {
        // Granted before each test; nothingPostedWhenOffUnpermittedOrEmpty revokes it partway
        // through.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The push host hands the message to PushService. */
    private static void deliver(Bundle message) {
        // The message bundle becomes the intent's extras, from which the service reads data fields
        // and the nested notification block; startCommand runs the start with flags 0 and start id
        // 1.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(message);
        Robolectric.buildService(PushService.class, event).create().startCommand(0, 1);
    }

    private static Bundle notificationBlock(String title, String body) {
        Bundle n = new Bundle();
        n.putString("title", title);
        n.putString("body", body);
        return n;
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * host is the scheme, "https" or "http", which also picks the server whose port goes into the
     * URL.
     */
    private static String picture(String host, String path) {
        HttpServer server = host.startsWith("https") ? https : http;
        return host + "://localhost:" + server.getAddress().getPort() + path;
    }

    // Push message
    @Test
    public void messageIsPostedWithPictureAndLink() {
        Bundle msg = new Bundle();
        // Title and body come from the notification block; with a picture the body becomes the
        // summary text, and tapping opens MainActivity with the "link" extra.
        msg.putBundle(RemoteMessage.NOTIFICATION, notificationBlock("Result", "Kalyan open: 123"));
        msg.putString("image", picture("https", "/results/today.png"));
        msg.putString("link", "/play/results");
        deliver(msg);

        Notification n = posted().get(0);
        // With no channel given, the default style channel kb_sv is used.
        assertEquals("kb_sv", n.getChannelId());
        assertEquals(R.drawable.ic_stat_kb, n.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.brand), n.color);
        assertEquals("Result", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kalyan open: 123", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/play/results", tap.getStringExtra("link"));
    }

    @Test
    public void dataMessageUsesItsFieldsAndBigText() {
        Bundle block = new Bundle();
        // The channel comes from the block's channel_id while body and url come from the top-level
        // data; with no picture the body is shown as big text, and url is carried as the "link"
        // extra.
        block.putString("channel_id", "general");
        Bundle msg = new Bundle();
        msg.putBundle(RemoteMessage.NOTIFICATION, block);
        msg.putString("body", "Deposit received");
        msg.putString("url", "/play/wallet");
        deliver(msg);

        Notification n = posted().get(0);
        assertEquals("general", n.getChannelId());
        assertEquals("Deposit received", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("/play/wallet", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
    }

    @Test
    public void pictureOnlyFromHttpsOutsideBrand() {
        // Plain http and any path under /brand are refused for the picture, yet both messages
        // still post with big text.
        for (String image : new String[]{picture("http", "/results/today.png"), picture("https", "/brand/logo.png")}) {
            Bundle msg = new Bundle();
            msg.putString("body", "Kalyan open: 123");
            msg.putString("image", image);
            deliver(msg);
        }
        for (Notification n : posted()) {
            assertNull(n.extras.get(Notification.EXTRA_PICTURE));
            assertNotNull(n.extras.get(Notification.EXTRA_BIG_TEXT));
        }
        assertEquals(2, posted().size());
    }

    @Test
    public void nothingPostedWhenOffUnpermittedOrEmpty() {
        Bundle msg = new Bundle();
        msg.putString("title", "Result");
        // commit writes synchronously, so the flag is stored before deliver runs; push off, an
        // empty message and a refused permission each post nothing.
        app.getSharedPreferences("kb", 0).edit().putBoolean(MainActivity.K_PUSH, false).commit();
        deliver(msg);
        app.getSharedPreferences("kb", 0).edit().putBoolean(MainActivity.K_PUSH, true).commit();
        deliver(new Bundle());
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        deliver(msg);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void channelsHaveTheSoundAndVibrationTheirLettersName() {
        // Creates "general" plus one channel per style; s and v in an id mean sound and vibration,
        // and q means neither.
        PushService.ensureChannel(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("general"));
        String[][] expected = {{"kb_sv", "true", "true"}, {"kb_s", "true", "false"},
                {"kb_v", "false", "true"}, {"kb_q", "false", "false"}};
        for (String[] e : expected) {
            NotificationChannel ch = nm.getNotificationChannel(e[0]);
            assertEquals(e[0], Boolean.parseBoolean(e[1]), ch.getSound() != null);
            assertEquals(e[0], Boolean.parseBoolean(e[2]), ch.shouldVibrate());
        }
    }
}
