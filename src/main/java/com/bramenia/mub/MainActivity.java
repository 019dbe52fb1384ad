package com.bramenia.mub;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bramenia.mub.push.PushService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// App ka main screen: site ko WebView me kholta hai, saath me payments, OTP aur push ke native hisse.
public class MainActivity extends AppCompatActivity {

    private static final String SITE = "https://app.example";
    // Pending payment orders, jo external app se wapas aane tak yaad rehte hain; ORDER_TTL_MS ke baad expire.
    private static final String PREFS = "kb";
    private static final String K_ORDER = "pending_order";
    private static final String K_ORDER_AT = "pending_order_at";
    private static final String K_UPI_ORDER = "pending_upi_order";
    // User ki notification preference.
    public static final String K_PUSH = "push_on";
    /**
     * 30 minutes is 1,800,000 ms.
     */
    private static final long ORDER_TTL_MS = 30L * 60L * 1000L;
    /**
     * "IMB" followed by 14 to 20 digits, with nothing else allowed.
     */
    private static final Pattern ORDER_ID = Pattern.compile("^IMB\\d{14,20}$");
    private static final Pattern UPI_ORDER_ID = Pattern.compile("^UPI\\d{14,20}$");
    // 4-6 digit ka code jo kisi lambe number ka hissa na ho.
    private static final Pattern SMS_CODE = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");
    private static final Set<String> UPI_SCHEMES = new HashSet<>(Arrays.asList(
            "upi", "tez", "gpay", "phonepe", "paytmmp", "paytm", "bhim", "credpay", "mobikwik", "freecharge"));
    private static final Set<String> UPI_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.apps.nbu.paisa.user", "com.phonepe.app", "net.one97.paytm",
            "in.org.npci.upiapp", "in.amazon.mShop.android.shopping", "com.dreamplug.androidapp",
            "com.mobikwik_new", "com.freecharge.android"));

    private WebView web;
    private View offline;
    private View progress;
    private ValueCallback<Uri[]> fileCallback;

    // UPI app se wapas aane par wallet page kholta hai.
    private final ActivityResultLauncher<Intent> upiLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> afterUpiApp(r.getData()));
    private final ActivityResultLauncher<Intent> fileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                // The callback is nulled after one delivery, so the WebView gets exactly one
                // answer per chooser.
                if (fileCallback == null) return;
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData()));
                fileCallback = null;
            });
    // SMS consent dialog se mile SMS ka 4-6 digit code page ko `kb-otp` event se bhejte hain.
    private final ActivityResultLauncher<Intent> smsConsent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != RESULT_OK || r.getData() == null) return;
                String sms = r.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                Matcher m = sms == null ? null : SMS_CODE.matcher(sms);
                // The URL is checked when the consent result arrives, not when listening started,
                // because the page may have moved off the site while the dialog was open.
                if (m != null && m.find() && isOwnSite(web.getUrl())) {
                    String code = m.group(1);
                    // The code is only the 4 to 6 digits captured by SMS_CODE, so putting it
                    // inside the quoted JS string cannot break out of the quotes.
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kb-otp',{detail:'" + code + "'}))", null);
                }
            });
    private BroadcastReceiver smsReceiver;

    // Permission result: granted -> push on, denied -> page ko off report.
    private final ActivityResultLauncher<String> notifPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (!prefs().getBoolean(K_PUSH, true)) return; // user ne is beech band kiya
                if (granted) turnPushOn(); else reportPush(false);
            });

    private String fcmToken;
    /**
     * Each entry becomes a topic "all_" plus the entry.
     */
    private static final String[] STYLES = {"sv", "s", "v", "q"};
    /**
     * Written by the JS bridge thread and the UI thread, hence volatile.
     */
    private volatile boolean tokenSaved;
    // Main frame me abhi apni site ka page khula hai ya nahi; bridge sirf tab jawab deta hai.
    private volatile boolean onOwnSite;

    // ── Automatic OTP autofill ──────────────────────────────────────────────────
    // SMS User Consent API: ek OTP SMS ka wait karta hai aur aane par consent dialog dikhata hai.
    private void listenForOtp() {
        // Clears any earlier receiver so repeated listenOtp calls never leave two registered.
        stopOtpListener();
        smsReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status != null && status.getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
                    Intent consent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consent != null) {
                        // Consent intent sirf Play services ka ho aur koi URI permission grant na kare.
                        ComponentName src = consent.resolveActivity(getPackageManager());
                        boolean grantsUriAccess = (consent.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0;
                        if (src != null && "com.google.android.gms".equals(src.getPackageName()) && !grantsUriAccess) {
                            // Launch failures are ignored; the page simply gets no code.
                            try { smsConsent.launch(consent); } catch (Exception e) { }
                        }
                    }
                }
                // Unregisters after any broadcast, including non-success statuses such as a
                // timeout; the page must call listenOtp again to wait for another SMS.
                stopOtpListener(); // ek broadcast ke baad listener band
            }
        };
        IntentFilter f = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Broadcast Play services se aata hai, isliye exported; sender SEND permission se restricted hai.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The flag argument exists only from API 33, hence the two registerReceiver calls.
            registerReceiver(smsReceiver, f, SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsReceiver, f, SmsRetriever.SEND_PERMISSION, null);
        }
        // A null sender means an SMS from any number can be offered in the consent dialog.
        SmsRetriever.getClient(this).startSmsUserConsent(null);
    }

    private void stopOtpListener() {
        if (smsReceiver == null) return;
        // Unregistering an unregistered receiver throws; the exception is ignored.
        try { unregisterReceiver(smsReceiver); } catch (Exception e) { }
        smsReceiver = null;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Edge-to-edge; insets neeche root ki padding se handle hote hain.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.root);

        web = findViewById(R.id.webView);
        offline = findViewById(R.id.offline);
        progress = findViewById(R.id.progress);
        findViewById(R.id.retry).setOnClickListener(v -> {
            offline.setVisibility(View.GONE);
            web.reload();
        });

        // System bars aur keyboard jitni padding.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom uses whichever is taller: with a 48px nav bar and an 800px keyboard, the
            // padding is 800.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consumed so child views do not apply the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });

        setupWebView();
        setupPush();

        // Back walks WebView history first and closes the activity only when there is none.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });

        // Saved state restore karo, warna intent ka link ya home page kholo.
        if (b == null || web.restoreState(b) == null) {
            String start = linkFrom(getIntent());
            web.loadUrl(start != null ? start : SITE + "/");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updated so getIntent() later returns the newest intent.
        setIntent(intent);
        String link = linkFrom(intent);
        // With no usable link, the current page stays as it is.
        if (link != null) web.loadUrl(link);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies disk pe flush kar do.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the WebView is destroyed, so no OTP broadcast
        // arrives after teardown.
        stopOtpListener();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ── WebView ─────────────────────────────────────────────────────────────────
    private void setupWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File aur content URLs ka access band.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        // Media sirf user gesture se chale.
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // UA ke end me app ka naam aur version.
        s.setUserAgentString(s.getUserAgentString() + " KalyanBetsApp/2.9.5");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Page ke liye JS bridge, "KalyanApp" naam se.
        class PageBridge {
            // Valid order id ko pending order ke roop me save karta hai.
            @JavascriptInterface
            public void paymentStarted(String orderId) {
                // Bridge methods run on a WebView background thread, so onOwnSite is volatile and
                // work that touches the UI is posted with runOnUiThread.
                if (!onOwnSite) return;
                if (orderId == null) return;
                if (!ORDER_ID.matcher(orderId).matches()) return;
                savePendingOrder(orderId);
            }
            // UPI order id yaad rakho aur upi://pay link chooser se kholo.
            @JavascriptInterface
            public void payUpi(String orderId, String upiUrl) {
                if (!onOwnSite) return;
                if (orderId == null || !UPI_ORDER_ID.matcher(orderId).matches()) return;
                if (upiUrl == null || !upiUrl.startsWith("upi://pay?")) return;
                runOnUiThread(() -> {
                    // The order id is stored before launching so afterUpiApp can find it when the
                    // UPI app returns.
                    prefs().edit().putString(K_UPI_ORDER, orderId).apply();
                    launchUpi(new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl)), true);
                });
            }
            // Current sound/vibrate preference, JSON me.
            @JavascriptInterface
            public String notifStyle() {
                if (!onOwnSite) return null;
                boolean sound = prefs().getBoolean(PushService.K_SOUND, true);
                boolean vibrate = prefs().getBoolean(PushService.K_VIBRATE, true);
                // Both values are booleans, so concatenation produces valid JSON without escaping.
                return "{\"sound\":" + sound + ",\"vibrate\":" + vibrate + "}";
            }
            // OTP SMS ka wait UI thread pe shuru karo.
            @JavascriptInterface
            public void listenOtp() {
                if (!onOwnSite) return;
                runOnUiThread(MainActivity.this::listenForOtp);
            }
            // Chhota haptic tap; duration 5-150 ms me clamp.
            @JavascriptInterface
            public void vibrate(int ms) {
                if (!onOwnSite) return;
                // Examples: vibrate(0) gives 5 ms and vibrate(1000) gives 150 ms.
                int d = Math.max(5, Math.min(150, ms));
                try {
                    Vibrator v;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                        v = vm == null ? null : vm.getDefaultVibrator();
                    } else {
                        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    if (v == null || !v.hasVibrator()) return;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(d, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v.vibrate(d);
                    }
                } catch (Exception e) { }
            }
            // Sound/vibrate preference save karke push topics update karo.
            @JavascriptInterface
            public void setSound(boolean on) { if (onOwnSite) runOnUiThread(() -> setAlert(PushService.K_SOUND, on)); }
            @JavascriptInterface
            public void setVibrate(boolean on) { if (onOwnSite) runOnUiThread(() -> setAlert(PushService.K_VIBRATE, on)); }
            // Android 8+ pe current style ke channel ki settings, warna app details screen.
            @JavascriptInterface
            public void openNotifSettings() {
                if (!onOwnSite) return;
                runOnUiThread(() -> {
                    Intent i;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID,
                                        PushService.channelOf(PushService.style(MainActivity.this)));
                    } else {
                        i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                    }
                    openExternal(i);
                });
            }
            @JavascriptInterface
            public boolean pushEnabled() { return onOwnSite && pushIsOn(); }
            @JavascriptInterface
            public void setPush(boolean on) { if (onOwnSite) runOnUiThread(() -> MainActivity.this.setPush(on)); }
            @JavascriptInterface
            public void tokenResult(boolean ok) { if (onOwnSite && !ok) tokenSaved = false; }
        }
        web.addJavascriptInterface(new PageBridge(), "KalyanApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Both overloads go to handleUrl; the String one is used on older API levels.
                return handleUrl(req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // onOwnSite is refreshed at page start, page finish and history updates; the last
                // one covers pushState navigations, which fire no page start.
                onOwnSite = isOwnSite(url);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onOwnSite = isOwnSite(url);
                progress.setVisibility(View.GONE);
                // Flushed after each page so session cookies survive if the process is killed.
                CookieManager.getInstance().flush();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                onOwnSite = isOwnSite(url);
                onSitePage(url);          // SPA pushState navigations catch karein
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource errors are ignored; only a main-frame failure shows the offline
                // view.
                if (req.isForMainFrame()) {
                    progress.setVisibility(View.GONE);
                    offline.setVisibility(View.VISIBLE);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // WebView expects each callback to be answered, so a still-pending one is
                // cancelled with null before it is replaced.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    fileLauncher.launch(params.createIntent());
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Cleared so that a late result cannot reach a callback this method declined
                    // by returning false.
                    fileCallback = null;
                    return false;
                }
            }
        });
    }

    // true: WebView ise load nahi karega; false: WebView khud load kare.
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        // A missing scheme becomes "", which matches nothing below and reaches the final return
        // true.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);

        // http(s) WebView me hi rehta hai, sirf WhatsApp/Telegram links bahar khulte hain.
        if (scheme.equals("http") || scheme.equals("https")) {
            // Hosts must match exactly; subdomains and all other http(s) sites stay in the
            // WebView.
            if (host.equals("wa.me") || host.equals("api.whatsapp.com") || host.equals("t.me")) {
                openExternal(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            return false;
        }

        if (UPI_SCHEMES.contains(scheme)) {
            // upi:// player ke chooser se, baaki UPI app schemes seedha.
            launchUpi(new Intent(Intent.ACTION_VIEW, uri), scheme.equals("upi"));
            return true;
        }
        if (scheme.equals("intent")) {
            handleIntentUrl(url);
            return true;
        }
        if (scheme.equals("tel") || scheme.equals("mailto")
                || scheme.equals("whatsapp") || scheme.equals("tg")) {
            openExternal(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return true; // anything else: don't try to load it in-app
    }

    // Resolve an intent:// URL ourselves: build the Intent, strip component, selector and flags, add
    // BROWSABLE, send UPI ones through launchUpi, open others, and if nothing handles them load an
    // http(s) browser_fallback_url in the WebView.
    private void handleIntentUrl(String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception ignored) {
            return; // malformed intent URL: do nothing
        }
        // Clearing component and selector leaves only action, data, categories and package for
        // resolution, so the page cannot name a specific activity. The page's flags (URI grants
        // among them) are dropped, and with BROWSABLE added only activities that accept browser
        // links can match.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri data = intent.getData();
        String scheme = (data == null || data.getScheme() == null)
                ? "" : data.getScheme().toLowerCase(Locale.ROOT);
        String pkg = intent.getPackage();

        boolean isUpi = UPI_SCHEMES.contains(scheme)
                || (pkg != null && UPI_PACKAGES.contains(pkg));
        if (isUpi) {
            // A named UPI package that is not installed stops here; browser_fallback_url is not
            // used for UPI intents.
            if (pkg != null && !isInstalled(pkg)) {
                Toast.makeText(this, "This UPI app is not installed. Pick another one.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            launchUpi(intent, false);
            return;
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            String fallback = intent.getStringExtra("browser_fallback_url");
            // Only an http(s) fallback is loaded; any other scheme is dropped.
            if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                web.loadUrl(fallback);
            }
        }
    }

    // Open a UPI action. letPlayerPick wraps it in a chooser; otherwise the intent opens directly.
    // The result comes back to afterUpiApp, which lands the player on the wallet.
    private void launchUpi(Intent target, boolean letPlayerPick) {
        try {
            upiLauncher.launch(letPlayerPick
                    ? Intent.createChooser(target, "Pay with") : target);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the UPI order is dropped so a later return does
            // not attach a response to it.
            prefs().edit().remove(K_UPI_ORDER).apply();
            Toast.makeText(this, "No UPI app found on this phone", Toast.LENGTH_LONG).show();
        }
    }

    // Pending UPI order ho to uska wallet page UPI response ke saath, warna valid pending order ka.
    private void afterUpiApp(Intent data) {
        // A pending UPI order takes precedence; any K_ORDER is left for a later return.
        String upiOrder = prefs().getString(K_UPI_ORDER, null);
        if (upiOrder != null) {
            prefs().edit().remove(K_UPI_ORDER).apply();
            // K_UPI_ORDER is only stored after matching UPI_ORDER_ID (letters plus digits), so it
            // goes into the URL unencoded; the response is encoded.
            web.loadUrl(SITE + "/play/wallet?upiOrder=" + upiOrder + "&upiResp="
                    + Uri.encode(upiResponse(data)));
            return;
        }
        String orderId = takePendingOrder();
        if (orderId != null) web.loadUrl(SITE + "/play/wallet?order=" + orderId);
    }

    // The UPI app's "response" extra, or else its string/number extras as key=value pairs.
    private String upiResponse(Intent data) {
        if (data == null) return "";
        // A non-blank "response" extra wins and is trimmed; a blank one falls through to the
        // extras.
        String r = data.getStringExtra("response");
        if (r != null && !r.trim().isEmpty()) return r.trim();
        Bundle b = data.getExtras();
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        // Only String and Number extras are kept, in Bundle key order. Example: {Status:"SUCCESS",
        // txnId:123, ok:true} gives "Status=SUCCESS&txnId=123". Values are not encoded one by one;
        // the caller encodes the whole string.
        for (String k : b.keySet()) {
            Object v = b.get(k);
            if (!(v instanceof String) && !(v instanceof Number)) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(k).append('=').append(v);
        }
        return sb.toString();
    }

    private void savePendingOrder(String orderId) {
        prefs().edit()
                .putString(K_ORDER, orderId)
                .putLong(K_ORDER_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * The order is removed before the expiry check, so it can be taken once; an expired one is
     * also discarded.
     */
    private String takePendingOrder() {
        SharedPreferences p = prefs();
        String id = p.getString(K_ORDER, null);
        long at = p.getLong(K_ORDER_AT, 0L);
        p.edit().remove(K_ORDER).remove(K_ORDER_AT).apply();
        // A missing timestamp defaults to 0, so an id without one counts as expired. If the clock
        // moved back, the difference is negative and the id is kept.
        if (id == null || System.currentTimeMillis() - at > ORDER_TTL_MS) return null;
        return id;
    }

    // Sirf apni site (same scheme+host+port) ke pages: wallet order page pe pending order clear,
    // login pe token flag reset, home ya /play pe push token bhejo.
    private void onSitePage(String url) {
        if (!isOwnSite(url)) return;
        Uri u = Uri.parse(url);
        String path = u.getPath() == null ? "" : u.getPath();
        // Only K_ORDER is removed here; a leftover K_ORDER_AT on its own makes takePendingOrder
        // return null.
        if (path.startsWith("/play/wallet") && u.getQueryParameter("order") != null) {
            prefs().edit().remove(K_ORDER).apply();
        }
        // The login check comes before the /play check, so the login page never sends the token;
        // the reset makes the next home or /play page after login send it again.
        if (path.startsWith("/play/login")) { tokenSaved = false; return; }
        if (path.isEmpty() || path.equals("/") || path.startsWith("/play")) {
            sendPushToken();
        }
    }

    // FCM token page ke session se server ko bhejo; fail hone par tokenResult flag reset karta hai.
    private void sendPushToken() {
        // The flag is set before the fetch finishes so repeated page events send only once; only
        // tokenResult(false) clears it, which allows a retry.
        if (tokenSaved || fcmToken == null) return;
        tokenSaved = true;
        String js = "(function(){fetch('/api/player/device',{method:'POST',credentials:'same-origin',"
                + "headers:{'Content-Type':'application/json'},"
                + "body:JSON.stringify({token:" + JSONObject.quote(fcmToken)
                + ",platform:'android',style:'" + PushService.style(this) + "'})})"
                + ".then(function(r){KalyanApp.tokenResult(r.ok)})"
                + ".catch(function(){KalyanApp.tokenResult(false)})})()";
        web.evaluateJavascript(js, null);
    }

    // ── Notifications ────────────────────────────────────────────────────────────
    private void setupPush() {
        PushService.ensureChannel(this);
        // K_PUSH defaults to true, so a fresh install tries to enable push.
        if (!prefs().getBoolean(K_PUSH, true)) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !hasNotifPermission()) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            // turnPushOn runs later from notifPermission when the request is granted.
            return; // enrol permission result ke baad hota hai
        }
        turnPushOn();
    }

    private boolean hasNotifPermission() {
        // Below API 33 notifications need no runtime permission, so they count as granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Push on = user ki preference AND permission AND system notifications on.
    private boolean pushIsOn() {
        return prefs().getBoolean(K_PUSH, true) && hasNotifPermission()
                && NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    // Style topic subscribe, token lo, server ko bhejo aur page ko state batao.
    private void turnPushOn() {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        subscribeStyle(fm);
        // The token arrives asynchronously. Clearing tokenSaved and rechecking the current URL
        // makes sure a new token is sent even if the page already loaded.
        fm.getToken().addOnSuccessListener(token -> {
            fcmToken = token;
            tokenSaved = false;
            String cur = web.getUrl();
            if (cur != null) onSitePage(cur);
            reportPush(pushIsOn());
        });
    }

    // Saare topics se unsubscribe aur token delete.
    private void turnPushOff() {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        fm.unsubscribeFromTopic(PushService.TOPIC_ALL);
        // Every style topic is dropped, not just the current one, so a style change between on and
        // off leaves nothing subscribed.
        for (String s : STYLES) fm.unsubscribeFromTopic("all_" + s);
        fm.deleteToken();
        fcmToken = null;
        reportPush(false);
    }

    // Sirf current style ka topic; 'all' aur baaki styles se unsubscribe.
    private void subscribeStyle(FirebaseMessaging fm) {
        String mine = PushService.style(this);
        // "all" is only ever unsubscribed; the only topic subscribed is "all_" plus the current
        // style.
        fm.unsubscribeFromTopic(PushService.TOPIC_ALL);
        for (String s : STYLES) {
            if (s.equals(mine)) fm.subscribeToTopic("all_" + s);
            else fm.unsubscribeFromTopic("all_" + s);
        }
    }

    // Preference save karo; push on ho to topics aur token dobara register.
    private void setAlert(String key, boolean on) {
        prefs().edit().putBoolean(key, on).apply();
        // The preference is saved even when push is off; the page is told the current state.
        if (!pushIsOn()) { reportPush(pushIsOn()); return; }
        subscribeStyle(FirebaseMessaging.getInstance());
        // The style may have changed, and the token body carries the style, so sending is
        // re-armed.
        tokenSaved = false;
        String cur = web.getUrl();
        if (cur != null) onSitePage(cur);
        reportPush(true);
    }

    // Push on/off: preference save, phir permission aur system settings ke hisaab se enrol ya settings kholo.
    private void setPush(boolean on) {
        prefs().edit().putBoolean(K_PUSH, on).apply();
        if (!on) { turnPushOff(); return; }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !hasNotifPermission()) {
            // This returns false both before the first request and after a permanent denial;
            // "perm_asked" tells the two apart.
            boolean permDenied = !shouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS);
            if (permDenied && prefs().getBoolean("perm_asked", false)) {
                // Permission pehle maangi ja chuki hai aur dialog ab nahi aayega: settings kholo.
                openNotificationSettings();
                reportPush(false); // UI ko revert karo
            } else {
                // Marked before requesting, so a later denial without rationale is read as
                // permanent.
                prefs().edit().putBoolean("perm_asked", true).apply();
                notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
            return;
        }
        // The permission may be granted while notifications are blocked in system settings; the
        // page is told off until the user returns.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            openNotificationSettings();
            reportPush(false);
            return;
        }
        turnPushOn();
    }

    // App ki notification settings kholo.
    private void openNotificationSettings() {
        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        openExternal(i);
    }

    // Page ko push state `kb-push` event se batao.
    private void reportPush(boolean on) {
        // Posted to the UI thread because callers include bridge and task callbacks, and
        // evaluateJavascript must run on the UI thread.
        runOnUiThread(() -> web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('kb-push',{detail:" + on + "}))", null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings se wapas aane par state refresh.
        if (web != null) reportPush(pushIsOn());
    }

    private String linkFrom(Intent intent) {
        if (intent == null) return null;
        // "link" takes precedence over "url".
        String link = intent.getStringExtra("link");
        if (link == null) link = intent.getStringExtra("url");
        if (link == null) return null;
        if (link.startsWith("/")) link = SITE + link;
        return isOwnSite(link) ? link : null;
    }

    private boolean isOwnSite(String url) {
        if (url == null) return false;
        Uri a = Uri.parse(url), b = Uri.parse(SITE);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private boolean isInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openExternal(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this", Toast.LENGTH_SHORT).show();
        }
    }
}
