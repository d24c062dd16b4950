package com.priverio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the four stream providers StreamExtractor asks (under /vidzee, /autoembed,
 * /vidplus and /p2p), and the host of the test media in stubs/media that their sources point at.
 * A title has sources when it is in stubs/data/catalogue.json (an episode only when its season
 * and episode exist); any other request answers 404. Media honour Range. Not the real services;
 * see README.
 */
public class ProviderStub extends StubServer {

    private final JSONObject catalogue;
    /** Providers (vidzee, autoembed, vidplus, p2p) that answer 500 to every request, as a broken one does. */
    public final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Every media path requested, in order, so a test can tell which segments were fetched. */
    public final java.util.List<String> mediaRequests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** A delay before each media answer, as a slow server's. */
    public volatile int slowMs;
    /** While true media answer 200 with the whole file, as a server without Range support. */
    public volatile boolean ignoreRange;

    public ProviderStub() throws Exception {
        catalogue = data("data/catalogue.json");
    }

    @Override
    protected void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (failing.contains(path.split("/")[1])) {
            send(ex, 500, "text/plain", "Internal error");
            return;
        }
        if (path.startsWith("/media/") && !path.contains("..")) {
            mediaRequests.add(path);
            if (slowMs > 0) Thread.sleep(slowMs);
            media(ex, path.substring(1), ignoreRange);
            return;
        }
        String media = url() + "/media/";
        if (path.equals("/vidzee/api/server")) {
            String[] id = q.getOrDefault("id", "").split("&");
            if (!exists(q.containsKey("ss") ? "tv" : "movie", id[0], q.get("ss"), q.get("ep"))) { notFound(ex); return; }
            boolean first = "1".equals(q.get("sr"));
            json(ex, 200, new JSONObject()
                    .put("url", new JSONArray().put(new JSONObject().put("name", first ? "HLS" : "MP4")
                            .put("quality", first ? "Auto" : "720p")
                            .put("link", media + (first ? "master.m3u8" : "plain.mp4"))))
                    .put("tracks", new JSONArray().put(new JSONObject().put("url", media + "sample.srt")
                            .put("lang", "eng").put("label", "English"))));
        } else if (path.equals("/autoembed/api/getVideoSource")) {
            String[] id = q.getOrDefault("id", "").split("/");
            boolean tv = "tv".equals(q.get("type"));
            if (!exists(q.get("type"), id[0], tv && id.length == 3 ? id[1] : null, tv && id.length == 3 ? id[2] : null)
                    || !"1".equals(q.get("server"))) { notFound(ex); return; }
            json(ex, 200, new JSONObject().put("videoSource", media + "aes/index.m3u8").put("quality", "Auto"));
        } else if (path.startsWith("/vidplus/api/source/")) {
            String[] p = path.substring("/vidplus/api/source/".length()).split("/");
            if (!exists(p[0], p[1], p.length == 4 ? p[2] : null, p.length == 4 ? p[3] : null)) { notFound(ex); return; }
            boolean first = "1".equals(q.get("server"));
            json(ex, 200, new JSONObject().put("sources", new JSONArray().put(new JSONObject()
                    .put("file", media + (first ? "fmp4/index.m3u8" : "plain.mp4")).put("quality", first ? "Auto" : "720p"))));
        } else if (path.startsWith("/p2p/embed/")) {
            String[] p = path.substring("/p2p/embed/".length()).split("/");
            if (!exists(p[0], p[1], p.length == 4 ? p[2] : null, p.length == 4 ? p[3] : null)) { notFound(ex); return; }
            send(ex, 200, "text/html", "<html><body><div id=\"player\"></div><script>\n"
                    + "var player = new Player({ id: \"player\", file: \"/media/master.m3u8\", autoplay: true });\n"
                    + "</script></body></html>");
        } else {
            notFound(ex);
        }
    }

    /** A film by id, or a series' episode when season and episode are given. */
    private boolean exists(String type, String id, String season, String episode) {
        JSONArray titles = catalogue.optJSONArray("tv".equals(type) ? "tv" : "movies");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.optJSONObject(i);
            if (!String.valueOf(t.optInt("id")).equals(id)) continue;
            if (!"tv".equals(type)) return season == null;
            if (season == null || episode == null) return false;
            JSONArray seasons = t.optJSONArray("seasons");
            int s = Integer.parseInt(season), e = Integer.parseInt(episode);
            return s >= 1 && s <= seasons.length() && e >= 1 && e <= seasons.optJSONObject(s - 1).optJSONArray("episodes").length();
        }
        return false;
    }

    /** A media file; with ignoreRange the whole file answers 200, as a server without Range support. */
    private void media(HttpExchange ex, String path, boolean ignoreRange) throws Exception {
        byte[] data;
        try {
            data = file(path);
        } catch (java.io.IOException e) {
            notFound(ex);
            return;
        }
        String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : path.endsWith(".ts") ? "video/mp2t"
                : path.endsWith(".srt") ? "application/x-subrip" : "video/mp4";
        String range = ignoreRange ? null : ex.getRequestHeaders().getFirst("Range");
        if (!ignoreRange) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]);
            int to = r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1]), data.length - 1);
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, type, java.util.Arrays.copyOfRange(data, from, to + 1));
            return;
        }
        send(ex, 200, type, data);
    }

    private static void notFound(HttpExchange ex) throws Exception {
        json(ex, 404, new JSONObject().put("error", "No source for this title"));
    }
}
