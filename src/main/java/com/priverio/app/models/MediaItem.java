/*
 * Turns TMDB movie and TV JSON into a display model, accepting either the movie or the TV key for
 * title and date. fromJson reads one object, list or detail shaped, and fromJsonArray builds lists
 * with it while dropping entries without a poster. The URL getters join TmdbApi.IMAGE_BASE, a size
 * segment and the stored path.
 */
package com.priverio.app.models;

import com.priverio.app.api.TmdbApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaItem implements Serializable {
    public int id;
    public String title;
    public String overview;
    public String posterPath;
    public String backdropPath;
    public String releaseDate;
    public double rating;
    public String mediaType;
    public List<Integer> genreIds;
    public int numberOfSeasons;
    public int numberOfEpisodes;
    /** The credits' cast of a detail response (TmdbApi.fetchDetail); null for list results. */
    public transient JSONArray cast;

    public String getPosterUrl() {
        if (posterPath != null && !posterPath.isEmpty()) {
            // A path like "/abc.jpg" becomes IMAGE_BASE + "/w342/abc.jpg"; backdrops use "/w780";
            // a null or empty path returns null.
            return TmdbApi.IMAGE_BASE + "/w342" + posterPath;
        }
        return null;
    }

    public String getBackdropUrl() {
        if (backdropPath != null && !backdropPath.isEmpty()) {
            return TmdbApi.IMAGE_BASE + "/w780" + backdropPath;
        }
        return null;
    }

    public String getYear() {
        // Takes the first four characters of a date such as "2019-05-01", giving "2019"; shorter
        // or null dates give an empty string.
        if (releaseDate != null && releaseDate.length() >= 4) {
            return releaseDate.substring(0, 4);
        }
        return "";
    }

    public String getRatingStr() {
        return String.format("★ %.1f", rating);
    }

    public static MediaItem fromJson(JSONObject obj, String defaultType) {
        MediaItem item = new MediaItem();
        item.id = obj.optInt("id");
        // TV results carry "name" instead of "title", and "first_air_date" instead of
        // "release_date" below.
        item.title = obj.optString("title", obj.optString("name", ""));
        item.overview = obj.optString("overview", "");
        item.posterPath = obj.optString("poster_path", null);
        // A JSON null can come back from optString as the text "null", which is treated here as no
        // image.
        if ("null".equals(item.posterPath)) item.posterPath = null;
        item.backdropPath = obj.optString("backdrop_path", null);
        if ("null".equals(item.backdropPath)) item.backdropPath = null;
        item.releaseDate = obj.optString("release_date", obj.optString("first_air_date", ""));
        item.rating = obj.optDouble("vote_average", 0);
        // media_type appears in mixed results; otherwise the caller's defaultType is used.
        item.mediaType = obj.optString("media_type", defaultType);
        item.numberOfSeasons = obj.optInt("number_of_seasons", 0);
        item.numberOfEpisodes = obj.optInt("number_of_episodes", 0);
        
        // List results give "genre_ids" as numbers and detail results give "genres" as objects;
        // ids from whichever is present are appended to one list.
        item.genreIds = new ArrayList<>();
        JSONArray genres = obj.optJSONArray("genre_ids");
        if (genres != null) {
            for (int i = 0; i < genres.length(); i++) {
                item.genreIds.add(genres.optInt(i));
            }
        }
        JSONArray genresArr = obj.optJSONArray("genres");
        if (genresArr != null) {
            for (int i = 0; i < genresArr.length(); i++) {
                JSONObject g = genresArr.optJSONObject(i);
                item.genreIds.add(g.optInt("id"));
            }
        }
        return item;
    }

    public static List<MediaItem> fromJsonArray(JSONArray arr, String defaultType) {
        List<MediaItem> items = new ArrayList<>();
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                MediaItem item = fromJson(obj, defaultType);
                // Entries without a poster are dropped, so the result can be shorter than the
                // array; a null array or non-object entries add nothing.
                if (item.posterPath != null) items.add(item);
            }
        }
        return items;
    }
}
