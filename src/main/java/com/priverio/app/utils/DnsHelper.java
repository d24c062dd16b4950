/*
 * Resolves hostnames for OkHttp through DNS-over-HTTPS JSON queries, with system DNS as a
 * fallback. A lookup first checks a shared static cache whose entries last five minutes. Names
 * ending in .local, .internal or .lan, and "localhost" itself, go straight to system DNS. Any
 * other name is sent to each endpoint in order until one returns A records. If none does, system
 * DNS is tried. Every successful result is cached under the hostname, and the endpoint list can be
 * replaced by a comma-separated system property "priverio.doh.endpoints".
 */
package com.priverio.app.utils;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton OkHttp {@link Dns} implementation that resolves hostnames via
 * DNS-over-HTTPS, falling back to system DNS, and caches results for a short time.
 */
public class DnsHelper implements Dns {
    private static final String TAG = "DnsHelper";
    /**
     * Expired entries are skipped by lookup but stay in the map until a later success overwrites
     * them or clearCache runs.
     */
    private static final long CACHE_TTL_MS = 5 * 60 * 1000L; // 5 minutes

    /**
     * Concurrent map because lookup can run on many OkHttp threads at once; keys are the exact
     * hostname strings, so case variants are cached separately.
     */
    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    // Priority-ordered DoH endpoints, tried in turn
    private static final String[] DOH_ENDPOINTS = System.getProperty("priverio.doh.endpoints",
            "https://dns.nextdns.io/dns-query,"
            + "https://cloudflare-dns.com/dns-query,"
            + "https://dns.quad9.net/dns-query").split(",");

    /**
     * One client is shared by all DoH queries; its three-second timeouts limit how long a dead
     * endpoint holds up the loop before the next is tried.
     */
    private static final OkHttpClient dohClient = createDohClient();

    private static OkHttpClient createDohClient() {
        // Build a clean client without our custom DNS to avoid recursion
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .dns(Dns.SYSTEM); // DoH client uses plain system DNS for its own HTTPS connections
        SslCompat.apply(b);
        return b.build();
    }

    /**
     * Static initializers run in textual order, so the cache, endpoints and client above exist
     * before this instance can be used.
     */
    private static final DnsHelper INSTANCE = new DnsHelper();

    public static DnsHelper getInstance() {
        return INSTANCE;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        android.util.Log.e(TAG, ">> lookup(" + hostname + ")");

        // Check cache first
        CacheEntry cached = cache.get(hostname);
        // An expired entry falls through to a fresh resolution, whose result replaces it.
        if (cached != null && !cached.isExpired()) {
            android.util.Log.e(TAG, "   CACHE HIT for " + hostname + " -> " + cached.addresses);
            // Cached lists are unmodifiable, so callers cannot alter the shared copy.
            return cached.addresses;
        }

        // Resolve localhost and internal hostnames with system DNS only
        if (hostname.equals("localhost") || hostname.endsWith(".local")
                || hostname.endsWith(".internal") || hostname.endsWith(".lan")) {
            // An UnknownHostException here propagates straight out; DoH is never tried for these
            // names, e.g. "printer.lan".
            List<InetAddress> localResult = Dns.SYSTEM.lookup(hostname);
            cache.put(hostname, new CacheEntry(localResult));
            return localResult;
        }

        // Kept only to enrich the final exception message if every path fails.
        Exception lastError = null;
        for (String endpoint : DOH_ENDPOINTS) {
            try {
                List<InetAddress> addresses = resolveViaDoH(hostname, endpoint);
                // An empty list, e.g. when answers held only CNAME records, is not cached and not
                // an error; the next endpoint is tried.
                if (!addresses.isEmpty()) {
                    cache.put(hostname, new CacheEntry(addresses));
                    Log.i(TAG, "DoH resolved " + hostname + " -> " + addresses + " via " + endpoint);
                    return addresses;
                }
            } catch (Exception e) {
                // Any failure is caught, including timeouts, HTTP errors and malformed JSON, so
                // one bad endpoint never stops the loop.
                lastError = e;
                Log.w(TAG, "DoH failed for " + hostname + " via " + endpoint + ": " + e.getMessage());
            }
        }

        // All DoH endpoints failed — try system DNS as last resort
        try {
            // Reached when every endpoint threw or returned no A records.
            List<InetAddress> sysResult = Dns.SYSTEM.lookup(hostname);
            android.util.Log.e(TAG, "   System DNS fallback for " + hostname + " -> " + sysResult);
            cache.put(hostname, new CacheEntry(sysResult));
            return sysResult;
        } catch (UnknownHostException sysErr) {
            android.util.Log.e(TAG, "   System DNS also FAILED for " + hostname + ": " + sysErr.getMessage());
            String msg = "Unable to resolve \"" + hostname + "\" via DoH and system DNS";
            if (lastError != null) msg += " (last: " + lastError.getMessage() + ")";
            throw new UnknownHostException(msg);
        }
    }

    /**
     * Sends a GET with name and type=A asking for the JSON DNS format, and throws on a non-2xx
     * reply, a non-zero Status or a missing Answer array; otherwise returns the type-1 answers,
     * which may be empty.
     */
    private List<InetAddress> resolveViaDoH(String hostname, String dohUrl) throws Exception {
        String url = dohUrl + "?name=" + hostname + "&type=A";

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/dns-json")
                .build();

        // try-with-resources closes the response on every path, including the throws below.
        try (Response response = dohClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("DoH HTTP " + response.code());
            }

            String body = response.body().string();
            JSONObject json = new JSONObject(body);

            // Status 0 is the DNS NOERROR code; a missing Status defaults to -1 and is treated as
            // failure.
            int status = json.optInt("Status", -1);
            if (status != 0) {
                throw new Exception("DoH status=" + status);
            }

            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null || answers.length() == 0) {
                throw new Exception("DoH returned no answers");
            }

            List<InetAddress> result = new ArrayList<>();
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.optInt("type", 0) == 1) { // type 1 = A record
                    String ip = answer.getString("data");
                    // The data field holds an address literal, which getByName parses without a
                    // further DNS query.
                    result.add(InetAddress.getByName(ip));
                }
            }
            return result;
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    private static class CacheEntry {
        final List<InetAddress> addresses;
        final long timestamp;

        CacheEntry(List<InetAddress> addr) {
            // Copying detaches the entry from the caller's list, and wrapping makes the cached
            // list read-only.
            this.addresses = Collections.unmodifiableList(new ArrayList<>(addr));
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            // E.g. an entry stored at time 0 expires once the clock passes 300000 ms.
            return System.currentTimeMillis() - timestamp > CACHE_TTL_MS;
        }
    }
}
