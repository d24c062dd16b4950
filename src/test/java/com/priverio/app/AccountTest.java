/*
 * Robolectric tests drive the account screens and SupabaseAuth against the auth server exposed by
 * Stubs.auth. They cover sign-up with an emailed code, password sign-in and logout, the settings
 * account card and theme effects, and the premium screen's trial status, device list, PayPal
 * checkout dialog and deep link. Each test builds activities, types into views by id, clicks, and
 * uses waitFor to poll until background requests change the UI; signIn, waitFor and context are
 * inherited from AppTest. The SupabaseAuth singleton and the stub's accounts carry state from step
 * to step, so the steps within a test depend on their order.
 */
package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverio.app.utils.SupabaseAuth;
import com.priverio.app.utils.ThemeManager;
import com.priverio.stubs.AuthStub;
import com.priverio.stubs.Stubs;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AccountTest extends AppTest {

    /**
     * Reads a view's text by id; it throws if the id is not in the current layout.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /**
     * Takes the next started intent off the queue, so each call consumes one;
     * peekNextStartedActivity leaves it in place.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void registerChecksTheFormThenSignsInWithTheMailedCode() {
        // Without a session, MainActivity sends the user straight to LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                next(Robolectric.buildActivity(MainActivity.class).setup().get()).getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The bad username is reported before the mismatched passwords, so the form checks these
        // fields in that order.
        type(reg, R.id.register_username, "a!");
        type(reg, R.id.register_email, "newbie@priverio.test");
        type(reg, R.id.register_password, "Secret-pass1");
        type(reg, R.id.register_confirm, "Secret-pass2");
        reg.findViewById(R.id.register_submit).performClick();
        assertEquals("Username: 3-24 chars, letters/numbers/underscore.", text(reg, R.id.register_message));
        type(reg, R.id.register_username, "newbie");
        reg.findViewById(R.id.register_submit).performClick();
        assertEquals("Passwords do not match.", text(reg, R.id.register_message));
        // The strength label follows the password field even while the form is refused.
        assertEquals("Strong", text(reg, R.id.password_strength_text));

        type(reg, R.id.register_confirm, "Secret-pass1");
        reg.findViewById(R.id.register_submit).performClick();
        // waitFor polls until the code form shows, because the sign-up request completes
        // asynchronously.
        waitFor(() -> reg.findViewById(R.id.otp_form).getVisibility() == View.VISIBLE);
        assertTrue(text(reg, R.id.register_message).startsWith("Verification code sent to newbie@priverio.test"));

        // The auth stub records each code it emails, so the test can type the real one.
        String code = Stubs.auth.lastCode("newbie@priverio.test");
        // The chosen code is sure to be wrong: 111111 when the real one is 000000, otherwise
        // 000000.
        type(reg, R.id.otp_input, code.equals("000000") ? "111111" : "000000");
        reg.findViewById(R.id.otp_verify_btn).performClick();
        // The server's error text reaches the screen word for word.
        waitFor(() -> text(reg, R.id.register_message).equals("Token has expired or is invalid"));
        type(reg, R.id.otp_input, code);
        reg.findViewById(R.id.otp_verify_btn).performClick();
        waitFor(reg::isFinishing);
        assertEquals(MainActivity.class.getName(), next(reg).getComponent().getClassName());
        // The username saved from the session's user_metadata is the one given at sign-up.
        assertEquals("newbie", SupabaseAuth.getInstance(context()).getUsername());
    }

    @Test
    public void signInRefusesAWrongPasswordAndLogoutLeadsBackToIt() {
        // signIn returns the email of the account it signed in with, which is reused below.
        String email = signIn();
        SupabaseAuth.getInstance(context()).logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, "wrong-password");
        login.findViewById(R.id.login_submit).performClick();
        waitFor(() -> login.findViewById(R.id.login_message).getVisibility() == View.VISIBLE);
        // With a wrong password, the server's message is shown and the activity stays open.
        assertEquals("Invalid login credentials", text(login, R.id.login_message));
        type(login, R.id.login_password, "Secret-pass1");
        login.findViewById(R.id.login_submit).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_settings);
        // The settings page fills in after the tab switch, so the test waits for its logout
        // button.
        waitFor(() -> main.findViewById(R.id.account_logout_btn) != null);
        main.findViewById(R.id.account_logout_btn).performClick();
        // peek leaves the intent queued, so next() below still finds it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent out = next(main);
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        // Exactly these two flags are set, so the signed-in screens are cleared from the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, out.getFlags());
        assertFalse(SupabaseAuth.getInstance(context()).isLoggedIn());
    }

    @Test
    public void settingsShowsTheAccountBadgeForTrialExpiredAndPremium() {
        String email = signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_settings);
        // The badge shows TRIAL once verify_access has answered for the new account.
        waitFor(() -> main.findViewById(R.id.account_badge) != null && text(main, R.id.account_badge).equals("TRIAL"));
        assertEquals("V", text(main, R.id.account_avatar));
        assertEquals(email, text(main, R.id.account_email));
        // A fresh account has the whole trial left.
        assertEquals("⏳ 7 days remaining in free trial", text(main, R.id.account_trial_info));

        main.findViewById(R.id.account_premium_btn).performClick();
        assertEquals(PremiumActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.community_channel_btn).performClick();
        // The community button starts a plain ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next(main).getAction());

        // The theme picker keeps the chosen theme across the recreate.
        LinearLayout themes = main.findViewById(R.id.theme_container);
        // The third child of the picker sets theme index 2.
        themes.getChildAt(2).performClick();
        assertEquals(2, ThemeManager.getTheme(context()));
        // Buttons show the chosen theme's accent: nothing tints the drawable the code sets.
        View play = Robolectric.buildActivity(DetailActivity.class, DetailTest.detailOf(1001, "movie", "Harbor of Glass"))
                .setup().get().findViewById(R.id.detail_play);
        android.content.res.ColorStateList tint = androidx.core.view.ViewCompat.getBackgroundTintList(play);
        // Any background tint must be absent or equal to the accent, so it cannot hide the
        // drawable's own color.
        assertTrue(tint == null || tint.getDefaultColor() == ThemeManager.getAccent(context()));
        assertEquals(ThemeManager.getAccent(context()), ((android.graphics.drawable.GradientDrawable) play.getBackground()).getColor().getDefaultColor());
        // Arctic, the light theme, keeps the account's name dark.
        ThemeManager.setTheme(context(), ThemeManager.THEME_ARCTIC);
        MainActivity arctic = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) arctic.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_settings);
        waitFor(() -> arctic.findViewById(R.id.account_username) != null);
        // On the light Arctic theme, the username takes the theme's primary text color.
        assertEquals(ThemeManager.getTextPrimary(context()), ((TextView) arctic.findViewById(R.id.account_username)).getCurrentTextColor());
        int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; // dark icons
        // Masking keeps just the two light-bar bits, so other system UI flags do not affect the
        // check.
        assertEquals(lightBars, arctic.getWindow().getDecorView().getSystemUiVisibility() & lightBars);

        // Ageing the account by one day more than the trial length makes verify_access report it
        // as expired.
        Stubs.auth.ageUser(email, AuthStub.TRIAL_DAYS + 1);
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        waitFor(() -> text(premium, R.id.premium_badge).equals("EXPIRED"));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.expired_card).getVisibility());
        // Activation with an unpaid subscription fails because the refreshed status is still not
        // premium.
        assertFalse(SupabaseAuth.getInstance(context()).activatePremium("SUB-UNPAID").success);

        // Once the stub marks the account paid, the next status check reports premium.
        Stubs.auth.markPaid(email);
        PremiumActivity paid = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        waitFor(() -> text(paid, R.id.premium_badge).equals("PREMIUM"));
        assertTrue(SupabaseAuth.getInstance(context()).isPremium());
        assertTrue(text(paid, R.id.premium_sub_id).startsWith("Subscription: SUB-"));
    }

    @Test
    public void premiumShowsTrialDevicesPayPalAndTheDeepLink() throws Exception {
        signIn();
        SupabaseAuth auth = SupabaseAuth.getInstance(context());
        // This call registers the current install as a device; the raw request below uses the same
        // token but its own device id, leaving this install's saved state untouched.
        auth.verifyAccess();
        // A second phone of the same account checks in.
        new OkHttpClient().newCall(new Request.Builder().url(Stubs.auth.url() + "/rest/v1/rpc/verify_access")
                .header("Authorization", "Bearer " + auth.getAccessToken())
                .post(RequestBody.create("{\"p_device_id\":\"other-phone\",\"p_device_name\":\"Other Phone\",\"p_platform\":\"android\"}",
                        MediaType.get("application/json"))).build()).execute().close();

        org.robolectric.android.controller.ActivityController<PremiumActivity> c =
                Robolectric.buildActivity(PremiumActivity.class).setup();
        PremiumActivity premium = c.get();
        LinearLayout devices = premium.findViewById(R.id.devices_container);
        waitFor(() -> devices.getChildCount() == 4); // loading text, two rows, a divider
        assertEquals("TRIAL", text(premium, R.id.premium_badge));
        assertEquals("7 days remaining", text(premium, R.id.trial_days_left));
        assertTrue(text(premium, R.id.trial_expires).matches("Expires: \\d{4}-\\d{2}-\\d{2}"));
        // Either order is accepted, because the two rows are sorted by last activity.
        assertTrue(rowText(devices.getChildAt(1)).contains("(this device)") || rowText(devices.getChildAt(3)).contains("(this device)"));

        // Remove the other phone: its row has the ✕ button.
        View otherRow = rowText(devices.getChildAt(1)).contains("Other Phone") ? devices.getChildAt(1) : devices.getChildAt(3);
        ((ViewGroup) otherRow).getChildAt(2).performClick();
        // Child 2 of the row was its remove button; the container shrinks from four children to
        // two once the removal applies.
        waitFor(() -> devices.getChildCount() == 2);
        JSONArray left = auth.getMyDevices();
        assertEquals(1, left.length());
        // The one device left on the server is this install.
        assertEquals(auth.getDeviceId(), left.getJSONObject(0).getString("device_id"));

        // PayPal: the dialog loads the checkout with the session token; the app-scheme redirect closes it.
        LinearLayout paypal = premium.findViewById(R.id.paypal_container);
        // The first PayPal entry opens the checkout dialog.
        paypal.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        // The checkout page receives the session token in its query string.
        assertEquals(Stubs.auth.url() + "/paypal/subscribe-mobile?token=" + auth.getAccessToken(),
                shadowOf(web).getLastLoadedUrl());
        // Returning true means the dialog handled the app-scheme redirect itself; it then closes
        // and reports activation.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("priverio://premium-activated?subscription_id=SUB-1")));
        assertFalse(dialog.isShowing());
        assertEquals("Premium activated! 🎉", text(premium, R.id.premium_message));

        // The same deep link arriving as a new intent shows the message and hides the payment
        // options.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("priverio://premium-activated?subscription_id=SUB-2")));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_message).getVisibility());
        assertEquals(View.GONE, paypal.getVisibility());
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("priverio://premium-activated"));
        assertEquals(PremiumActivity.class.getName(),
                context().getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
    }

    /**
     * In a device row, child 1 is a group whose first child holds the device's name line.
     */
    private static String rowText(View row) {
        return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * Only the URL varies; the other fields describe a main-frame GET redirect with no headers and
     * no gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
