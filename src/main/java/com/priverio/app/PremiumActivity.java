package com.priverio.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.priverio.app.utils.SupabaseAuth;
import com.priverio.app.utils.ThemeManager;

public class PremiumActivity extends AppCompatActivity {
    private static final String TAG = "PremiumActivity";
    /**
     * Read once when the class initialises, from a JVM system property, with the built-in default
     * when that property is absent; openPayPalDialog appends the subscribe path and the access
     * token to it.
     */
    private static final String SERVER_URL = System.getProperty("priverio.premium.url", "https://premium-backend.example");

    /**
     * Shared singleton used from both the UI thread and the worker threads started by
     * refreshPremiumStatus, loadDevices' remove buttons and activatePremium.
     */
    private SupabaseAuth auth;

    /**
     * The show* methods toggle these cards so that at most one of the premium, trial and expired
     * cards is visible; paypalContainer holds the single subscribe button added by
     * showPayPalSubscription.
     */
    private LinearLayout premiumActiveCard, featuresCard, trialStatusCard, expiredCard;
    private LinearLayout paypalContainer, devicesContainer;
    private ProgressBar loadingBar;
    private TextView messageView, badgeView, subIdView;
    private TextView avatarView, usernameView, emailView;
    private TextView trialDaysLeftView, trialExpiresView;
    private TextView devicesLoadingView;

    /**
     * Non-null only while the payment dialog is open; dismissPayPalDialog resets both to null.
     */
    private Dialog paypalDialog;
    private WebView paypalWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        // Must be assigned before the calls at the end of onCreate, because populateUserInfo and
        // refreshPremiumStatus read from it straight away.
        auth = SupabaseAuth.getInstance(this);

        premiumActiveCard = findViewById(R.id.premium_active_card);
        paypalContainer = findViewById(R.id.paypal_container);
        featuresCard = findViewById(R.id.premium_features_card);
        trialStatusCard = findViewById(R.id.trial_status_card);
        expiredCard = findViewById(R.id.expired_card);
        devicesContainer = findViewById(R.id.devices_container);
        loadingBar = findViewById(R.id.premium_loading);
        messageView = findViewById(R.id.premium_message);
        badgeView = findViewById(R.id.premium_badge);
        subIdView = findViewById(R.id.premium_sub_id);
        avatarView = findViewById(R.id.premium_avatar);
        usernameView = findViewById(R.id.premium_username);
        emailView = findViewById(R.id.premium_email);
        trialDaysLeftView = findViewById(R.id.trial_days_left);
        trialExpiresView = findViewById(R.id.trial_expires);
        devicesLoadingView = findViewById(R.id.devices_loading);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.background));
        findViewById(R.id.premium_back).setOnClickListener(v -> finish());

        // These run after every findViewById above, because they and the callbacks from
        // refreshPremiumStatus write to those view fields.
        applyTheme();
        populateUserInfo();
        addFeatures();
        refreshPremiumStatus();

    }

    /**
     * Recolours the features title and the back button from ThemeManager's accent, card drawable
     * and primary text colour.
     */
    private void applyTheme() {
        int accent = ThemeManager.getAccent(this);
        ((TextView) findViewById(R.id.premium_features_title)).setTextColor(accent);
        findViewById(R.id.premium_back).setBackground(ThemeManager.createCardDrawable(this, 10));
        ((TextView) findViewById(R.id.premium_back)).setTextColor(ThemeManager.getTextPrimary(this));
    }

    private void populateUserInfo() {
        String username = auth.getUsername();
        String email = auth.getEmail();

        // A null username shows as "User" and a null email as an empty line rather than the text
        // "null".
        usernameView.setText(username != null ? username : "User");
        emailView.setText(email != null ? email : "");

        // The avatar letter is the first character of the username, upper-cased, so "alice" gives
        // "A"; a null or empty username falls back to "U".
        String initial = (username != null && !username.isEmpty())
                ? username.substring(0, 1).toUpperCase() : "U";
        avatarView.setText(initial);

        int accent = ThemeManager.getAccent(this);
        // An oval filled with the accent colour gives the avatar its round background; it is round
        // only when the view's width equals its height.
        android.graphics.drawable.GradientDrawable circle =
                new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(accent);
        avatarView.setBackground(circle);
    }

    /**
     * Appends one TextView per feature string to featuresCard on each call; onCreate calls it
     * once, so the list appears once.
     */
    private void addFeatures() {
        String[] features = {
                "🎬  Ad-free streaming experience",
                "⚡  Priority server access",
                "📺  4K & HDR quality when available",
                "📥  Offline downloads",
                "🎭  Early access to new features",
                "💬  Priority support"
        };

        for (String feature : features) {
            TextView tv = new TextView(this);
            tv.setText(feature);
            tv.setTextSize(14);
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            // setPadding takes raw pixels, so this gap does not scale with screen density, unlike
            // the dp-based sizes used elsewhere.
            tv.setPadding(0, 8, 0, 8);
            featuresCard.addView(tv);
        }
    }

    /**
     * Shows the loading bar, asks verifyAccess off the UI thread, then switches on access.reason:
     * "premium" and "trial" get their own views, and any other value, including "expired" and
     * null, goes to showExpiredOrFree. Each call starts a new thread, and payment success and deep
     * links call it again.
     */
    private void refreshPremiumStatus() {
        loadingBar.setVisibility(View.VISIBLE);

        new Thread(() -> {
            SupabaseAuth.AccessResult access = auth.verifyAccess();

            // The view updates are posted back to the UI thread. loadDevices then runs on this
            // same worker thread, so its fetch starts only after verifyAccess has returned.
            runOnUiThread(() -> {
                loadingBar.setVisibility(View.GONE);

                if ("premium".equals(access.reason)) {
                    showPremiumActive();
                } else if ("trial".equals(access.reason)) {
                    showTrialActive(access.trialDaysLeft, access.trialEndsAt);
                } else {
                    showExpiredOrFree(access.reason);
                }
            });

            // Load devices in background
            loadDevices();
        }).start();
    }

    /**
     * Hides the other cards and the PayPal button, then marks the badge PREMIUM.
     */
    private void showPremiumActive() {
        premiumActiveCard.setVisibility(View.VISIBLE);
        trialStatusCard.setVisibility(View.GONE);
        expiredCard.setVisibility(View.GONE);
        paypalContainer.setVisibility(View.GONE);

        badgeView.setText("PREMIUM");
        badgeView.setTextColor(android.graphics.Color.BLACK);
        android.graphics.drawable.GradientDrawable badge = new android.graphics.drawable.GradientDrawable();
        badge.setCornerRadius(12);
        badge.setColor(ContextCompat.getColor(this, R.color.star));
        badgeView.setBackground(badge);
        badgeView.setVisibility(View.VISIBLE);

        String subId = auth.getSubscriptionId();
        // The subscription line is shown only when auth holds a non-empty id; otherwise subIdView
        // keeps whatever visibility it had.
        if (subId != null && !subId.isEmpty()) {
            subIdView.setText("Subscription: " + subId);
            subIdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Trial users see their remaining days and expiry date, and still get the subscribe button
     * through showPayPalSubscription.
     */
    private void showTrialActive(int daysLeft, String trialEndsAt) {
        premiumActiveCard.setVisibility(View.GONE);
        trialStatusCard.setVisibility(View.VISIBLE);
        expiredCard.setVisibility(View.GONE);

        badgeView.setText("TRIAL");
        badgeView.setTextColor(android.graphics.Color.BLACK);
        android.graphics.drawable.GradientDrawable badge = new android.graphics.drawable.GradientDrawable();
        badge.setCornerRadius(12);
        badge.setColor(ContextCompat.getColor(this, R.color.star));
        badgeView.setBackground(badge);
        badgeView.setVisibility(View.VISIBLE);

        // Singular only for exactly one: 1 gives "1 day remaining", 0 gives "0 days remaining".
        trialDaysLeftView.setText(daysLeft + " day" + (daysLeft != 1 ? "s" : "") + " remaining");

        if (trialEndsAt != null && !trialEndsAt.isEmpty()) {
            try {
                // Takes the first ten characters, which for an ISO-8601 timestamp is the
                // YYYY-MM-DD part. A shorter string makes substring throw, and the catch hides the
                // expiry line instead.
                String date = trialEndsAt.substring(0, 10);
                trialExpiresView.setText("Expires: " + date);
                trialExpiresView.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
                trialExpiresView.setVisibility(View.GONE);
            }
        }

        showPayPalSubscription();
    }

    /**
     * Only the exact reason "expired" shows the expired card and a red EXPIRED badge. Every other
     * value, null included, gives a grey FREE badge. Both paths end by showing the subscribe
     * button.
     */
    private void showExpiredOrFree(String reason) {
        premiumActiveCard.setVisibility(View.GONE);
        trialStatusCard.setVisibility(View.GONE);

        if ("expired".equals(reason)) {
            // Access expired — show expired message + PayPal
            expiredCard.setVisibility(View.VISIBLE);
            badgeView.setText("EXPIRED");
            badgeView.setTextColor(android.graphics.Color.WHITE);
            android.graphics.drawable.GradientDrawable badge = new android.graphics.drawable.GradientDrawable();
            badge.setCornerRadius(12);
            badge.setColor(0xFFFF5252);
            badgeView.setBackground(badge);
        } else {
            expiredCard.setVisibility(View.GONE);
            badgeView.setText("FREE");
            badgeView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            android.graphics.drawable.GradientDrawable badge = new android.graphics.drawable.GradientDrawable();
            badge.setCornerRadius(12);
            badge.setColor(ContextCompat.getColor(this, R.color.divider));
            badgeView.setBackground(badge);
        }

        badgeView.setVisibility(View.VISIBLE);
        showPayPalSubscription();
    }

    /**
     * Fetches the device array on the calling thread, which must be a worker thread because every
     * caller starts one, then rebuilds the rows on the UI thread. A null or empty array only shows
     * "No devices registered" and returns before any rows are touched.
     */
    private void loadDevices() {
        org.json.JSONArray devices = auth.getMyDevices();
        runOnUiThread(() -> {
            devicesLoadingView.setVisibility(View.GONE);
            if (devices == null || devices.length() == 0) {
                devicesLoadingView.setText("No devices registered");
                devicesLoadingView.setVisibility(View.VISIBLE);
                return;
            }

            // Clear old device rows (keep the loading tv for reuse)
            for (int i = devicesContainer.getChildCount() - 1; i >= 0; i--) {
                View child = devicesContainer.getChildAt(i);
                if (child.getId() != R.id.devices_loading) {
                    devicesContainer.removeViewAt(i);
                }
            }

            String myDeviceId = auth.getDeviceId();
            // Pixel sizes below are dp values times density; at density 2.0, 10 dp of padding
            // becomes 20 px, truncated by the int cast.
            float dp = getResources().getDisplayMetrics().density;

            for (int i = 0; i < devices.length(); i++) {
                try {
                    org.json.JSONObject d = devices.getJSONObject(i);
                    String devId = d.optString("device_id", "");
                    String devName = d.optString("device_name", "Unknown Device");
                    String platform = d.optString("platform", "");
                    String lastActive = d.optString("last_active", "");
                    // The row whose device_id matches auth.getDeviceId is labelled "(this
                    // device)", drawn bold, and gets no remove button.
                    boolean isCurrent = devId.equals(myDeviceId);

                    // Device row
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    row.setPadding(0, (int)(10 * dp), 0, (int)(10 * dp));

                    // Icon
                    TextView icon = new TextView(this);
                    // Only the platform string "android" gets the phone icon; anything else,
                    // including a missing platform, gets the desktop icon.
                    icon.setText("android".equals(platform) ? "📱" : "🖥️");
                    icon.setTextSize(20);
                    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    iconLp.rightMargin = (int)(12 * dp);
                    icon.setLayoutParams(iconLp);
                    row.addView(icon);

                    // Name + date
                    LinearLayout info = new LinearLayout(this);
                    info.setOrientation(LinearLayout.VERTICAL);
                    // Zero width with weight 1 makes the name block take all the space left after
                    // the icon, which pushes the remove button to the far right.
                    info.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                    TextView nameTv = new TextView(this);
                    nameTv.setText(devName + (isCurrent ? "  (this device)" : ""));
                    nameTv.setTextSize(14);
                    nameTv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                    if (isCurrent) nameTv.setTypeface(null, android.graphics.Typeface.BOLD);
                    info.addView(nameTv);

                    // The last-active line appears only when the value has at least ten
                    // characters, and shows just those first ten.
                    if (lastActive != null && lastActive.length() >= 10) {
                        TextView dateTv = new TextView(this);
                        dateTv.setText("Last active: " + lastActive.substring(0, 10));
                        dateTv.setTextSize(11);
                        dateTv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                        info.addView(dateTv);
                    }
                    row.addView(info);

                    // Remove button (only for other devices)
                    if (!isCurrent) {
                        TextView removeBtn = new TextView(this);
                        removeBtn.setText("✕");
                        removeBtn.setTextSize(18);
                        removeBtn.setTextColor(0xFFFF5252);
                        int pad = (int)(4 * dp);
                        // The left padding reuses the icon's 12 dp margin, so the ✕ keeps the same
                        // gap from the text as the icon does.
                        removeBtn.setPadding(iconLp.rightMargin, pad, pad, pad);
                        // Each button captures its own devId. removeDevice runs on a new thread.
                        // On success the list reloads through loadDevices on yet another thread,
                        // because loadDevices fetches before it touches the UI.
                        removeBtn.setOnClickListener(v -> {
                            new Thread(() -> {
                                boolean ok = auth.removeDevice(devId);
                                runOnUiThread(() -> {
                                    if (ok) {
                                        showMessage("Device removed", R.color.green);
                                        // Reload device list
                                        devicesLoadingView.setVisibility(View.VISIBLE);
                                        devicesLoadingView.setText("Loading devices...");
                                        new Thread(this::loadDevices).start();
                                    } else {
                                        showMessage("Failed to remove device", R.color.accent);
                                    }
                                });
                            }).start();
                        });
                        row.addView(removeBtn);
                    }

                    devicesContainer.addView(row);

                    // Divider
                    if (i < devices.length() - 1) {
                        View divider = new View(this);
                        divider.setBackgroundColor(ContextCompat.getColor(this, R.color.divider));
                        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, (int)(1 * dp));
                        divider.setLayoutParams(divLp);
                        devicesContainer.addView(divider);
                    }

                } catch (Exception e) {
                    // A device that fails to parse or render is logged and skipped, and the
                    // remaining devices are still drawn.
                    Log.e(TAG, "Error rendering device: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Always makes the container visible, but adds the button only while the container is empty,
     * so repeated status refreshes never stack duplicate buttons.
     */
    private void showPayPalSubscription() {
        paypalContainer.setVisibility(View.VISIBLE);

        // Add PayPal subscribe button if not already added
        if (paypalContainer.getChildCount() > 0) return;

        Button paypalBtn = new Button(this);
        paypalBtn.setText("Subscribe with PayPal");
        paypalBtn.setTextColor(android.graphics.Color.parseColor("#000000"));
        paypalBtn.setTextSize(16);
        paypalBtn.setAllCaps(false);

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(android.graphics.Color.parseColor("#FFC439"));
        bg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        paypalBtn.setBackground(bg);

        // The button fills the width at 52 dp tall, with an 8 dp top margin, both converted with
        // the screen density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(52 * getResources().getDisplayMetrics().density));
        lp.setMargins(0, (int)(8 * getResources().getDisplayMetrics().density), 0, 0);
        paypalBtn.setLayoutParams(lp);

        paypalBtn.setOnClickListener(v -> openPayPalDialog());

        paypalContainer.addView(paypalBtn);
    }

    /**
     * Needs a non-empty access token, which is sent to the backend page as a query parameter;
     * without one the user only sees a login prompt.
     */
    private void openPayPalDialog() {
        String token = auth.getAccessToken();
        if (token == null || token.isEmpty()) {
            showMessage("Please log in first.", R.color.accent);
            return;
        }

        String subscribeUrl = SERVER_URL + "/paypal/subscribe-mobile?token=" + token;

        // A fullscreen, cancelable dialog holds a FrameLayout. The WebView sits 80 dp from the
        // top, and the close button is added after it so it draws on top.
        paypalDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        paypalDialog.setCancelable(true);

        // Create layout
        android.widget.FrameLayout layout = new android.widget.FrameLayout(this);
        layout.setBackgroundColor(android.graphics.Color.parseColor("#0A0A0A"));

        // Close button overlay
        TextView closeBtn = new TextView(this);
        closeBtn.setText("✕");
        closeBtn.setTextSize(20);
        closeBtn.setTextColor(android.graphics.Color.WHITE);
        closeBtn.setPadding(dp(16), dp(40), dp(16), dp(12));
        closeBtn.setOnClickListener(v -> dismissPayPalDialog());

        // WebView
        paypalWebView = new WebView(this);
        WebSettings settings = paypalWebView.getSettings();
        // JavaScript, DOM storage and multiple windows are enabled so the checkout page can run
        // and open popups, which arrive in onCreateWindow below. Mixed HTTP content is always
        // blocked.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Strips the "; wv" token from the default WebView user agent, so the page receives the
        // agent string without that marker.
        settings.setUserAgentString(settings.getUserAgentString()
                .replace("; wv", ""));

        // Cookies are accepted globally, and third-party cookies for this WebView and each popup,
        // so the payment pages can keep session state across domains.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(paypalWebView, true);

        paypalWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                WebView popupWebView = new WebView(PremiumActivity.this);
                popupWebView.setBackgroundColor(android.graphics.Color.parseColor("#0A0A0A"));
                WebSettings ps = popupWebView.getSettings();
                ps.setJavaScriptEnabled(true);
                ps.setDomStorageEnabled(true);
                ps.setUserAgentString(ps.getUserAgentString().replace("; wv", ""));
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(popupWebView, true);
                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (url.startsWith("priverio://")) {
                            handlePayPalSuccess(Uri.parse(url));
                            return true;
                        }
                        return false;
                    }
                });
                android.widget.FrameLayout.LayoutParams popLp = new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
                layout.addView(popupWebView, popLp);
                popupWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView w) {
                        layout.removeView(popupWebView);
                        popupWebView.destroy();
                    }
                });
                // Handing the new WebView back through the WebViewTransport and sending the
                // message completes window creation; returning true tells WebView that a window
                // was supplied.
                android.webkit.WebView.WebViewTransport transport =
                        (android.webkit.WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        paypalWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("priverio://")) {
                    handlePayPalSuccess(request.getUrl());
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        android.widget.FrameLayout.LayoutParams wvLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        // The 80 dp top margin leaves room for the close button, which has 40 dp of top padding.
        wvLp.topMargin = dp(80);
        layout.addView(paypalWebView, wvLp);

        android.widget.FrameLayout.LayoutParams closeLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(closeBtn, closeLp);

        paypalDialog.setContentView(layout);
        paypalDialog.show();

        // Loading starts only after the dialog is shown, with the clients above already attached.
        paypalWebView.loadUrl(subscribeUrl);
    }

    /**
     * The subscription_id is only logged. The displayed state comes from refreshPremiumStatus
     * asking the server again after the dialog is closed.
     */
    private void handlePayPalSuccess(Uri uri) {
        String subId = uri.getQueryParameter("subscription_id");
        Log.d(TAG, "PayPal success: subscription_id=" + subId);
        dismissPayPalDialog();
        showMessage("Premium activated! 🎉", R.color.green);
        paypalContainer.setVisibility(View.GONE);
        refreshPremiumStatus();
    }

    /**
     * Each step checks for null first, so this can run when no dialog is open, as onDestroy does
     * without any check. Destroying the WebView frees its resources once the dialog is gone.
     */
    private void dismissPayPalDialog() {
        if (paypalDialog != null && paypalDialog.isShowing()) {
            paypalDialog.dismiss();
        }
        if (paypalWebView != null) {
            paypalWebView.destroy();
            paypalWebView = null;
        }
        paypalDialog = null;
    }

    /**
     * Converts dp to pixels and truncates toward zero: at density 2.75, dp(16) gives 44.
     */
    private int dp(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * setIntent replaces the stored intent so later getIntent calls see this one. Deep links are
     * handled here only for intents delivered to an instance that already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Reacts only to the scheme "priverio" with host "premium-activated". As with
     * handlePayPalSuccess, it re-queries the status instead of trusting the link's
     * subscription_id.
     */
    private void handleDeepLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "priverio".equals(data.getScheme())) {
            if ("premium-activated".equals(data.getHost())) {
                String subId = data.getQueryParameter("subscription_id");
                Log.d(TAG, "Deep link received: premium-activated, sub_id=" + subId);
                showMessage("Premium activated! 🎉", R.color.green);
                paypalContainer.setVisibility(View.GONE);
                refreshPremiumStatus();
            }
        }
    }

    /**
     * Hides the subscribe button while auth.activatePremium runs on a worker thread. Success shows
     * the premium view, and failure shows the error and brings the button back.
     */
    private void activatePremium(String subId) {
        loadingBar.setVisibility(View.VISIBLE);
        paypalContainer.setVisibility(View.GONE);

        new Thread(() -> {
            SupabaseAuth.AuthResult result = auth.activatePremium(subId);

            runOnUiThread(() -> {
                loadingBar.setVisibility(View.GONE);

                if (result.success) {
                    showMessage("Premium activated! 🎉", R.color.green);
                    showPremiumActive();
                } else {
                    showMessage("Activation failed: " + result.error, R.color.accent);
                    paypalContainer.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    /**
     * Shows the text in the given colour resource, and posts a task that hides the message view
     * 5000 ms later.
     */
    private void showMessage(String text, int colorRes) {
        messageView.setText(text);
        messageView.setTextColor(ContextCompat.getColor(this, colorRes));
        messageView.setVisibility(View.VISIBLE);
        messageView.postDelayed(() -> messageView.setVisibility(View.GONE), 5000);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog and destroys its WebView before the activity's window goes away, so
        // neither outlives the activity.
        dismissPayPalDialog();
        super.onDestroy();
    }
}
