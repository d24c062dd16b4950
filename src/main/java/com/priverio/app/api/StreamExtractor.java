/*
 * extractStreams runs four provider lookups on a pool of four and joins their lists in a fixed
 * order, waiting up to TIMEOUT_SECONDS for each. Vidzee starts one thread per server; each appends
 * into a synchronized list and counts down a shared latch. AutoEmbed and VidPlus wrap each server
 * in a Callable that askServers runs, and P2P fetches the embed page on its own thread and matches
 * P2P_FILE_PATTERN. Every request goes through get on the shared OkHttp client with a Referer
 * header. source builds each StreamSource, choosing HLS or MP4 from the address.
 */
package com.priverio.app.api;

import android.util.Log;

import com.priverio.app.models.StreamSource;
import com.priverio.app.utils.HlsDownloadHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the playable sources of a title by asking its stream providers in parallel: two JSON
 * servers per provider for Vidzee, AutoEmbed and VidPlus, and an embed page whose HTML holds the
 * stream address for P2P. A provider that fails or times out leaves the others' sources standing.
 */
public class StreamExtractor {

    private static final String TAG = "StreamExtractor";

    /** Provider addresses; system properties point them elsewhere. */
    private static final String VIDZEE_BASE = System.getProperty("priverio.provider.vidzee", "https://provider-one.example");
    private static final String AUTOEMBED_BASE = System.getProperty("priverio.provider.autoembed", "https://provider-two.example");
    private static final String VIDPLUS_BASE = System.getProperty("priverio.provider.vidplus", "https://provider-three.example");
    private static final String P2P_BASE = System.getProperty("priverio.provider.p2p", "https://provider-four.example");

    /** Servers asked per JSON provider. */
    private static final int SERVERS = 2;
    /**
     * Each wait gets this on its own, not one shared budget. extractStreams waits up to this long
     * for each provider in turn, and each provider waits the same for its servers.
     */
    private static final long TIMEOUT_SECONDS = 15;
    /** The stream address in a P2P embed page: the first quoted m3u8 or mp4 URL after "file". */
    private static final String P2P_FILE_PATTERN = "file\\s*:\\s*[\"']([^\"']+\\.(?:m3u8|mp4)[^\"']*)[\"']";

    /** All sources for a film (season and episode 0) or an episode, in provider order. */
    public static List<StreamSource> extractStreams(int tmdbId, String mediaType, int season, int episode) {
        // Any media type other than "tv", null included, is asked for as a movie.
        String type = "tv".equals(mediaType) ? "tv" : "movie";
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<List<StreamSource>>> parts = new ArrayList<>();
        parts.add(pool.submit(() -> extractVidzee(tmdbId, type, season, episode)));
        parts.add(pool.submit(() -> extractAutoEmbed(tmdbId, type, season, episode)));
        parts.add(pool.submit(() -> extractVidPlus(tmdbId, type, season, episode)));
        parts.add(pool.submit(() -> extractP2P(tmdbId, type, season, episode)));
        List<StreamSource> all = new ArrayList<>();
        // Results are gathered in submission order (Vidzee, AutoEmbed, VidPlus, then P2P),
        // whatever order the providers finish in. A provider that throws or exceeds its wait adds
        // nothing.
        for (Future<List<StreamSource>> part : parts) {
            try {
                all.addAll(part.get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
            } catch (Exception e) {
                Log.w(TAG, "Provider failed: " + e);
            }
        }
        // shutdownNow interrupts providers still running after their wait ran out.
        pool.shutdownNow();
        Log.d(TAG, "Sources for " + type + " " + tmdbId + ": " + all.size());
        return all;
    }

    // ── Vidzee: one thread per server, sources gathered into a shared list ──

    static List<StreamSource> extractVidzee(int tmdbId, String type, int season, int episode) throws InterruptedException {
        OkHttpClient client = HlsDownloadHelper.getSharedClient();
        List<StreamSource> out = Collections.synchronizedList(new ArrayList<>());
        // A series query carries season and episode: tmdbId 1399, season 2, episode 5 gives
        // "1399&ss=2&ep=5". A film sends the id alone.
        String idQuery = "tv".equals(type) ? tmdbId + "&ss=" + season + "&ep=" + episode : String.valueOf(tmdbId);
        CountDownLatch latch = new CountDownLatch(SERVERS);
        for (int sr = 1; sr <= SERVERS; sr++) {
            new Thread(new VidzeeServerTask(
                    VIDZEE_BASE, sr, idQuery, client, VIDZEE_BASE + "/", out, latch)).start();
        }
        // Returns after every server counts down or the timeout passes, whichever is first. A late
        // server can still append to out afterwards, but the copy below is taken under out's lock.
        latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        List<StreamSource> found;
        synchronized (out) {
            found = new ArrayList<>(out);
        }
        // Servers answer in any order; server 1's sources come first.
        found.sort((a, b) -> a.name.compareTo(b.name));
        return found;
    }

    static void fetchVidzeeServer(String base, int server, String idQuery, OkHttpClient client,
                                  String referer, List<StreamSource> out, CountDownLatch latch) {
        try {
            JSONObject root = new JSONObject(get(client, base + "/api/server?id=" + idQuery + "&sr=" + server, referer));
            JSONArray links = root.optJSONArray("url");
            JSONArray tracks = root.optJSONArray("tracks");
            // Every link in the answer becomes one source carrying the full track list. A missing
            // "link" or track "url" throws, which drops the links after it and keeps those already
            // added.
            for (int i = 0; links != null && i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                StreamSource s = source("Vidzee " + server + " " + link.optString("name", ""),
                        link.optString("quality", "Auto"), link.getString("link"), referer);
                for (int t = 0; tracks != null && t < tracks.length(); t++) {
                    JSONObject tr = tracks.getJSONObject(t);
                    s.subtitles.add(new StreamSource.Subtitle(tr.getString("url"),
                            tr.optString("lang", "eng"), tr.optString("label", tr.optString("lang", "eng"))));
                }
                out.add(s);
            }
        } catch (Exception e) {
            Log.w(TAG, "Vidzee server " + server + " failed: " + e.getMessage());
        } finally {
            // Counted down in finally, so a failed server never holds the latch until the timeout.
            latch.countDown();
        }
    }

    // ── AutoEmbed and VidPlus: one Callable per server on a small pool ──────

    static List<StreamSource> extractAutoEmbed(int tmdbId, String type, int season, int episode) {
        Map<String, String> headers = new HashMap<>();
        // The one header map is shared, read-only, by both server calls.
        headers.put("Referer", AUTOEMBED_BASE + "/");
        return askServers("AutoEmbed", sr -> new AutoEmbedServerCall(
                AUTOEMBED_BASE, tmdbId, season, episode, sr, type, headers));
    }

    static List<StreamSource> fetchAutoEmbedServer(String base, int tmdbId, int season, int episode, int server,
                                                   String type, Map<String, String> headers) throws Exception {
        // The id is a path: "1399/2/5" for a series episode, the bare id for a film.
        String id = "tv".equals(type) ? tmdbId + "/" + season + "/" + episode : String.valueOf(tmdbId);
        String referer = headers.get("Referer");
        JSONObject root = new JSONObject(get(HlsDownloadHelper.getSharedClient(),
                base + "/api/getVideoSource?type=" + type + "&id=" + id + "&server=" + server, referer));
        List<StreamSource> found = new ArrayList<>();
        String url = root.optString("videoSource", "");
        // An empty or missing videoSource yields an empty list, so a server gives at most one
        // source.
        if (!url.isEmpty()) {
            StreamSource s = source("AutoEmbed " + server, root.optString("quality", "Auto"), url, referer);
            JSONArray subs = root.optJSONArray("subtitles");
            for (int i = 0; subs != null && i < subs.length(); i++) {
                JSONObject sub = subs.getJSONObject(i);
                s.subtitles.add(new StreamSource.Subtitle(sub.getString("file"),
                        sub.optString("lang", "eng"), sub.optString("label", "Subtitle")));
            }
            found.add(s);
        }
        return found;
    }

    static List<StreamSource> extractVidPlus(int tmdbId, String type, int season, int episode) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", VIDPLUS_BASE + "/");
        return askServers("VidPlus", sr -> new VidPlusServerCall(
                tmdbId, season, episode, sr, type, headers));
    }

    static List<StreamSource> fetchVidPlusServer(int tmdbId, int season, int episode, int server, String type,
                                                 Map<String, String> headers) throws Exception {
        // With tmdbId 1399, season 2 and episode 5, this asks /api/source/tv/1399/2/5.
        String path = "tv".equals(type) ? "/api/source/tv/" + tmdbId + "/" + season + "/" + episode
                : "/api/source/movie/" + tmdbId;
        String referer = headers.get("Referer");
        JSONObject root = new JSONObject(get(HlsDownloadHelper.getSharedClient(),
                VIDPLUS_BASE + path + "?server=" + server, referer));
        List<StreamSource> found = new ArrayList<>();
        JSONArray sources = root.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject src = sources.getJSONObject(i);
            // A source without "file" throws, so that server's whole list is lost, unlike Vidzee,
            // which keeps earlier links.
            found.add(source("VidPlus " + server, src.optString("quality", "Auto"), src.getString("file"), referer));
        }
        return found;
    }

    /** Runs one Callable per server on a small pool and gathers the sources of those that answer. */
    private static List<StreamSource> askServers(String provider, IntFunction<Callable<List<StreamSource>>> server) {
        ExecutorService pool = Executors.newFixedThreadPool(SERVERS);
        List<Future<List<StreamSource>>> calls = new ArrayList<>();
        // server.apply(sr) builds the Callable for servers 1 to SERVERS, and all are submitted
        // before any wait.
        for (int sr = 1; sr <= SERVERS; sr++) calls.add(pool.submit(server.apply(sr)));
        List<StreamSource> out = new ArrayList<>();
        for (Future<List<StreamSource>> call : calls) {
            try {
                // A failed call's exception arrives wrapped by get, and a timeout is caught the
                // same way; the other server's sources still count.
                out.addAll(call.get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
            } catch (Exception e) {
                Log.w(TAG, provider + " server failed: " + e.getMessage());
            }
        }
        pool.shutdownNow();
        return out;
    }

    // ── P2P: the stream address read from the provider's embed page ─────────

    static List<StreamSource> extractP2P(int tmdbId, String type, int season, int episode) throws InterruptedException {
        // For example, /embed/tv/1399/2/5 for an episode and /embed/movie/1399 for a film.
        String page = P2P_BASE + "/embed/" + type + "/" + tmdbId + ("tv".equals(type) ? "/" + season + "/" + episode : "");
        StreamSource s = extractP2PFromHtml(page, P2P_BASE + "/", "P2P");
        return s != null ? Collections.singletonList(s) : Collections.emptyList();
    }

    static StreamSource extractP2PFromHtml(String pageUrl, String referer, String name) throws InterruptedException {
        String[] found = new String[1];
        CountDownLatch latch = new CountDownLatch(1);
        new Thread(new P2PPageTask(
                pageUrl, referer, P2P_FILE_PATTERN, HlsDownloadHelper.getSharedClient(), found, latch)).start();
        // found[0] is read once the latch opens or the timeout passes. A null means no match, a
        // failed request or no answer in time.
        latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return found[0] != null ? source(name, "Auto", found[0], referer) : null;
    }

    static void fetchP2PPage(String pageUrl, String referer, String pattern, OkHttpClient client,
                             String[] found, CountDownLatch latch) {
        try {
            Matcher m = Pattern.compile(pattern).matcher(get(client, pageUrl, referer));
            // Only the first match counts, resolved against the page address. A relative
            // "/hls/a.m3u8" becomes an absolute URL on the page's host, and an absolute match
            // stays as it is.
            if (m.find()) found[0] = URI.create(pageUrl).resolve(m.group(1)).toString();
        } catch (Exception e) {
            Log.w(TAG, "P2P page failed: " + e.getMessage());
        } finally {
            latch.countDown();
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static StreamSource source(String name, String quality, String url, String referer) {
        // Any address containing ".m3u8" is treated as HLS, everything else as MP4. Trimming drops
        // the trailing space left by a Vidzee link with no name.
        StreamSource s = new StreamSource(name.trim(), quality, url, url.contains(".m3u8") ? "hls" : "mp4");
        s.referer = referer;
        return s;
    }

    private static String get(OkHttpClient client, String url, String referer) throws Exception {
        Request req = new Request.Builder().url(url).header("Referer", referer).build();
        try (Response resp = client.newCall(req).execute()) {
            // Any non-2xx status throws with the code and address; try-with-resources closes the
            // response either way.
            if (!resp.isSuccessful()) throw new Exception("HTTP " + resp.code() + " for " + url);
            return resp.body().string();
        }
    }
}
