package com.priverio.app.api;

import android.util.Log;

import com.priverio.app.models.StreamSource;
import com.priverio.app.utils.DnsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SubtitleApi - Fetches subtitles for movies/TV shows via the OpenSubtitles-v3
 * Stremio addon and the OpenSubtitles REST search.
 * No API key is sent.
 *
 * Flow: IMDB ID → GET /subtitles/{type}/{imdbId}.json → parse subtitle URLs
 */
public class SubtitleApi {

    private static final String TAG = "SubtitleApi";

    // Stremio OpenSubtitles addon
    private static final String STREMIO_BASE = System.getProperty("priverio.subtitles.addon", "https://opensubtitles-v3.strem.io/subtitles");

    // OpenSubtitles REST search (no API key)
    private static final String OPENSUB_REST = System.getProperty("priverio.subtitles.rest", "https://rest.opensubtitles.org/search");

    // Stremio download endpoint that serves subtitle files by file name
    private static final String STREMIO_CDN = System.getProperty("priverio.subtitles.cdn", "https://subs5.strem.io/en/download/subencoding-stremio-utf8/src-api/file/");

    /**
     * One shared client reuses its connection pool for both sources. Redirects are followed
     * because download links may bounce between hosts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .dns(DnsHelper.getInstance())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Fetch subtitles for a given IMDB ID.
     *
     * @param imdbId  IMDB ID like "tt0111161"
     * @param type    "movie" or "tv"
     * @param season  Season number (for TV)
     * @param episode Episode number (for TV)
     * @return List of Subtitle objects with download URLs, deduplicated by URL
     */
    public static List<StreamSource.Subtitle> fetchSubtitles(String imdbId, String type,
                                                              int season, int episode) {
        // The list is never null; with no results or on failure it is empty.
        List<StreamSource.Subtitle> subtitles = new ArrayList<>();

        // Return early with no ID, because both URL builders depend on it.
        if (imdbId == null || imdbId.isEmpty()) return subtitles;

        // Track all seen URLs to deduplicate across Stremio + OpenSub
        java.util.Set<String> seenUrls = new java.util.HashSet<>();

        // 1. Stremio addon first
        try {
            List<StreamSource.Subtitle> stremioSubs = fetchStremio(imdbId, type, season, episode);
            for (StreamSource.Subtitle s : stremioSubs) {
                // Set.add returns false for a URL already seen, so the first source to list a URL
                // keeps its entry.
                if (seenUrls.add(s.url)) {
                    subtitles.add(s);
                }
            }
        } catch (Exception e) {
            // Each source fails on its own, so one failing still returns the other's results.
            Log.w(TAG, "Stremio subs failed: " + e.getMessage());
        }

        // 2. Supplement: OpenSubtitles REST API
        try {
            // Runs after Stremio, so on a duplicate URL the Stremio label wins.
            List<StreamSource.Subtitle> openSubs = fetchOpenSubRest(imdbId, type, season, episode);
            for (StreamSource.Subtitle s : openSubs) {
                if (seenUrls.add(s.url)) {
                    subtitles.add(s);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "OpenSub REST subs failed: " + e.getMessage());
        }

        Log.d(TAG, "Total subtitles for " + imdbId + ": " + subtitles.size() + " (Stremio + OpenSub REST, after dedup)");
        return subtitles;
    }

    /**
     * Fetch from Stremio OpenSubtitles addon.
     * Returns the download URLs listed by the addon.
     */
    private static List<StreamSource.Subtitle> fetchStremio(String imdbId, String type,
                                                             int season, int episode) {
        List<StreamSource.Subtitle> subtitles = new ArrayList<>();

        try {
            // Any type other than "tv" is treated as a movie.
            String stremioType = "tv".equals(type) ? "series" : "movie";
            String videoId = imdbId;

            // For TV series, append season:episode
            if ("tv".equals(type)) {
                // For example, "tt0111161" season 1 episode 2 becomes "tt0111161:1:2".
                videoId = imdbId + ":" + season + ":" + episode;
            }

            String url = STREMIO_BASE + "/" + stremioType + "/" + videoId + ".json";
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Stremio returned " + response.code());
                    return subtitles;
                }

                // A body that is not a JSON object throws here and is caught below, which yields
                // an empty list.
                String json = response.body().string();
                JSONObject root = new JSONObject(json);
                JSONArray subsArr = root.optJSONArray("subtitles");
                if (subsArr == null) return subtitles;

                // Track per-language count to limit results
                java.util.Map<String, Integer> langCount = new java.util.HashMap<>();

                for (int i = 0; i < subsArr.length(); i++) {
                    JSONObject sub = subsArr.optJSONObject(i);
                    if (sub == null) continue;

                    String subUrl = sub.optString("url", "");
                    // The language key drives the per-language cap below. Entries without one all
                    // share "eng".
                    String lang = sub.optString("lang", "eng");
                    String langName = sub.optString("SubFileName", lang);

                    // For example, a 70-character file name becomes 57 characters plus "...",
                    // which is 60 in all.
                    if (langName.length() > 60) {
                        langName = langName.substring(0, 57) + "...";
                    }

                    // Filter: must be a valid HTTP subtitle URL
                    if (subUrl.isEmpty() || !subUrl.startsWith("http")) continue;

                    // Skip .sub files unless the URL also names a text format
                    String urlLower = subUrl.toLowerCase();
                    // This is a plain substring test. A URL with ".sub" anywhere is kept only if
                    // it also contains ".srt", ".vtt" or ".ass".
                    if (urlLower.contains(".sub") && !urlLower.contains(".srt") && !urlLower.contains(".vtt") && !urlLower.contains(".ass")) {
                        continue;
                    }

                    // Limit per language (max 5 per language)
                    int count = langCount.getOrDefault(lang, 0);
                    if (count >= 5) continue;
                    langCount.put(lang, count + 1);

                    subtitles.add(new StreamSource.Subtitle(
                            subUrl,
                            lang,
                            "[Stremio] " + langName
                    ));
                }

                Log.d(TAG, "Stremio: " + subtitles.size() + " subs for " + imdbId);
            }

        } catch (Exception e) {
            Log.w(TAG, "Stremio fetch failed: " + e.getMessage());
        }

        return subtitles;
    }

    /**
     * Fetch from OpenSubtitles REST API.
     * Requests carry no credentials; the response is a JSON array.
     * Note: Only SRT/VTT/ASS/SSA formats are kept.
     */
    private static List<StreamSource.Subtitle> fetchOpenSubRest(String imdbId, String type,
                                                                int season, int episode) {
        List<StreamSource.Subtitle> subtitles = new ArrayList<>();

        try {
            // For example, "tt0111161" becomes "0111161". IDs without "tt" are used as given.
            String id = imdbId.startsWith("tt") ? imdbId.substring(2) : imdbId;
            String params = "imdbid-" + id;

            if ("tv".equals(type)) {
                // For example, season 2 episode 5 gives "imdbid-0111161/season-2/episode-5".
                params += "/season-" + season + "/episode-" + episode;
            }

            String url = OPENSUB_REST + "/" + params;
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "PriveRio v2.1")
                    .header("X-User-Agent", "PriveRio v2.1")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "OpenSub REST returned " + response.code());
                    return subtitles;
                }

                String json = response.body().string();
                // The response must be a top-level JSON array. An object or error page throws and
                // ends in an empty list.
                JSONArray arr = new JSONArray(json);

                java.util.Map<String, Integer> langCount = new java.util.HashMap<>();

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject sub = arr.optJSONObject(i);
                    if (sub == null) continue;

                    // Check format — only text subtitle formats are kept
                    String format = sub.optString("SubFormat", "srt").toLowerCase();
                    if (!"srt".equals(format) && !"vtt".equals(format)
                            && !"ass".equals(format) && !"ssa".equals(format)) {
                        continue;
                    }

                    // ISO639 is used first, then SubLanguageID, then "eng".
                    String lang = sub.optString("ISO639", sub.optString("SubLanguageID", "eng"));
                    String langName = sub.optString("SubFileName", lang);

                    // For example, a 60-character name becomes 52 characters plus "...", which is
                    // 55 in all.
                    if (langName.length() > 55) {
                        langName = langName.substring(0, 52) + "...";
                    }

                    // Get download link and strip .gz → direct CDN URL
                    String downloadUrl = sub.optString("SubDownloadLink", "");
                    String directUrl = "";
                    if (!downloadUrl.isEmpty()) {
                        // Strip .gz suffix and append the last path segment to the CDN base
                        if (downloadUrl.endsWith(".gz")) {
                            // For example, ".../file/123.gz" becomes ".../file/123", and the last
                            // segment "123" is appended to the CDN base.
                            downloadUrl = downloadUrl.substring(0, downloadUrl.length() - 3);
                        }
                        // Extract the portion after the last "/"
                        int slashIdx = downloadUrl.lastIndexOf('/');
                        if (slashIdx >= 0) {
                            String hash = downloadUrl.substring(slashIdx + 1);
                            directUrl = STREMIO_CDN + hash;
                        }
                    }

                    // Entries without a download link are dropped, because no direct URL can be
                    // built for them.
                    if (directUrl.isEmpty()) continue;

                    // Limit per language (max 3 from REST)
                    int count = langCount.getOrDefault(lang, 0);
                    // This source is capped at three per language, against five for Stremio. The
                    // counts are kept separately, so one language can reach eight before
                    // deduplication.
                    if (count >= 3) continue;
                    langCount.put(lang, count + 1);

                    subtitles.add(new StreamSource.Subtitle(
                            directUrl,
                            lang,
                            "[OpenSub] " + langName
                    ));
                }

                Log.d(TAG, "OpenSub REST: " + subtitles.size() + " subs for " + imdbId);
            }

        } catch (Exception e) {
            Log.w(TAG, "OpenSub REST failed: " + e.getMessage());
        }

        return subtitles;
    }

}
