/*
 * Keeps a newest-first list of at most ten viewed search results, stored as one JSON array string
 * in private SharedPreferences. All methods are static and take a Context. Each call reads and
 * rewrites the whole array. addToHistory drops any entry with the same id, puts the new one first
 * and trims the list. getHistory maps entries to SearchEntry objects, filling in defaults.
 * removeFromHistory filters by id, and clearHistory stores an empty array.
 */
package com.priverio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.priverio.app.models.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists search history in SharedPreferences (JSON array, max 10).
 */
public class SearchHistoryManager {

    private static final String PREF_NAME = "priverio_search_history";
    private static final String KEY_HISTORY = "history";
    private static final int MAX_HISTORY = 10;

    /**
     * Plain mutable holder built by getHistory; the stored timestamp is not copied into it.
     */
    public static class SearchEntry {
        public int tmdbId;
        public String title;
        public String mediaType;
        public String posterPath;
        public String backdropPath;

        public SearchEntry(int tmdbId, String title, String mediaType, String posterPath, String backdropPath) {
            this.tmdbId = tmdbId;
            this.title = title;
            this.mediaType = mediaType;
            this.posterPath = posterPath;
            this.backdropPath = backdropPath;
        }
    }

    public static void addToHistory(Context context, MediaItem item) {
        // Items without a title are ignored, so every stored entry has one.
        if (item == null || item.title == null) return;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // If parsing or building fails, the catch overwrites the stored history with an empty
        // array, losing all earlier entries.
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_HISTORY, "[]"));

            // Remove duplicates (same tmdbId)
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Entries lacking tmdbId read as -1 and are kept unless the item's id is itself
                // -1.
                if (obj.optInt("tmdbId", -1) != item.id) {
                    filtered.put(obj);
                }
            }

            // Add new entry at the top
            JSONObject newEntry = new JSONObject();
            newEntry.put("tmdbId", item.id);
            newEntry.put("title", item.title);
            // Null fields become defaults, so each entry written here has string values for these
            // keys.
            newEntry.put("mediaType", item.mediaType != null ? item.mediaType : "movie");
            newEntry.put("posterPath", item.posterPath != null ? item.posterPath : "");
            newEntry.put("backdropPath", item.backdropPath != null ? item.backdropPath : "");
            newEntry.put("timestamp", System.currentTimeMillis());

            JSONArray result = new JSONArray();
            result.put(newEntry);
            // Leaves room for the new entry: with ten stored and one matching, nine remain and all
            // are kept; with ten stored and none matching, only the first nine are kept and the
            // oldest is dropped.
            for (int i = 0; i < Math.min(filtered.length(), MAX_HISTORY - 1); i++) {
                result.put(filtered.getJSONObject(i));
            }

            prefs.edit().putString(KEY_HISTORY, result.toString()).apply();
        } catch (Exception e) {
            // Reset on error
            prefs.edit().putString(KEY_HISTORY, "[]").apply();
        }
    }

    public static List<SearchEntry> getHistory(Context context) {
        List<SearchEntry> items = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Missing fields take defaults, and a missing id becomes 0.
                items.add(new SearchEntry(
                    obj.optInt("tmdbId", 0),
                    obj.optString("title", ""),
                    obj.optString("mediaType", "movie"),
                    obj.optString("posterPath", ""),
                    obj.optString("backdropPath", "")
                ));
            }
        } catch (Exception ignored) {}
        // On malformed data, the entries read before the error are returned.
        return items;
    }

    public static void clearHistory(Context context) {
        // Writes "[]" rather than removing the key, so later reads parse an empty array.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_HISTORY, "[]").apply();
    }

    public static void removeFromHistory(Context context, int tmdbId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_HISTORY, "[]"));
            JSONArray result = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Removes every entry with this id; if parsing fails, the stored history is left
                // unchanged.
                if (obj.optInt("tmdbId", -1) != tmdbId) {
                    result.put(obj);
                }
            }
            prefs.edit().putString(KEY_HISTORY, result.toString()).apply();
        } catch (Exception ignored) {}
    }
}
