package com.priverio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchHistoryManager {

    private static final String PREF_NAME = "watch_history";
    private static final String KEY_HISTORY = "history_items";
    /**
     * Only the 30 most recent entries are kept, counting each episode as its own entry, so a long
     * series can push other titles out of history.
     */
    private static final int MAX_ITEMS = 30;

    private final SharedPreferences prefs;

    public WatchHistoryManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Save or update progress for a movie/episode.
     */
    public void saveProgress(int tmdbId, String mediaType, String title,
                             String posterPath, String backdropPath,
                             int season, int episode,
                             long positionMs, long durationMs) {
        // The list is loaded, edited and written back in full on every save, so two saves racing
        // on different threads can lose one of the updates.
        List<JSONObject> history = loadAll();
        // The type stored below is also the one an earlier entry must have to be replaced.
        String type = mediaType != null ? mediaType : "movie";

        // Remove old entry for same tmdbId + episode
        if ("tv".equals(mediaType) && season > 0 && episode > 0) {
            // TV episodes replace only the entry for the same season and episode, so each watched
            // episode keeps its own progress. Any other item replaces every entry with that
            // tmdbId and media type.
            history.removeIf(obj ->
                obj.optInt("tmdbId") == tmdbId &&
                obj.optInt("season", 0) == season &&
                obj.optInt("episode", 0) == episode
            );
        } else {
            // Otherwise — remove by tmdbId and media type, as a film and a series can share an id
            history.removeIf(obj -> obj.optInt("tmdbId") == tmdbId && type.equals(obj.optString("mediaType", "movie")));
        }

        // Build new entry
        try {
            JSONObject entry = new JSONObject();
            entry.put("tmdbId", tmdbId);
            // Null text fields are stored as defaults so reads never need to handle JSON nulls.
            entry.put("mediaType", type);
            entry.put("title", title != null ? title : "");
            entry.put("posterPath", posterPath != null ? posterPath : "");
            entry.put("backdropPath", backdropPath != null ? backdropPath : "");
            entry.put("season", season);
            entry.put("episode", episode);
            entry.put("positionMs", positionMs);
            entry.put("durationMs", durationMs);
            entry.put("timestamp", System.currentTimeMillis());

            // Add to front of list
            history.add(0, entry);

            // Trim to max
            while (history.size() > MAX_ITEMS) {
                history.remove(history.size() - 1);
            }

            // Save
            JSONArray arr = new JSONArray();
            for (JSONObject obj : history) arr.put(obj);
            prefs.edit().putString(KEY_HISTORY, arr.toString()).apply();

        } catch (Exception ignored) {}
    }

    /**
     * Get all history items, most recent first.
     */
    public List<HistoryItem> getHistory() {
        List<JSONObject> raw = loadAll();
        List<HistoryItem> items = new ArrayList<>();
        Set<Integer> seenTmdbIds = new HashSet<>();

        for (JSONObject obj : raw) {
            int tmdbId = obj.optInt("tmdbId");
            // Show at most 1 entry per media (the most recent)
            if (seenTmdbIds.contains(tmdbId)) continue;
            seenTmdbIds.add(tmdbId);

            HistoryItem item = new HistoryItem();
            item.tmdbId = tmdbId;
            item.mediaType = obj.optString("mediaType", "movie");
            item.title = obj.optString("title", "");
            item.posterPath = obj.optString("posterPath", "");
            item.backdropPath = obj.optString("backdropPath", "");
            item.season = obj.optInt("season", 0);
            item.episode = obj.optInt("episode", 0);
            item.positionMs = obj.optLong("positionMs", 0);
            item.durationMs = obj.optLong("durationMs", 0);
            item.timestamp = obj.optLong("timestamp", 0);
            items.add(item);
        }
        return items;
    }

    /**
     * Get progress percentage for a title from its most recent entry with a known duration.
     */
    public int getProgressForTmdb(int tmdbId) {
        List<JSONObject> history = loadAll();
        for (JSONObject obj : history) {
            if (obj.optInt("tmdbId") == tmdbId) {
                long dur = obj.optLong("durationMs", 0);
                long pos = obj.optLong("positionMs", 0);
                // Entries with no duration are skipped, so an older entry with a known duration
                // can supply the result. The percentage is truncated: 5,400,000 of 7,200,000 ms
                // gives 75.
                if (dur > 0) return (int) (pos * 100 / dur);
            }
        }
        return 0;
    }

    /**
     * Get progress map: tmdbId → percentage (most recent entry only).
     */
    public Map<Integer, Integer> getProgressMap() {
        List<JSONObject> history = loadAll();
        Map<Integer, Integer> map = new HashMap<>();
        for (JSONObject obj : history) {
            int tmdbId = obj.optInt("tmdbId");
            // Only keep the most recent for each tmdbId (items are sorted newest first)
            if (!map.containsKey(tmdbId)) {
                long dur = obj.optLong("durationMs", 0);
                long pos = obj.optLong("positionMs", 0);
                if (dur > 0) {
                    map.put(tmdbId, (int) (pos * 100 / dur));
                }
            }
        }
        return map;
    }

    /**
     * Get progress percentage for a specific episode of a TV series.
     */
    public int getEpisodeProgress(int tmdbId, int season, int episode) {
        List<JSONObject> history = loadAll();
        for (JSONObject obj : history) {
            if (obj.optInt("tmdbId") == tmdbId
                    && obj.optInt("season", 0) == season
                    && obj.optInt("episode", 0) == episode) {
                long dur = obj.optLong("durationMs", 0);
                long pos = obj.optLong("positionMs", 0);
                if (dur > 0) return (int) (pos * 100 / dur);
            }
        }
        return 0;
    }

    /**
     * Get episode progress map: "season:episode" → percentage.
     * Only keeps most recent entry per unique season+episode.
     */
    public Map<String, Integer> getEpisodeProgressMap(int tmdbId) {
        List<JSONObject> history = loadAll();
        Map<String, Integer> map = new HashMap<>();
        for (JSONObject obj : history) {
            if (obj.optInt("tmdbId") != tmdbId) continue;
            // The key is "season:episode", for example "2:5". Movies stored with 0 and 0 fall
            // under "0:0".
            String key = obj.optInt("season", 0) + ":" + obj.optInt("episode", 0);
            if (!map.containsKey(key)) {
                long dur = obj.optLong("durationMs", 0);
                long pos = obj.optLong("positionMs", 0);
                if (dur > 0) {
                    map.put(key, (int) (pos * 100 / dur));
                }
            }
        }
        return map;
    }

    /**
     * Clear all history.
     */
    public void clearAll() {
        prefs.edit().remove(KEY_HISTORY).apply();
    }

    /**
     * Get resume position for a specific item.
     */
    public long getResumePosition(int tmdbId, int season, int episode) {
        List<JSONObject> history = loadAll();
        for (JSONObject obj : history) {
            if (obj.optInt("tmdbId") == tmdbId
                    && obj.optInt("season", 0) == season
                    && obj.optInt("episode", 0) == episode) {
                // The newest matching entry is returned even when its duration is unknown; 0 means
                // there is nothing to resume.
                return obj.optLong("positionMs", 0);
            }
        }
        return 0;
    }

    /**
     * Remove a specific item from watch history.
     */
    public void remove(int tmdbId, int season, int episode) {
        List<JSONObject> history = loadAll();
        history.removeIf(obj ->
            obj.optInt("tmdbId") == tmdbId
            && obj.optInt("season", 0) == season
            && obj.optInt("episode", 0) == episode
        );
        JSONArray arr = new JSONArray();
        for (JSONObject obj : history) arr.put(obj);
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply();
    }

    private List<JSONObject> loadAll() {
        List<JSONObject> items = new ArrayList<>();
        // Missing history reads as an empty array.
        String json = prefs.getString(KEY_HISTORY, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                items.add(arr.getJSONObject(i));
            }
        } catch (Exception ignored) {}
        return items;
    }

    // --- Data class ---
    public static class HistoryItem {
        public int tmdbId;
        public String mediaType;
        public String title;
        public String posterPath;
        public String backdropPath;
        public int season;
        public int episode;
        public long positionMs;
        public long durationMs;
        public long timestamp;

        public int getProgressPercent() {
            if (durationMs <= 0) return 0;
            return (int) (positionMs * 100 / durationMs);
        }

        public String getTimeRemaining() {
            if (durationMs <= 0) return "";
            // A position past the duration gives a negative remainder and reports "Finished".
            long remaining = durationMs - positionMs;
            if (remaining <= 0) return "Finished";
            long minutes = remaining / 60000;
            if (minutes < 1) return "< 1 min left";
            // Exactly 60 minutes still reads "60 min left"; only 61 and above switch to hours, so
            // 125 minutes reads "2h 5m left".
            if (minutes > 60) {
                long h = minutes / 60;
                long m = minutes % 60;
                return h + "h " + m + "m left";
            }
            return minutes + " min left";
        }

        public String getDisplayTitle() {
            if (season > 0 && episode > 0) {
                return title + " S" + season + "E" + episode;
            }
            return title;
        }
    }
}
