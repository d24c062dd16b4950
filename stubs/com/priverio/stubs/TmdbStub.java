/*
 * Serves TMDB-shaped JSON built in memory from a local catalogue file, filtering, sorting and
 * paging it itself, and serves a plain one-colour PNG for each image path that catalogue names.
 */
package com.priverio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the TMDB v3 API (what TmdbApi and PersonActivity call), answering under /3 from
 * the catalogue in stubs/data/catalogue.json: category lists, discover, multi search, details
 * with append_to_response, similar, seasons, videos, external ids and people. It also stands in
 * for the image host under /t/p: a plain picture in one colour for each poster, backdrop and
 * profile file that the catalogue names. Not the real services; see README.
 */
public class TmdbStub extends StubServer {

    private static final int PAGE_SIZE = 20;
    private final List<JSONObject> movies = new ArrayList<>(), shows = new ArrayList<>(), people = new ArrayList<>();
    /** Each image file the catalogue names, and whether it is a backdrop (wide) or not (tall). */
    private final Map<String, Boolean> images = new HashMap<>();
    /** A delay before each catalogue answer, as a slow server's. */
    public volatile int slowMs;

    public TmdbStub() throws Exception {
        JSONObject data = data("data/catalogue.json");
        collectImages(data);
        for (String[] kind : new String[][]{{"movies", "movie"}, {"tv", "tv"}, {"people", "person"}}) {
            JSONArray arr = data.optJSONArray(kind[0]);
            List<JSONObject> into = kind[1].equals("movie") ? movies : kind[1].equals("tv") ? shows : people;
            for (int i = 0; i < arr.length(); i++) into.add(arr.optJSONObject(i).put("media_type", kind[1]));
        }
    }

    @Override
    protected void serve(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/t/p/")) {
            image(ex, path.split("/"));
            return;
        }
        // Any non-empty api_key passes here, and a key sent only as a bearer header is refused,
        // whereas the real API checks the key itself and also accepts bearer tokens.
        if (!path.startsWith("/3/") || q.getOrDefault("api_key", "").isEmpty()) {
            json(ex, 401, new JSONObject().put("status_code", 7).put("status_message", "Invalid API key"));
            return;
        }
        if (slowMs > 0) Thread.sleep(slowMs);
        String[] p = path.substring(3).split("/");
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        String today = LocalDate.now().toString();
        Object answer = null;
        if (p.length == 3 && p[0].equals("trending")) answer = list(all(p[1]), null, "popularity.desc", page);
        else if (p.length == 2 && p[0].equals("discover")) answer = discover(p[1], q, page);
        else if (p.length == 2 && p[0].equals("search") && p[1].equals("multi")) answer = search(q.getOrDefault("query", ""), page);
        else if (p.length == 2 && p[0].equals("person")) answer = person(Integer.parseInt(p[1]), q);
        else if (p.length >= 2 && (p[0].equals("movie") || p[0].equals("tv"))) {
            List<JSONObject> all = all(p[0]);
            String date = p[0].equals("tv") ? "first_air_date" : "release_date";
            switch (p[1]) {
                case "popular": answer = list(all, null, "popularity.desc", page); break;
                case "top_rated": answer = list(all, t -> t.optDouble("vote_average") > 0, "vote_average.desc", page); break;
                case "now_playing": answer = list(all, t -> t.optString(date).compareTo(today) <= 0, "primary_release_date.desc", page); break;
                case "upcoming": answer = list(all, t -> t.optString(date).compareTo(today) > 0, "primary_release_date.asc", page); break;
                case "airing_today":
                // Both lists here give the titles marked in_production without looking at dates,
                // whereas the real API chooses shows by when their episodes air.
                case "on_the_air": answer = list(all, t -> t.optBoolean("in_production"), "popularity.desc", page); break;
                default: answer = title(p, q, page);
            }
        }
        if (answer == null) json(ex, 404, new JSONObject().put("status_code", 34).put("status_message", "The resource you requested could not be found."));
        else json(ex, 200, answer);
    }

    private List<JSONObject> all(String type) {
        return type.equals("tv") ? shows : movies;
    }

    private JSONObject discover(String type, Map<String, String> q, int page) throws Exception {
        Predicate<JSONObject> keep = t -> true;
        if (q.containsKey("with_genres")) {
            for (String g : q.get("with_genres").split(",")) keep = keep.and(t -> ids(t.optJSONArray("genre_ids")).contains(Integer.parseInt(g)));
        }
        if (q.containsKey("with_origin_country")) {
            String c = q.get("with_origin_country");
            keep = keep.and(t -> t.optJSONArray("origin_country").toString().contains("\"" + c + "\""));
        }
        String year = q.containsKey("primary_release_year") ? q.get("primary_release_year") : q.get("first_air_date_year");
        String date = type.equals("tv") ? "first_air_date" : "release_date";
        if (year != null) keep = keep.and(t -> t.optString(date).startsWith(year));
        return list(all(type), keep, q.getOrDefault("sort_by", "popularity.desc"), page);
    }

    private JSONObject search(String query, int page) throws Exception {
        String needle = query.toLowerCase();
        List<JSONObject> hits = new ArrayList<>();
        for (List<JSONObject> kind : Arrays.asList(movies, shows, people)) {
            for (JSONObject t : kind) if (name(t).toLowerCase().contains(needle)) hits.add(t);
        }
        // Multi search here ranks hits purely by popularity, whereas the real API orders them by
        // its own relevance.
        hits.sort(Comparator.comparingDouble((JSONObject t) -> t.optDouble("popularity", 0)).reversed());
        return page(hits, page);
    }

    /** /movie/{id}, /tv/{id} and their sub-resources. */
    private Object title(String[] p, Map<String, String> q, int page) throws Exception {
        JSONObject t = find(all(p[0]), Integer.parseInt(p[1]));
        if (t == null) return null;
        if (p.length == 2) {
            JSONObject d = summary(t);
            if (p[0].equals("tv")) {
                d.put("number_of_seasons", t.optJSONArray("seasons").length());
                int eps = 0;
                for (int i = 0; i < t.optJSONArray("seasons").length(); i++) eps += t.optJSONArray("seasons").optJSONObject(i).optJSONArray("episodes").length();
                d.put("number_of_episodes", eps);
            }
            JSONArray genres = new JSONArray();
            for (int g : ids(t.optJSONArray("genre_ids"))) genres.put(new JSONObject().put("id", g));
            d.remove("genre_ids");
            d.put("genres", genres);
            for (String extra : q.getOrDefault("append_to_response", "").split(",")) {
                if (extra.equals("credits")) d.put("credits", new JSONObject().put("cast", t.optJSONArray("cast")));
                if (extra.equals("external_ids")) d.put("external_ids", externalIds(t));
            }
            return d;
        }
        switch (p[2]) {
            case "similar":
                List<Integer> genres = ids(t.optJSONArray("genre_ids"));
                return list(all(p[0]), o -> o != t && ids(o.optJSONArray("genre_ids")).stream().anyMatch(genres::contains), "popularity.desc", page);
            case "videos":
                return new JSONObject().put("id", t.optInt("id")).put("results", t.optJSONArray("videos") != null ? t.optJSONArray("videos") : new JSONArray());
            case "external_ids":
                return externalIds(t);
            case "season":
                if (p.length < 4) return null;
                JSONArray seasons = t.optJSONArray("seasons");
                int n = Integer.parseInt(p[3]);
                return n >= 1 && n <= seasons.length() ? seasons.optJSONObject(n - 1) : null;
            default:
                return null;
        }
    }

    private JSONObject person(int id, Map<String, String> q) throws Exception {
        JSONObject person = find(people, id);
        if (person == null) return null;
        JSONObject d = new JSONObject(person.toString());
        d.remove("media_type");
        if (q.getOrDefault("append_to_response", "").contains("combined_credits")) {
            JSONArray cast = new JSONArray();
            for (List<JSONObject> kind : Arrays.asList(movies, shows)) {
                for (JSONObject t : kind) {
                    JSONArray c = t.optJSONArray("cast");
                    for (int i = 0; i < c.length(); i++) {
                        if (c.optJSONObject(i).optInt("id") == id) cast.put(summary(t).put("character", c.optJSONObject(i).optString("character")));
                    }
                }
            }
            d.put("combined_credits", new JSONObject().put("cast", cast));
        }
        return d;
    }

    /** /t/p/{size}/{file}: the file's own colour, as wide as the size asks; 404 for a file the catalogue lacks. */
    private void image(HttpExchange ex, String[] p) throws Exception {
        Boolean backdrop = p.length == 5 ? images.get("/" + p[4]) : null;
        // Only wN sizes are served here, so a size such as original gets 404, which the real image
        // host serves, and the picture is a solid colour instead of the real artwork.
        if (backdrop == null || !p[3].matches("w\\d+")) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        int w = Integer.parseInt(p[3].substring(1)), h = backdrop ? w * 9 / 16 : w * 3 / 2;
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((p[4].hashCode() & 0xffff) / 65536f, 0.6f, 0.75f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) picture.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private void collectImages(Object json) {
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) collectImages(((JSONArray) json).opt(i));
        } else if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.matches("(poster|backdrop|profile)_path") && !o.isNull(key)) images.put(o.optString(key), key.startsWith("backdrop"));
                else collectImages(o.opt(key));
            }
        }
    }

    private JSONObject list(List<JSONObject> from, Predicate<JSONObject> keep, String sortBy, int page) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : from) if (keep == null || keep.test(t)) out.add(t);
        String[] sort = sortBy.split("\\.");
        String field = sort[0].equals("primary_release_date") || sort[0].equals("first_air_date") ? "date" : sort[0];
        Comparator<JSONObject> cmp = field.equals("date")
                ? Comparator.comparing(t -> t.optString("release_date", t.optString("first_air_date")))
                : Comparator.comparingDouble(t -> t.optDouble(field, 0));
        out.sort(sort.length > 1 && sort[1].equals("asc") ? cmp : cmp.reversed());
        return page(out, page);
    }

    private JSONObject page(List<JSONObject> all, int page) throws Exception {
        JSONArray results = new JSONArray();
        // A page below 1 makes the loop start negative, so it gives empty results with status 200,
        // whereas the real API rejects such a page with an error.
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(all.size(), page * PAGE_SIZE); i++) results.put(summary(all.get(i)));
        return new JSONObject().put("page", page).put("results", results)
                .put("total_results", all.size()).put("total_pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** A title or person as list results show it: no cast, seasons, videos or ids. */
    private static JSONObject summary(JSONObject t) throws Exception {
        JSONObject s = new JSONObject(t.toString());
        for (String k : new String[]{"cast", "seasons", "videos", "imdb_id", "in_production", "biography"}) s.remove(k);
        return s;
    }

    private static JSONObject externalIds(JSONObject t) throws Exception {
        return new JSONObject().put("id", t.optInt("id")).put("imdb_id", t.optString("imdb_id"));
    }

    private static JSONObject find(List<JSONObject> in, int id) {
        for (JSONObject t : in) if (t.optInt("id") == id) return t;
        return null;
    }

    private static String name(JSONObject t) {
        return t.optString("title", t.optString("name", ""));
    }

    private static List<Integer> ids(JSONArray arr) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(arr.optInt(i));
        return out;
    }
}
