/*
 * Robolectric tests that drive MainActivity through its WebView and check what the app does in
 * response. start builds the activity from an intent, runs it through setup and drains the main
 * looper. pageAt feeds the WebViewClient the callbacks a real main-frame load produces, and bridge
 * calls the page's JavaScript interface by reflection, as page script would. Results are read from
 * the shadow WebView (loaded URL and every evaluated script via ScriptLog), the shadow activity's
 * started intents, the "kb" preferences, and the FirebaseMessaging instance's topics and token.
 * Each test starts the activity itself, after the @Before permission grant, so a test that needs
 * the permission refused must deny it before calling start.
 */
package com.bramenia.mub;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers both shadows for every test: ScriptLog takes the place of the stock WebView shadow, so
 * shadowOf(web) returns a ScriptLog, and FileChooserResult supplies the parseResult that the
 * chooser return path needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ScriptLog.class, MainActivityTest.FileChooserResult.class})
public class MainActivityTest {

    // The origin the app is expected to treat as its own; the home page is SITE + "/", and any
    // other host, scheme or port is refused (see launchLinkOpensOnlyPagesOfTheSite).
    private static final String SITE = "https://app.example";
    // Tests compare lastScript to these with exact string equality, so any change in spacing or
    // quoting in the app's script makes them fail.
    private static final String PUSH_ON = "window.dispatchEvent(new CustomEvent('kb-push',{detail:true}))";
    private static final String PUSH_OFF = "window.dispatchEvent(new CustomEvent('kb-push',{detail:false}))";

    /** Keeps every script that the app evaluates, not only the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Grows for the life of the WebView and is never cleared, so tests count entries over the
         * whole test (tokenPosts) or compare sizes before and after a step.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps ShadowWebView's own last-script record, which lastScript reads.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The WebView engine's reading of a file picker's result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancelled picker or missing data gives null, and a result with data gives a
            // one-element array of its data URI, so fileChooserAnswersOncePerChooser can compare
            // against the picked URI.
            return resultCode == RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    // The same instance the app gets from getInstance, so the topics and token the tests read are
    // the ones the app changed.
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseMessaging fcm = FirebaseMessaging.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    // Runs before each test body, so a test that wants the permission refused calls
    // denyPermissions after this and before start.
    @Before
    public void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void start(Intent intent) {
        // setup takes the activity through create, start, resume and visible; the idle below then
        // runs work posted during startup before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() { start(new Intent(app, MainActivity.class)); }

    // Returns the URL the WebView ended on, which shows whether the extra's link was accepted or
    // the home page was loaded instead.
    private String startWith(String key, String link) {
        start(new Intent(app, MainActivity.class).putExtra(key, link));
        return web.getUrl();
    }

    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    /** The main frame reaches url, as the WebView engine reports it. */
    private void pageAt(String url) {
        // The history entry comes first so getUrl and back navigation see the page, then the
        // client callbacks follow in the engine's order: start, history update, finish.
        shadowOf(web).pushEntryToHistory(url);
        client().onPageStarted(web, url, null);
        client().doUpdateVisitedHistory(web, url, false);
        client().onPageFinished(web, url);
    }

    private Object bridge(String name, Object... args) throws Exception {
        // The interface is looked up under the name the page script uses; if the app stops
        // registering it under that name, b is null and getClass throws.
        Object b = shadowOf(web).getJavascriptInterface("KalyanApp");
        // Matches by name only and takes the first hit, so overloaded bridge methods would be
        // ambiguous; boxed args are unboxed by invoke, so bridge("vibrate", 40) reaches an int
        // parameter.
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Needed because the interface object's class may not be public, and invoke would
                // then refuse even a public method.
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private List<String> scripts() { return ((ScriptLog) Shadow.extract(web)).scripts; }

    private String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }

    // Counts every script that names the device endpoint, so it gives how many times the token was
    // sent since start, not just lately.
    private long tokenPosts() { return scripts().stream().filter(s -> s.contains("/api/player/device")).count(); }

    // Mode 0 is MODE_PRIVATE; the file name must match the app's or the order and push assertions
    // read an empty store.
    private SharedPreferences prefs() { return app.getSharedPreferences("kb", 0); }

    // Removes and returns the next intent started for a result, or null when there is none, so
    // each call consumes one.
    private Intent nextForResult() {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    private Intent nextStarted() { return shadowOf(activity).getNextStartedActivity(); }

    // Always replies RESULT_OK; data may be null to model an app that returns nothing.
    private void answer(Intent started, Intent data) { shadowOf(activity).receiveResult(started, RESULT_OK, data); }

    // Always a main-frame GET with a gesture; true means the app handled the URL and the WebView
    // must not load it.
    private boolean navigate(String url) { return client().shouldOverrideUrlLoading(web, request(url, true)); }

    // Only the URL and the main-frame flag vary between tests; the other fields return fixed
    // values.
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Launch
    @Test
    public void launchOpensHomePage() {
        // Checks that the manifest makes MainActivity the launcher entry before using that same
        // intent to start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.bramenia.mub");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        // With no link extra the home page loads, the progress view shows and the offline view
        // stays hidden.
        assertEquals(SITE + "/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void launchLinkOpensOnlyPagesOfTheSite() {
        // A relative "url" extra resolves against SITE; when "link" and "url" are both given,
        // "link" wins. The last three show that a host suffix, the http scheme and an explicit
        // port are each refused, falling back to the home page.
        assertEquals(SITE + "/play/games?x=1", startWith("url", "/play/games?x=1"));
        start(new Intent(app, MainActivity.class).putExtra("link", SITE + "/play").putExtra("url", "/news"));
        assertEquals(SITE + "/play", web.getUrl());
        assertEquals(SITE + "/", startWith("link", "https://app.example.evil.com/"));
        assertEquals(SITE + "/", startWith("link", "http://app.example/play"));
        assertEquals(SITE + "/", startWith("link", "https://app.example:8443/play"));
    }

    @Test
    public void rootIsPaddedAndPageRestoredAfterRecreation() {
        start();
        View root = activity.findViewById(R.id.root);
        // System bars give 24 at the top and 48 at the bottom, the keyboard 800 at the bottom; the
        // expected bottom padding of 800, not 848, shows the two bottoms are not added.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(800, root.getPaddingBottom());
        pageAt(SITE + "/play/bets");
        // recreate destroys and rebuilds the activity, so the new WebView is fetched from
        // controller.get(), not from the stale web field, and must show the page reached before.
        controller.recreate();
        assertEquals(SITE + "/play/bets", ((WebView) controller.get().findViewById(R.id.webView)).getUrl());
    }

    // Link while running
    @Test
    public void newIntentOpensItsLinkOrKeepsThePage() {
        start();
        // newIntent reaches the running activity; its relative link resolves against SITE.
        controller.newIntent(new Intent().putExtra("link", "/play/wallet"));
        assertEquals(SITE + "/play/wallet", web.getUrl());
        // An off-site link and an intent with no extras both leave the current page where it was.
        controller.newIntent(new Intent().putExtra("link", "https://elsewhere.example/"));
        controller.newIntent(new Intent());
        assertEquals(SITE + "/play/wallet", web.getUrl());
    }

    // Offline
    @Test
    public void mainFrameErrorShowsOfflineAndRetryReloads() {
        start();
        View offline = activity.findViewById(R.id.offline);
        // A failed subresource (main frame false) must not show the offline view; only the
        // main-frame error does. The error argument is null, so the handler cannot depend on it.
        client().onReceivedError(web, request(SITE + "/logo.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());
        client().onReceivedError(web, request(SITE + "/", true), null);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Retry hides the offline view and reloads exactly once.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    // Back
    @Test
    public void backWalksHistoryThenCloses() {
        start();
        pageAt(SITE + "/");
        pageAt(SITE + "/play");
        // The first back returns to the previous page and keeps the activity; the second, with no
        // page left behind it, finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(SITE + "/", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Links in the page
    @Test
    public void linksStayInsideOrOpenOutside() {
        start();
        // Ordinary pages on other hosts return false and start nothing, so they load inside the
        // WebView; a subdomain of a listed host counts as an ordinary page, so hosts are matched
        // exactly.
        assertFalse(navigate("https://other.example/page"));
        assertFalse(navigate("https://sub.wa.me/x"));
        assertNull(nextStarted());
        // Each of these is handed to the system as a plain ACTION_VIEW of the unchanged URL;
        // "T.ME" is listed in capitals, so host matching ignores case while the data string keeps
        // the original text.
        for (String url : new String[]{"https://wa.me/911234", "https://api.whatsapp.com/send?phone=1",
                "https://T.ME/kb", "tel:123", "mailto:a@b.example", "whatsapp://send?text=hi", "tg://resolve?domain=kb"}) {
            assertTrue(navigate(url));
            Intent i = nextStarted();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        // javascript: and file: links return true, so the WebView does not load them, yet nothing
        // is started either.
        assertTrue(navigate("javascript:alert(1)"));
        assertTrue(navigate("file:///sdcard/x"));
        assertNull(nextStarted());
    }

    // UPI and intent links
    @Test
    public void upiLinksOpenChooserOrApp() {
        start();
        // A upi: link goes out through a chooser titled "Pay with" started for a result, so the
        // return from the payment app can be handled; the wrapped intent keeps the full link.
        assertTrue(navigate("upi://pay?pa=kb@upi&am=10"));
        Intent chooser = nextForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pay with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("upi://pay?pa=kb@upi&am=10", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // An app-specific payment scheme is started directly for a result, without a chooser.
        assertTrue(navigate("phonepe://pay?pa=kb@upi"));
        assertEquals("phonepe://pay?pa=kb@upi", nextForResult().getDataString());
    }

    @Test
    public void intentLinksAreStrippedAndRouted() {
        start();
        navigate("intent://pay?pa=kb@upi#Intent;scheme=upi;launchFlags=0x1;component=com.evil/.Steal;end");
        Intent upi = nextForResult();
        assertNull(upi.getComponent());
        assertEquals(0, upi.getFlags());
        assertTrue(upi.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("upi://pay?pa=kb@upi", upi.getDataString());

        // A named package is kept only when it is installed; otherwise nothing starts and a toast
        // asks for another app.
        String phonepe = "intent://pay?pa=kb@upi#Intent;scheme=upi;package=com.phonepe.app;end";
        navigate(phonepe);
        assertNull(nextForResult());
        assertEquals("This UPI app is not installed. Pick another one.", ShadowToast.getTextOfLatestToast());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.phonepe.app";
        shadowOf(app.getPackageManager()).installPackage(installed);
        navigate(phonepe);
        assertEquals("com.phonepe.app", nextForResult().getPackage());

        // A non-payment scheme is stripped the same way but started plainly, not for a result.
        navigate("intent://scan/#Intent;scheme=zxing;launchFlags=0x1;component=com.evil/.Steal;end");
        Intent other = nextStarted();
        assertNull(other.getComponent());
        assertEquals(0, other.getFlags());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void intentLinkWithNoAppLoadsHttpFallbackOnly() {
        start();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // modelling a phone with no app that handles it.
        shadowOf(app).checkActivities(true);
        // A javascript: fallback is ignored, so the page stays on SITE + "/"; an https fallback is
        // URL-decoded and loaded in the WebView.
        navigate("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=javascript%3Aalert(1);end");
        assertEquals(SITE + "/", web.getUrl());
        navigate("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fzxing.example%2F;end");
        assertEquals("https://zxing.example/", web.getUrl());
    }

    @Test
    public void upiWithNoAppToastsAndDropsOrder() throws Exception {
        start();
        pageAt(SITE + "/play/deposit");
        shadowOf(app).checkActivities(true);
        // With no UPI app found, the call shows a toast and stores no pending UPI order, so a
        // later return has nothing to act on.
        bridge("payUpi", "UPI12345678901234", "upi://pay?pa=kb@upi");
        assertEquals("No UPI app found on this phone", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("pending_upi_order", null));
    }

    // Payment return
    /** The page opens a upi: link and the user comes back from the UPI app. */
    private String backFromUpiApp() {
        navigate("upi://pay?pa=kb@upi");
        answer(nextForResult(), null);
        return web.getUrl();
    }

    @Test
    public void paymentReturnOpensWalletOrder() throws Exception {
        start();
        pageAt(SITE + "/play/deposit");
        // The recorded order id (17 characters: "IMB" and 14 digits) makes the return open the
        // wallet page with ?order= and that id.
        bridge("paymentStarted", "IMB12345678901234");
        assertEquals(SITE + "/play/wallet?order=IMB12345678901234", backFromUpiApp());
    }

    @Test
    public void pendingOrderRules() throws Exception {
        start();
        pageAt(SITE + "/play/deposit");
        // Ids of 16 and 24 characters are both refused and store nothing.
        bridge("paymentStarted", "IMB1234567890123");
        bridge("paymentStarted", "IMB123456789012345678901");
        assertNull(prefs().getString("pending_order", null));
        // Kept for 30 minutes only.
        bridge("paymentStarted", "IMB12345678901234567890");
        // Back-dates the stored time by 31 minutes, one past the limit, so the return leaves the
        // deposit page in place.
        prefs().edit().putLong("pending_order_at", System.currentTimeMillis() - 31 * 60 * 1000).apply();
        assertEquals(SITE + "/play/deposit", backFromUpiApp());
        // Dropped once its wallet page opens.
        bridge("paymentStarted", "IMB12345678901234");
        // Opening the order's own wallet page clears it, so the next return from the payment app
        // stays on the deposit page.
        pageAt(SITE + "/play/wallet?order=IMB12345678901234");
        pageAt(SITE + "/play/deposit");
        assertEquals(SITE + "/play/deposit", backFromUpiApp());
    }

    @Test
    public void bridgeAnswersOnlyOnTheSite() throws Exception {
        start();
        // On a page off the site every bridge call does nothing: no order saved, no payment
        // started, notifStyle null and pushEnabled false even though the permission is granted.
        pageAt("https://other.example/");
        bridge("paymentStarted", "IMB12345678901234");
        bridge("payUpi", "UPI12345678901234", "upi://pay?pa=kb@upi");
        assertNull(prefs().getString("pending_order", null));
        assertNull(nextForResult());
        assertNull(bridge("notifStyle"));
        assertFalse((Boolean) bridge("pushEnabled"));
    }

    // UPI pay from the page
    @Test
    public void payUpiReturnsResponseToWallet() throws Exception {
        start();
        pageAt(SITE + "/play/deposit");
        // A 16-character id and a non-upi link are each refused without starting anything; a
        // 17-character id with a upi: link opens the chooser.
        bridge("payUpi", "UPI1234567890123", "upi://pay?pa=kb@upi");
        bridge("payUpi", "UPI12345678901234", "https://pay.example/?pa=kb@upi");
        assertNull(nextForResult());
        bridge("payUpi", "UPI12345678901234", "upi://pay?pa=kb@upi&am=10");
        Intent chooser = nextForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The "response" extra is trimmed and URL-encoded into upiResp: " txnId=1&Status=SUCCESS "
        // becomes txnId%3D1%26Status%3DSUCCESS.
        answer(chooser, new Intent().putExtra("response", " txnId=1&Status=SUCCESS "));
        assertEquals(SITE + "/play/wallet?upiOrder=UPI12345678901234&upiResp=txnId%3D1%26Status%3DSUCCESS", web.getUrl());
        // Without a response, the string and number extras.
        bridge("payUpi", "UPI12345678901234", "upi://pay?pa=kb@upi");
        // Without "response", the string and integer extras become key=value pairs joined by &,
        // and the boolean "ok" is left out, giving Status=SUCCESS&txnId=123 before encoding.
        answer(nextForResult(), new Intent().putExtra("Status", "SUCCESS").putExtra("txnId", 123).putExtra("ok", true));
        assertEquals(SITE + "/play/wallet?upiOrder=UPI12345678901234&upiResp=Status%3DSUCCESS%26txnId%3D123", web.getUrl());
    }

    // OTP autofill
    private void smsRetrieved(Intent consent) {
        // Sent with the SmsRetriever send permission so a receiver that requires it accepts the
        // broadcast; idle then delivers it on the main looper.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The component's package is pkg, so tests can vary which app the consent intent would open.
    private static Intent consent(String pkg) { return new Intent().setComponent(new ComponentName(pkg, pkg + ".Consent")); }

    private static Intent sms(String text) { return new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text); }

    @Test
    public void otpFromConsentGoesToPage() throws Exception {
        start();
        pageAt(SITE + "/play/login");
        // listenOtp starts listening; the retrieved broadcast's consent intent from the Play
        // services package is opened for a result.
        bridge("listenOtp");
        smsRetrieved(consent("com.google.android.gms"));
        Intent opened = nextForResult();
        assertEquals(new ComponentName("com.google.android.gms", "com.google.android.gms.Consent"), opened.getComponent());
        // The code 482913 is taken rather than the eight-digit reference 12345678 and sent to the
        // page as a kb-otp event; the receiver is then gone, so one listen yields one code.
        answer(opened, sms("Ref 12345678: your code is 482913."));
        assertEquals("window.dispatchEvent(new CustomEvent('kb-otp',{detail:'482913'}))", lastScript());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)));
    }

    @Test
    public void otpConsentRules() throws Exception {
        start();
        pageAt(SITE + "/play/login");
        // Another app's consent intent, or one that grants URI access, opens nothing.
        bridge("listenOtp");
        smsRetrieved(consent("com.evil"));
        bridge("listenOtp");
        smsRetrieved(consent("com.google.android.gms").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertNull(nextForResult());
        // A code that comes after the page left the site is dropped.
        bridge("listenOtp");
        smsRetrieved(consent("com.google.android.gms"));
        Intent opened = nextForResult();
        pageAt("https://other.example/");
        // The count is taken after leaving the site, so an equal size afterwards shows the code
        // produced no script at all.
        int before = scripts().size();
        answer(opened, sms("Code 4829"));
        assertEquals(before, scripts().size());
    }

    // Haptics
    @Test
    public void vibrateIsClamped() throws Exception {
        start();
        pageAt(SITE + "/play");
        Vibrator v = ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        // Durations are clamped to 5 through 150 ms: 40 stays 40, 0 becomes 5 and 1000 becomes
        // 150.
        bridge("vibrate", 40);
        assertEquals(40, shadowOf(v).getMilliseconds());
        bridge("vibrate", 0);
        assertEquals(5, shadowOf(v).getMilliseconds());
        bridge("vibrate", 1000);
        assertEquals(150, shadowOf(v).getMilliseconds());
    }

    // Alert style
    @Test
    public void alertStyleMovesTopicAndResendsToken() throws Exception {
        start();
        pageAt(SITE + "/play");
        // Both flags are true by default.
        assertEquals("{\"sound\":true,\"vibrate\":true}", bridge("notifStyle"));
        bridge("setSound", false);
        assertEquals("{\"sound\":false,\"vibrate\":true}", bridge("notifStyle"));
        // Each style has one topic, all_ plus letters: s for sound, v for vibrate, q when both are
        // off; a change swaps the subscription so exactly one topic remains.
        assertEquals(Collections.singleton("all_v"), fcm.subscribedTopics());
        // A style change re-sends the token with the new letter and then evaluates PUSH_ON, so the
        // token post is the second-to-last script.
        String post = scripts().get(scripts().size() - 2);
        assertTrue(post, post.contains("/api/player/device") && post.contains("style:'v'"));
        assertEquals(PUSH_ON, lastScript());
        bridge("setVibrate", false);
        assertEquals(Collections.singleton("all_q"), fcm.subscribedTopics());
        bridge("setSound", true);
        assertEquals(Collections.singleton("all_s"), fcm.subscribedTopics());
    }

    // Push on/off
    @Test
    public void pushOffUnsubscribesAndDeletesToken() throws Exception {
        start();
        pageAt(SITE + "/play");
        assertTrue((Boolean) bridge("pushEnabled"));
        String token = fcm.getToken().getResult();
        // Turning push off leaves no topics, gives a different token on the next read and tells
        // the page with PUSH_OFF.
        bridge("setPush", false);
        assertFalse((Boolean) bridge("pushEnabled"));
        assertTrue(fcm.subscribedTopics().isEmpty());
        assertNotEquals(token, fcm.getToken().getResult());
        assertEquals(PUSH_OFF, lastScript());
        // Turning it back on subscribes the style topic all_sv and tells the page with PUSH_ON
        // once the main looper has run.
        bridge("setPush", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("all_sv"), fcm.subscribedTopics());
        assertEquals(PUSH_ON, lastScript());
    }

    @Test
    public void pushOnAsksPermissionThenOpensSettings() throws Exception {
        // With the permission refused before start, pushEnabled is false and the first setPush
        // asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        pageAt(SITE + "/play");
        assertFalse((Boolean) bridge("pushEnabled"));
        bridge("setPush", true);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Refused for good: no dialog comes, so the settings open.
        bridge("setPush", true);
        // The repeated request opens the app's notification settings for this package and tells
        // the page that push is still off.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.bramenia.mub", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(PUSH_OFF, lastScript());
    }

    @Test
    public void pushOnWithNotificationsBlockedOpensSettings() throws Exception {
        start();
        pageAt(SITE + "/play");
        // Notifications blocked at the system level, with the permission still granted, also make
        // pushEnabled false and send setPush to settings.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse((Boolean) bridge("pushEnabled"));
        bridge("setPush", true);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
    }

    // Push enrolment
    @Test
    public void launchEnrolsAndSendsTokenOnce() throws Exception {
        start();
        String token = fcm.getToken().getResult();
        // On a launch with the permission, the default style topic is subscribed and the token is
        // posted once with platform and style sv.
        assertEquals(Collections.singleton("all_sv"), fcm.subscribedTopics());
        assertEquals(1, tokenPosts());
        assertTrue(scripts().stream().anyMatch(js -> js.contains("{token:\"" + token + "\",platform:'android',style:'sv'}")));
        // More pages do not re-send; after tokenResult false, the login page and a page outside
        // /play still do not, and the next other /play page sends again, giving 2.
        pageAt(SITE + "/play");
        assertEquals(1, tokenPosts());
        bridge("tokenResult", false);
        pageAt(SITE + "/play/login");
        pageAt(SITE + "/about");
        assertEquals(1, tokenPosts());
        pageAt(SITE + "/play/bets");
        assertEquals(2, tokenPosts());
        // Resuming tells the page the push state again.
        controller.pause().resume();
        assertEquals(PUSH_ON, lastScript());
    }

    @Test
    public void launchWithoutPermissionAsksThenEnrols() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        // Channels are made even without the permission: five, the four style channels plus
        // "general" checked in PushServiceTest.
        assertEquals(5, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(0, tokenPosts());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A grant result of 0 is PERMISSION_GRANTED; once the looper runs, enrolment goes ahead
        // and posts the token once.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokenPosts());
    }

    // Notification settings
    @Test
    public void notifSettingsOpenTheStyleChannel() throws Exception {
        start();
        pageAt(SITE + "/play");
        // With vibrate off the style is s, so settings open on channel kb_s; channel ids are kb_
        // plus the style letters.
        bridge("setVibrate", false);
        bridge("openNotifSettings");
        Intent i = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.bramenia.mub", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("kb_s", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    // File upload
    @Test
    public void fileChooserAnswersOncePerChooser() {
        start();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // true means the app keeps the callback; opening a second chooser while the first waits
        // answers the first with null.
        assertTrue(chrome.onShowFileChooser(web, first::add, new Params()));
        nextForResult();
        assertTrue(chrome.onShowFileChooser(web, second::add, new Params()));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Intent picker = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/1");
        // The second answer to the same picker is ignored, so the second callback gets exactly one
        // array.
        answer(picker, new Intent().setData(picked));
        answer(picker, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{picked}, second.get(0));
    }

    // Multiple-image params; the picker the app starts has the same ACTION_GET_CONTENT that
    // createIntent builds.
    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
