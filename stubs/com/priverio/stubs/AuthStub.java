package com.priverio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's sign-in project (what SupabaseAuth calls under /auth/v1 and /rest/v1)
 * and the premium backend's checkout page: users in memory, a 6-digit sign-up code written to
 * this stand-in's output instead of mailed, sessions, a trial counted from the sign-up time, and
 * devices recorded when access is checked. As billing it answers unpaid: activation is refused,
 * and only a test's own call (markPaid) makes a user premium. Not the real service; see README.
 */
public class AuthStub extends StubServer {

    public static final int TRIAL_DAYS = 7;

    static class User {
        String id = UUID.randomUUID().toString(), email, password, username, code;
        boolean confirmed, paid;
        Instant signedUpAt = Instant.now();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Every mail this stand-in would have sent, as also printed to its output. */
    public final List<String> outbox = new ArrayList<>();

    @Override
    protected synchronized void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/paypal/subscribe-mobile")) {
            boolean known = sessions.containsKey(query(ex).getOrDefault("token", ""));
            send(ex, known ? 200 : 401, "text/html", known
                    ? "<html><body><h3>Checkout</h3><p>Payments cannot be taken here.</p></body></html>"
                    : "<html><body><p>Please sign in again.</p></body></html>");
            return;
        }
        String text = method.equals("POST") ? body(ex) : "";
        JSONObject in = new JSONObject(text.isEmpty() ? "{}" : text);
        if (path.startsWith("/auth/v1/")) {
            auth(ex, path.substring(9), in);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User user = auth != null ? sessions.get(auth.replace("Bearer ", "")) : null;
        if (user == null) {
            json(ex, 401, new JSONObject().put("message", "Your session has ended. Please sign in again."));
            return;
        }
        if (path.equals("/rest/v1/rpc/verify_access")) {
            String deviceId = in.optString("p_device_id");
            user.devices.put(deviceId, new JSONObject().put("device_id", deviceId)
                    .put("device_name", in.optString("p_device_name")).put("platform", in.optString("p_platform"))
                    .put("last_active", Instant.now().toString()));
            json(ex, 200, access(user));
        } else if (path.equals("/rest/v1/devices") && method.equals("GET")) {
            json(ex, 200, new JSONArray(user.devices.values()));
        } else if (path.equals("/rest/v1/devices") && method.equals("DELETE")) {
            JSONObject removed = user.devices.remove(query(ex).getOrDefault("device_id", "").replace("eq.", ""));
            json(ex, 200, removed != null ? new JSONArray().put(removed) : new JSONArray());
        } else if (path.equals("/rest/v1/rpc/activate_premium")) {
            json(ex, 402, new JSONObject().put("message", "No completed payment was found for this subscription."));
        } else {
            json(ex, 404, new JSONObject().put("message", "Not found"));
        }
    }

    private void auth(HttpExchange ex, String action, JSONObject in) throws Exception {
        String email = in.optString("email").toLowerCase();
        User user = users.get(email);
        switch (action) {
            case "signup":
                if (user != null && user.confirmed) { error(ex, 422, "User already registered"); return; }
                if (in.optString("password").length() < 6) { error(ex, 422, "Password should be at least 6 characters."); return; }
                user = new User();
                user.email = email;
                user.password = in.optString("password");
                JSONObject data = in.optJSONObject("data");
                user.username = data != null ? data.optString("username") : null;
                users.put(email, user);
                mail(user);
                json(ex, 200, new JSONObject().put("id", user.id).put("email", email).put("confirmation_sent_at", Instant.now().toString()));
                return;
            case "resend":
                if (user == null || user.confirmed) { error(ex, 422, "No pending sign-up for this email."); return; }
                mail(user);
                json(ex, 200, new JSONObject());
                return;
            case "verify":
                if (user == null || user.code == null || !user.code.equals(in.optString("token"))) { error(ex, 403, "Token has expired or is invalid"); return; }
                user.confirmed = true;
                user.code = null;
                json(ex, 200, session(user));
                return;
            case "token":
                if (user == null || !user.password.equals(in.optString("password"))) { error(ex, 400, "Invalid login credentials"); return; }
                if (!user.confirmed) { error(ex, 400, "Email not confirmed"); return; }
                json(ex, 200, session(user));
                return;
            case "logout":
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null) sessions.remove(auth.replace("Bearer ", ""));
                send(ex, 204, "application/json", new byte[0]);
                return;
            default:
                error(ex, 404, "Not found");
        }
    }

    private void mail(User user) {
        user.code = String.format("%06d", random.nextInt(1_000_000));
        String line = "[auth stand-in] mail to " + user.email + ": your PriveRio code is " + user.code;
        outbox.add(line);
        System.out.println(line);
    }

    private JSONObject session(User user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600)
                .put("user", new JSONObject().put("id", user.id).put("email", user.email)
                        .put("user_metadata", new JSONObject().put("username", user.username)));
    }

    private JSONObject access(User user) throws Exception {
        Instant ends = user.signedUpAt.plus(Duration.ofDays(TRIAL_DAYS));
        Duration left = Duration.between(Instant.now(), ends);
        JSONObject a = new JSONObject().put("subscription_id", user.paid ? "SUB-" + user.id.substring(0, 8) : JSONObject.NULL);
        if (user.paid) return a.put("reason", "premium").put("trial_days_left", 0).put("trial_ends_at", JSONObject.NULL);
        if (left.isNegative()) return a.put("reason", "expired").put("trial_days_left", 0).put("trial_ends_at", ends.toString());
        return a.put("reason", "trial").put("trial_days_left", (int) ((left.toHours() + 23) / 24)).put("trial_ends_at", ends.toString());
    }

    private static void error(HttpExchange ex, int code, String msg) throws Exception {
        json(ex, code, new JSONObject().put("code", code).put("msg", msg));
    }

    // ── Test controls: a test's own calls, never reachable over HTTP ──

    /** Marks a user paid, as a completed payment would. */
    public synchronized void markPaid(String email) {
        users.get(email.toLowerCase()).paid = true;
    }

    /** Moves a user's sign-up back by the given days, so their trial runs out sooner. */
    public synchronized void ageUser(String email, int days) {
        User u = users.get(email.toLowerCase());
        u.signedUpAt = u.signedUpAt.minus(Duration.ofDays(days));
    }

    /** The last code mailed to an address, read from the outbox. */
    public synchronized String lastCode(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            String line = outbox.get(i);
            if (line.contains(" " + email.toLowerCase() + ":")) return line.substring(line.length() - 6);
        }
        return null;
    }
}
