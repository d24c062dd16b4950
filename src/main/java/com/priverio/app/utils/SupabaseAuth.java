/*
 * Talks to the backend's auth and REST endpoints and keeps the session in one SharedPreferences
 * file. Every network method goes through call, which sends the public key as apikey and a Bearer
 * header carrying the stored access token or, without one, the public key, and turns a failed
 * request into an Exception whose message can be shown to the user. The public methods catch those
 * exceptions and return an AuthResult, false, null or the cached status instead. The getters read
 * only what saveSession and verifyAccess stored, so activatePremium calls verifyAccess to learn
 * its outcome.
 */
package com.priverio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the app's Supabase project over its REST interface: sign-up with an emailed code,
 * password sign-in and sign-out under /auth/v1, and the account's access status, devices and
 * premium activation under /rest/v1. The session is kept in SharedPreferences.
 */
public class SupabaseAuth {

    /** The project's address and public key; system properties point them elsewhere. */
    private static final String SUPABASE_URL =
            System.getProperty("priverio.supabase.url", "https://project.supabase.example");
    /**
     * Sent as the apikey header on every request, and as the Bearer value when no session token is
     * passed.
     */
    private static final String SUPABASE_KEY =
            System.getProperty("priverio.supabase.key", "public-anon-key.example");

    /**
     * One file holds access_token, email, username, device_id, access_reason, trial_days_left,
     * is_premium and subscription_id.
     */
    private static final String PREFS = "priverio_auth";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Created lazily by getInstance, whose static synchronization keeps two threads from making
     * two instances.
     */
    private static SupabaseAuth instance;

    private final SharedPreferences prefs;
    /**
     * Shared by every call: names resolve through DnsHelper, with 15 seconds each to connect and
     * to read.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .dns(DnsHelper.getInstance())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static class AuthResult {
        public boolean success;
        public String error;
        /** Non-null after a sign-up whose code the server has emailed and that awaits verifyOtp. */
        public String otp;

        /** Success with a code emailed, awaiting verifyOtp. */
        static AuthResult codeSent() {
            AuthResult r = new AuthResult();
            r.success = true;
            // A non-null otp marks the awaiting-code state; the code itself is never held here.
            r.otp = "signup";
            return r;
        }

        static AuthResult fail(String error) {
            AuthResult r = new AuthResult();
            r.error = error;
            return r;
        }
    }

    public static class AccessResult {
        /**
         * Copied from the reason that verify_access returns.
         */
        public String reason;
        public int trialDaysLeft;
        public String trialEndsAt;
    }

    public static synchronized SupabaseAuth getInstance(Context context) {
        // The first caller's context picks the preferences file; later calls ignore their argument
        // and get the same instance.
        if (instance == null) instance = new SupabaseAuth(context.getApplicationContext());
        return instance;
    }

    private SupabaseAuth(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The device id is generated once and then kept, since logout writes it back after
        // clearing the file.
        if (prefs.getString("device_id", null) == null) {
            prefs.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
    }

    // ── Sign-up, code, sign-in, sign-out ─────────────────────────────────────

    public AuthResult register(String username, String email, String password) {
        try {
            JSONObject body = new JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .put("data", new JSONObject().put("username", username));
            // call throws on any failing status, so reaching the next line means the server
            // accepted the sign-up.
            JSONObject res = new JSONObject(call("POST", "/auth/v1/signup", body, null));
            // A session in the reply means no confirmation was required, and the user is signed in
            // at once.
            if (res.has("access_token")) return saveSession(res);
            // No session yet: the server has emailed a code that confirms the address.
            return AuthResult.codeSent();
        } catch (Exception e) {
            return AuthResult.fail(e.getMessage());
        }
    }

    public AuthResult verifyOtp(String email, String otp, String password) {
        try {
            JSONObject body = new JSONObject().put("type", "signup").put("email", email).put("token", otp);
            // A wrong or expired code fails at the server, so call throws and the server's message
            // becomes the result's error.
            return saveSession(new JSONObject(call("POST", "/auth/v1/verify", body, null)));
        } catch (Exception e) {
            return AuthResult.fail(e.getMessage());
        }
    }

    public AuthResult resendOtp(String email, String password) {
        try {
            call("POST", "/auth/v1/resend", new JSONObject().put("type", "signup").put("email", email), null);
            return AuthResult.codeSent();
        } catch (Exception e) {
            return AuthResult.fail(e.getMessage());
        }
    }

    public AuthResult login(String email, String password) {
        try {
            JSONObject body = new JSONObject().put("email", email).put("password", password);
            // Password grant: the reply is a full session, or a failure whose message, such as
            // invalid credentials, reaches the caller.
            return saveSession(new JSONObject(call("POST", "/auth/v1/token?grant_type=password", body, null)));
        } catch (Exception e) {
            return AuthResult.fail(e.getMessage());
        }
    }

    public void logout() {
        // The token is read before clearing; otherwise the server logout could not be sent.
        String token = getAccessToken();
        try {
            if (token != null) call("POST", "/auth/v1/logout", new JSONObject(), token);
        } catch (Exception ignored) {
            // The local session goes whether or not the server heard about it.
        }
        String deviceId = getDeviceId();
        // Clearing drops the token, the profile and the cached access status; the saved device id
        // goes back in, so this install keeps one identity across accounts.
        prefs.edit().clear().putString("device_id", deviceId).apply();
    }

    private AuthResult saveSession(JSONObject session) {
        // A missing user or user_metadata yields a null email or username instead of an exception.
        JSONObject user = session.optJSONObject("user");
        JSONObject meta = user != null ? user.optJSONObject("user_metadata") : null;
        prefs.edit()
                .putString("access_token", session.optString("access_token"))
                .putString("email", user != null ? user.optString("email") : null)
                .putString("username", meta != null ? meta.optString("username", null) : null)
                .apply();
        AuthResult r = new AuthResult();
        r.success = true;
        return r;
    }

    // ── Session values ──────────────────────────────────────────────────────

    public boolean isLoggedIn() { return getAccessToken() != null; }
    /**
     * isLoggedIn and every authenticated request rest on this stored value alone; nothing here
     * checks its age.
     */
    public String getAccessToken() { return prefs.getString("access_token", null); }
    public String getUsername() { return prefs.getString("username", null); }
    public String getEmail() { return prefs.getString("email", null); }
    public String getDeviceId() { return prefs.getString("device_id", null); }
    public String getSubscriptionId() { return prefs.getString("subscription_id", null); }
    /**
     * With nothing cached, these report not premium, a null reason and zero trial days.
     */
    public boolean isPremium() { return prefs.getBoolean("is_premium", false); }
    public String getAccessReason() { return prefs.getString("access_reason", null); }
    public int getTrialDaysLeft() { return prefs.getInt("trial_days_left", 0); }

    // ── Access, devices, premium ────────────────────────────────────────────

    /** Asks the server for this account's access (recording this device) and keeps the answer. */
    public AccessResult verifyAccess() {
        // Starting from the cached status means a failed request returns the last known values
        // instead of blanks.
        AccessResult a = new AccessResult();
        a.reason = getAccessReason();
        a.trialDaysLeft = getTrialDaysLeft();
        try {
            JSONObject body = new JSONObject()
                    .put("p_device_id", getDeviceId())
                    .put("p_device_name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("p_platform", "android");
            JSONObject res = new JSONObject(call("POST", "/rest/v1/rpc/verify_access", body, getAccessToken()));
            // A reply without reason counts as none, and a missing trial count counts as 0.
            a.reason = res.optString("reason", "none");
            a.trialDaysLeft = res.optInt("trial_days_left", 0);
            // isNull catches a JSON null, which optString would turn into the four letters null.
            a.trialEndsAt = res.isNull("trial_ends_at") ? null : res.optString("trial_ends_at");
            // Premium is cached only for the exact reason premium; any other reason clears the
            // flag.
            prefs.edit()
                    .putString("access_reason", a.reason)
                    .putInt("trial_days_left", a.trialDaysLeft)
                    .putBoolean("is_premium", "premium".equals(a.reason))
                    .putString("subscription_id", res.isNull("subscription_id") ? null : res.optString("subscription_id"))
                    .apply();
        } catch (Exception ignored) {
            // Offline: the last known status stands.
        }
        return a;
    }

    public JSONArray getMyDevices() {
        try {
            // Rows come back newest activity first; any failure gives null, which is distinct from
            // an empty array.
            return new JSONArray(call("GET",
                    "/rest/v1/devices?select=device_id,device_name,platform,last_active&order=last_active.desc",
                    null, getAccessToken()));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean removeDevice(String deviceId) {
        try {
            // With return=representation the delete replies with the removed rows, so an unknown
            // id gives an empty array and false.
            return new JSONArray(call("DELETE", "/rest/v1/devices?device_id=eq." + deviceId,
                    null, getAccessToken())).length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public AuthResult activatePremium(String subscriptionId) {
        try {
            // The RPC's reply is not read; success is judged by fetching the access status again.
            call("POST", "/rest/v1/rpc/activate_premium",
                    new JSONObject().put("p_subscription_id", subscriptionId), getAccessToken());
            // verifyAccess hides its own failures, so when that refresh fails, isPremium reports
            // the earlier cached flag.
            verifyAccess();
            AuthResult r = new AuthResult();
            r.success = isPremium();
            // When the refreshed reason is anything but premium, this fixed message becomes the
            // error.
            if (!r.success) r.error = "Subscription is not active yet.";
            return r;
        } catch (Exception e) {
            return AuthResult.fail(e.getMessage());
        }
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    /**
     * Sends one request and returns the body; a failed request throws with the server's own
     * message (or a plain one when it has none), ready to show to the user.
     */
    private String call(String method, String path, JSONObject body, String token) throws Exception {
        // Without a token, the public key is sent as the Bearer, as happens for sign-up and
        // sign-in.
        Request.Builder req = new Request.Builder()
                .url(SUPABASE_URL + path)
                .header("apikey", SUPABASE_KEY)
                .header("Authorization", "Bearer " + (token != null ? token : SUPABASE_KEY))
                .header("Prefer", "return=representation")
                .method(method, body != null ? RequestBody.create(body.toString(), JSON) : null);
        // try-with-resources closes the response on every path, including the throw below.
        try (Response resp = client.newCall(req.build()).execute()) {
            String text = resp.body() != null ? resp.body().string() : "";
            if (resp.isSuccessful()) return text;
            String msg = null;
            try {
                JSONObject err = new JSONObject(text);
                // Takes msg, else error_description, else message; a body that is not JSON leaves
                // msg null.
                msg = err.optString("msg", err.optString("error_description", err.optString("message", null)));
            } catch (Exception ignored) {}
            // For example, a 500 whose body is HTML gives Server error (500). Please try again.
            throw new Exception(msg != null && !msg.isEmpty() ? msg : "Server error (" + resp.code() + "). Please try again.");
        } catch (java.io.IOException e) {
            // Only transport failures arrive here; the Exception thrown above for a bad status is
            // not an IOException, so its message survives.
            throw new Exception("Cannot reach the server. Check your connection.");
        }
    }
}
