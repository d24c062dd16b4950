/*
 * Saves favorite media items in private SharedPreferences as two records: a JSON object per item
 * under "fav_<id>", and a JSON array of ids under "favorites" that keeps the newest first. toggle
 * adds or removes both records. getAll walks the id array and rebuilds items from each stored
 * object. isFavorite checks only the per-item key.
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
 * Manages user favorites using SharedPreferences.
 * Stores MediaItem objects as JSON in SharedPreferences.
 */
public class FavoritesManager {

    private static final String PREFS = "priverio_favorites";
    private static final String KEY = "favorites";

    private final SharedPreferences prefs;

    public FavoritesManager(Context context) {
        // The application context is used so the manager does not hold on to an Activity.
        this.prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isFavorite(int tmdbId) {
        return prefs.getString("fav_" + tmdbId, null) != null;
    }

    /**
     * Each branch writes through separate apply calls, so the item key and the id array are saved
     * independently.
     */
    public void toggle(MediaItem item) {
        if (isFavorite(item.id)) {
            // Remove
            prefs.edit().remove("fav_" + item.id).apply();
            // Remove from list
            List<Integer> ids = getFavIds();
            // Integer.valueOf selects List.remove(Object); a bare int would remove by index
            // instead.
            ids.remove(Integer.valueOf(item.id));
            saveFavIds(ids);
        } else {
            // Add
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", item.id);
                obj.put("title", item.title);
                obj.put("poster_path", item.posterPath);
                obj.put("backdrop_path", item.backdropPath);
                obj.put("release_date", item.releaseDate);
                obj.put("vote_average", item.rating);
                obj.put("media_type", item.mediaType);
                obj.put("overview", item.overview);
                // Only written once every field has been added; if building the JSON throws,
                // neither record changes.
                prefs.edit().putString("fav_" + item.id, obj.toString()).apply();
                // Add to list
                List<Integer> ids = getFavIds();
                // Inserting at index 0 puts new favorites first; the contains check keeps an id
                // from appearing twice.
                if (!ids.contains(item.id)) ids.add(0, item.id);
                saveFavIds(ids);
            } catch (Exception ignored) {}
        }
    }

    public List<MediaItem> getAll() {
        List<MediaItem> items = new ArrayList<>();
        for (int id : getFavIds()) {
            // Ids whose item record is missing are skipped, so the two records can differ without
            // breaking the list.
            String json = prefs.getString("fav_" + id, null);
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    items.add(MediaItem.fromJson(obj, "movie"));
                } catch (Exception ignored) {}
            }
        }
        return items;
    }

    private List<Integer> getFavIds() {
        List<Integer> ids = new ArrayList<>();
        try {
            // A missing key reads as an empty array; on corrupt data the ids parsed before the
            // error are returned.
            JSONArray arr = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) ids.add(arr.getInt(i));
        } catch (Exception ignored) {}
        return ids;
    }

    private void saveFavIds(List<Integer> ids) {
        JSONArray arr = new JSONArray();
        for (int id : ids) arr.put(id);
        prefs.edit().putString(KEY, arr.toString()).apply();
    }
}
