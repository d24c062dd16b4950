package com.priverio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the two subtitle sources SubtitleApi reads and the host of their files: the
 * addon's list at /subtitles/{movie|series}/{imdbId[:s:e]}.json, the REST search's array at
 * /search/imdbid-{id}[/season-s/episode-e], and the files at /file/{id}, all from the table in
 * stubs/data/subtitles.json. Not the real services; see README.
 */
public class SubtitleStub extends StubServer {

    private final JSONObject data;

    public SubtitleStub() throws Exception {
        data = data("data/subtitles.json");
    }

    @Override
    protected void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        JSONObject titles = data.getJSONObject("titles");
        if (path.startsWith("/subtitles/") && path.endsWith(".json")) {
            String videoId = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            JSONArray out = new JSONArray();
            for (JSONObject e : entries(titles.optJSONArray(videoId), "addon")) {
                out.put(new JSONObject().put("id", e.getString("id")).put("lang", e.getString("lang"))
                        .put("SubFileName", e.getString("id") + "." + e.getString("lang") + (e.optBoolean("sub") ? ".sub" : ".srt"))
                        .put("url", url() + "/file/" + e.getString("id") + (e.optBoolean("sub") ? ".sub" : "")));
            }
            json(ex, 200, new JSONObject().put("subtitles", out));
        } else if (path.startsWith("/search/imdbid-")) {
            String[] p = path.substring("/search/imdbid-".length()).split("/");
            String key = "tt" + p[0] + (p.length == 3 ? ":" + p[1].replace("season-", "") + ":" + p[2].replace("episode-", "") : "");
            JSONArray out = new JSONArray();
            for (JSONObject e : entries(titles.optJSONArray(key), "rest")) {
                out.put(new JSONObject().put("ISO639", e.getString("iso")).put("SubLanguageID", e.getString("lang"))
                        .put("SubFormat", data.getJSONObject("files").getString(e.getString("file")).startsWith("WEBVTT") ? "vtt" : "srt")
                        .put("SubFileName", e.getString("id") + "." + e.getString("iso") + ".srt")
                        .put("SubDownloadLink", url() + "/download/" + e.getString("id") + ".gz"));
            }
            json(ex, 200, out);
        } else if (path.startsWith("/file/")) {
            String id = path.substring(6);
            for (String key : keys(titles)) {
                for (JSONObject e : entries(titles.getJSONArray(key), null)) {
                    if (e.getString("id").equals(id)) {
                        send(ex, 200, "text/plain; charset=utf-8", data.getJSONObject("files").getString(e.getString("file")));
                        return;
                    }
                }
            }
            send(ex, 404, "text/plain", "No such file");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** The table's entries listed by one source ("addon" or "rest"), or all when from is null. */
    private static java.util.List<JSONObject> entries(JSONArray arr, String from) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.getJSONObject(i);
            if (from == null || e.getString("from").equals(from) || e.getString("from").equals("both")) out.add(e);
        }
        return out;
    }

    private static java.util.List<String> keys(JSONObject o) {
        java.util.List<String> out = new java.util.ArrayList<>();
        o.keys().forEachRemaining(out::add);
        return out;
    }
}
