/*
 * Wraps the TMDB REST API: builds endpoint paths, fetches JSON over one shared OkHttp client and
 * turns the replies into MediaItem lists or raw JSON objects. Every request method funnels through
 * fetchJson, which adds the base URL and api_key parameter, then either hands the "results" array
 * to fetchCategory or reads particular fields itself. Static tables of genres, countries and
 * labelled category endpoints supply ready-made endpoint strings and type tags that callers pass
 * back into fetchCategory. Nothing is cached between calls; each call blocks on network I/O and
 * throws on any non-2xx reply.
 */
package com.priverio.app.api;

import com.priverio.app.models.MediaItem;
import com.priverio.app.utils.DnsHelper;
import com.priverio.app.utils.SslCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TmdbApi {

    /**
     * Sent as the api_key query parameter on every request built by fetchJson.
     */
    private static final String KEY = "YOUR_TMDB_API_KEY";
    /**
     * Both hosts can be redirected with system properties, which must be set before this class is
     * first loaded because the values are read once into static finals.
     */
    private static final String BASE = System.getProperty("priverio.tmdb.base", "https://api.themoviedb.org/3");
    /** The image host's base, followed by a size segment such as "/w342" and the file path. */
    public static final String IMAGE_BASE = System.getProperty("priverio.tmdb.images", "https://image.tmdb.org/t/p");
    /**
     * One client shared by all calls, so connections and the thread pool are reused across
     * requests.
     */
    private static final OkHttpClient client = createClient();

    /**
     * Allowing both MODERN_TLS and CLEARTEXT lets BASE point at either an https or an http host,
     * since OkHttp refuses schemes whose connection spec is not listed.
     */
    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .dns(DnsHelper.getInstance())
                .connectionSpecs(Arrays.asList(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.CLEARTEXT));
        // Runs after the timeouts, DNS and connection specs are set, so SslCompat adjusts the
        // fully configured builder just before build.
        SslCompat.apply(builder);
        return builder.build();
    }

    // ── Genre definitions ────────────────────────────────────────────────────
    // Pairs of [TMDB genre ID, 0]
    public static final int[][] MOVIE_GENRES = {
        {28,0},{12,0},{16,0},{35,0},{80,0},{99,0},{18,0},{10751,0},{14,0},
        {36,0},{27,0},{10402,0},{9648,0},{10749,0},{878,0},{53,0},{10752,0},{37,0}
    };
    /**
     * Parallel to MOVIE_GENRES by index: MOVIE_GENRES[i][0] is the ID for MOVIE_GENRE_NAMES[i],
     * e.g. index 14 pairs 878 with "Sci-Fi"; both arrays hold 18 entries and must stay in the same
     * order.
     */
    public static final String[] MOVIE_GENRE_NAMES = {
        "Action","Adventure","Animation","Comedy","Crime","Documentary","Drama","Family",
        "Fantasy","History","Horror","Music","Mystery","Romance","Sci-Fi","Thriller","War","Western"
    };
    /**
     * TV genre IDs, 16 rows in the same [ID, 0] form; several IDs differ from the movie list, e.g.
     * 10759 and 10765 combine two movie genres.
     */
    public static final int[][] TV_GENRES = {
        {10759,0},{16,0},{35,0},{80,0},{99,0},{18,0},{10751,0},{10762,0},{9648,0},
        {10763,0},{10764,0},{10765,0},{10766,0},{10767,0},{10768,0},{37,0}
    };
    /**
     * Parallel to TV_GENRES by index, 16 entries each, e.g. index 0 pairs 10759 with "Action &
     * Adventure".
     */
    public static final String[] TV_GENRE_NAMES = {
        "Action & Adventure","Animation","Comedy","Crime","Documentary","Drama","Family",
        "Kids","Mystery","News","Reality","Sci-Fi & Fantasy","Soap","Talk","War & Politics","Western"
    };

    // ── Category endpoints (movies) ──────────────────────────────────────────
    public static String[][] MOVIE_CATEGORIES = {
        {"Trending Movies",   "/trending/movie/week",                                        "movie"},
        {"Popular Movies",    "/movie/popular",                                              "movie"},
        {"Top Rated Movies",  "/movie/top_rated",                                            "movie"},
        {"Now Playing",       "/movie/now_playing",                                          "movie"},
        {"Upcoming",          "/movie/upcoming",                                             "movie"},
        {"Action Movies",     "/discover/movie?with_genres=28&sort_by=popularity.desc",      "movie"},
        {"Comedy Movies",     "/discover/movie?with_genres=35&sort_by=popularity.desc",      "movie"},
        {"Sci-Fi Movies",     "/discover/movie?with_genres=878&sort_by=popularity.desc",     "movie"},
        {"Horror Movies",     "/discover/movie?with_genres=27&sort_by=popularity.desc",      "movie"},
        {"Drama Movies",      "/discover/movie?with_genres=18&sort_by=popularity.desc",      "movie"},
        {"Animation Movies",  "/discover/movie?with_genres=16&sort_by=popularity.desc",      "movie"},
        {"Thriller Movies",   "/discover/movie?with_genres=53&sort_by=popularity.desc",      "movie"},
        {"Romance Movies",    "/discover/movie?with_genres=10749&sort_by=popularity.desc",   "movie"},
    };

    // ── Category endpoints (TV shows) ────────────────────────────────────────
    public static String[][] TV_CATEGORIES = {
        {"Trending TV Shows", "/trending/tv/week",                                           "tv"},
        {"Popular TV Shows",  "/tv/popular",                                                 "tv"},
        {"Top Rated TV Shows","/tv/top_rated",                                               "tv"},
        {"Airing Today",      "/tv/airing_today",                                            "tv"},
        {"On The Air",        "/tv/on_the_air",                                              "tv"},
        {"Sci-Fi & Fantasy TV","/discover/tv?with_genres=10765&sort_by=popularity.desc",     "tv"},
        {"Crime TV",          "/discover/tv?with_genres=80&sort_by=popularity.desc",         "tv"},
        {"Drama TV",          "/discover/tv?with_genres=18&sort_by=popularity.desc",         "tv"},
        {"Comedy TV",         "/discover/tv?with_genres=35&sort_by=popularity.desc",         "tv"},
        {"Action & Adventure TV","/discover/tv?with_genres=10759&sort_by=popularity.desc",   "tv"},
        {"Animation TV",      "/discover/tv?with_genres=16&sort_by=popularity.desc",         "tv"},
        {"Mystery TV",        "/discover/tv?with_genres=9648&sort_by=popularity.desc",       "tv"},
    };

    // ── Home screen categories ───────────────────────────────────────────────
    public static String[][] HOME_CATEGORIES = {
        {"Trending Movies",    "/trending/movie/week",                                        "movie"},
        {"Trending TV Shows",  "/trending/tv/week",                                           "tv"},
        {"Popular Movies",     "/movie/popular",                                              "movie"},
        {"Popular TV Shows",   "/tv/popular",                                                 "tv"},
        {"Top Rated Movies",   "/movie/top_rated",                                            "movie"},
        {"Top Rated TV Shows", "/tv/top_rated",                                               "tv"},
        {"Now Playing",        "/movie/now_playing",                                          "movie"},
        {"Airing Today",       "/tv/airing_today",                                            "tv"},
        {"Action Movies",      "/discover/movie?with_genres=28&sort_by=popularity.desc",      "movie"},
        {"Comedy Movies",      "/discover/movie?with_genres=35&sort_by=popularity.desc",      "movie"},
        {"Sci-Fi Movies",      "/discover/movie?with_genres=878&sort_by=popularity.desc",     "movie"},
        {"Horror Movies",      "/discover/movie?with_genres=27&sort_by=popularity.desc",      "movie"},
        {"Drama Movies",       "/discover/movie?with_genres=18&sort_by=popularity.desc",      "movie"},
        {"Animation",          "/discover/movie?with_genres=16&sort_by=popularity.desc",      "movie"},
        {"Sci-Fi & Fantasy TV","/discover/tv?with_genres=10765&sort_by=popularity.desc",      "tv"},
        {"Crime TV",           "/discover/tv?with_genres=80&sort_by=popularity.desc",         "tv"},
    };

    // ── Core HTTP fetch ──────────────────────────────────────────────────────
    public static String fetchJson(String endpoint) throws Exception {
        // Picks the joiner for api_key: "/movie/popular" gets "?", while
        // "/discover/movie?with_genres=28&..." already has a query and gets "&".
        String separator = endpoint.contains("?") ? "&" : "?";
        // Example: "/movie/popular" becomes BASE + "/movie/popular?api_key=" + KEY; the endpoint
        // must start with "/" because BASE has no trailing slash.
        String url = BASE + endpoint + separator + "api_key=" + KEY;
        Request req = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();
        // try-with-resources closes the response, releasing the connection back to the shared
        // client's pool even when an exception is thrown.
        try (Response resp = client.newCall(req).execute()) {
            // Any non-2xx status, including 401 for a rejected key or 404 for an unknown ID, is
            // turned into a plain Exception carrying only the status code.
            if (!resp.isSuccessful())
                throw new Exception("HTTP " + resp.code());
            // The body is read completely inside the try block, since the stream is no longer
            // readable once the response closes.
            return resp.body().string();
        }
    }

    /**
     * Shared by every list-style endpoint; type is not sent to the server but stamped onto each
     * parsed item.
     */
    public static List<MediaItem> fetchCategory(String endpoint, String type) throws Exception {
        String json = fetchJson(endpoint);
        JSONObject root = new JSONObject(json);
        // optJSONArray yields null instead of throwing when "results" is absent or not an array,
        // and that null is passed on to MediaItem.fromJsonArray as is.
        JSONArray arr = root.optJSONArray("results");
        return MediaItem.fromJsonArray(arr, type);
    }

    /**
     * Multi-search returns movies, TV shows and people mixed together, so this parses item by item
     * instead of going through fetchCategory.
     */
    public static List<MediaItem> search(String query) throws Exception {
        // Form-encodes the query so spaces and symbols survive the URL: "star wars & more" becomes
        // "star+wars+%26+more".
        String encoded = URLEncoder.encode(query, "UTF-8");
        String json = fetchJson("/search/multi?query=" + encoded);
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("results");
        List<MediaItem> items = new ArrayList<>();
        // A reply without a "results" array gives an empty list rather than an error.
        if (arr == null) return items;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            // Each multi-search result carries its own media_type, which is used as the item's
            // type instead of a caller-supplied one.
            String type = obj.optString("media_type", "");
            // Skips anything that is neither "movie" nor "tv", which drops person results and
            // entries with no media_type.
            if (!"movie".equals(type) && !"tv".equals(type)) continue;
            MediaItem item = MediaItem.fromJson(obj, type);
            // Only results whose posterPath came out non-null are kept, so search results always
            // have a poster path to show.
            if (item.posterPath != null) items.add(item);
        }
        return items;
    }

    /**
     * Loads one title with its credits and external IDs in a single request and fills the extra
     * fields that list endpoints do not return.
     */
    public static MediaItem fetchDetail(int id, String type) throws Exception {
        String ep = "tv".equals(type) ? "/tv/" + id : "/movie/" + id;
        // append_to_response merges the external_ids and credits sub-resources into the main
        // reply, saving two extra round trips.
        String json = fetchJson(ep + "?append_to_response=external_ids,credits");
        JSONObject obj = new JSONObject(json);
        MediaItem item = MediaItem.fromJson(obj, type);
        JSONObject credits = obj.optJSONObject("credits");
        // The cast stays a raw JSONArray; cast is only assigned when a "credits" object is
        // present.
        if (credits != null) item.cast = credits.optJSONArray("cast");
        // Season and episode counts exist only on TV replies; for movies these fields are not
        // touched, and a TV reply missing them yields 0.
        if ("tv".equals(type)) {
            item.numberOfSeasons = obj.optInt("number_of_seasons", 0);
            item.numberOfEpisodes = obj.optInt("number_of_episodes", 0);
        }
        return item;
    }

    /**
     * Any type other than "tv" is treated as a movie, e.g. (603, "movie") requests
     * "/movie/603/similar".
     */
    public static List<MediaItem> fetchSimilar(int id, String type) throws Exception {
        String ep = "tv".equals(type) ? "/tv/" + id + "/similar" : "/movie/" + id + "/similar";
        return fetchCategory(ep, type);
    }

    /**
     * Returns the raw episodes array for one season, or null when the reply has no "episodes"
     * array; callers must check for null.
     */
    public static JSONArray fetchSeasonEpisodes(int tvId, int season) throws Exception {
        String json = fetchJson("/tv/" + tvId + "/season/" + season);
        JSONObject obj = new JSONObject(json);
        return obj.optJSONArray("episodes");
    }

    /**
     * Needs a separate request for the external_ids sub-resource alone, unlike fetchDetail which
     * appends it.
     */
    public static String getImdbId(int tmdbId, String type) throws Exception {
        String ep = "tv".equals(type) ? "/tv/" + tmdbId : "/movie/" + tmdbId;
        String json = fetchJson(ep + "/external_ids");
        JSONObject obj = new JSONObject(json);
        // Gives "" rather than null when TMDB has no IMDb ID for the title.
        return obj.optString("imdb_id", "");
    }

    /**
     * Returns the whole title object, including an "external_ids" sub-object, unparsed for callers
     * that need fields MediaItem does not read.
     */
    public static JSONObject getTitleInfo(int tmdbId, String type) throws Exception {
        String ep = "tv".equals(type) ? "/tv/" + tmdbId : "/movie/" + tmdbId;
        String json = fetchJson(ep + "?append_to_response=external_ids");
        return new JSONObject(json);
    }

    // Get a YouTube trailer URL for a movie/TV show using TMDB videos endpoint
    public static String fetchTrailerUrl(int id, String type) throws Exception {
        // Any type other than "tv" is treated as a movie here too.
        String ep = "tv".equals(type) ? "/tv/" + id : "/movie/" + id;
        String json = fetchJson(ep + "/videos");
        JSONObject root = new JSONObject(json);
        JSONArray results = root.optJSONArray("results");
        if (results == null) return null;
        // Three slots hold the first Trailer, first Teaser and first other YouTube video seen, so
        // one pass over the list is enough.
        String bestKey = null;
        String fallbackKey = null;
        String trailerKey = null;
        // Example: [Teaser A, Featurette B, Trailer C] sets bestKey A, fallbackKey B, trailerKey
        // C, and C is returned; a second Trailer after the first falls through to the fallback
        // slot if that is still empty.
        for (int i = 0; i < results.length(); i++) {
            JSONObject v = results.optJSONObject(i);
            if (v == null) continue;
            // Only YouTube-hosted videos are considered, since the returned URL is always a
            // YouTube watch link.
            if (!"YouTube".equalsIgnoreCase(v.optString("site", ""))) continue;
            String key = v.optString("key", "");
            if (key.isEmpty()) continue;
            String vType = v.optString("type", "");
            if ("Trailer".equalsIgnoreCase(vType) && trailerKey == null) {
                trailerKey = key;
            } else if ("Teaser".equalsIgnoreCase(vType) && bestKey == null) {
                bestKey = key;
            } else if (fallbackKey == null) {
                fallbackKey = key;
            }
        }
        // Priority is Trailer, then Teaser, then any other YouTube video.
        if (trailerKey != null) bestKey = trailerKey;
        else if (bestKey == null) bestKey = fallbackKey;
        // Returns null when no YouTube video with a non-empty key exists, as it also does when
        // "results" is missing.
        return bestKey != null ? "https://www.youtube.com/watch?v=" + bestKey : null;
    }

    /**
     * Two-method listener for passing a result or an error message back to a caller; nothing in
     * this class invokes it.
     */
    public interface Callback<T> {
        void onResult(T result);
        void onError(String error);
    }

    // ── Discover by genre ────────────────────────────────────────────────────
    public static List<MediaItem> fetchByGenre(int genreId, String type, int page) throws Exception {
        // Example: (28, "movie", 2) gives
        // "/discover/movie?with_genres=28&sort_by=popularity.desc&page=2"; the genre ID should
        // come from the matching MOVIE_GENRES or TV_GENRES table.
        String ep = "/discover/" + ("tv".equals(type) ? "tv" : "movie")
                + "?with_genres=" + genreId + "&sort_by=popularity.desc&page=" + page;
        return fetchCategory(ep, type);
    }

    // ── Advanced Discover (genre + year + sort) ─────────────────────────────
    public static List<MediaItem> fetchDiscover(String type, int genreId, int year,
                                                String sort, int page) throws Exception {
        // Builds the query step by step so each filter is added only when set.
        StringBuilder ep = new StringBuilder("/discover/");
        ep.append("tv".equals(type) ? "tv" : "movie");
        // page goes first so every later parameter can safely start with "&".
        ep.append("?page=").append(page);
        // A genreId or year of zero or less means no filter, so that parameter is omitted.
        if (genreId > 0) ep.append("&with_genres=").append(genreId);
        // TV and movies filter by year under different parameter names, first_air_date_year versus
        // primary_release_year.
        if (year > 0) {
            if ("tv".equals(type)) {
                ep.append("&first_air_date_year=").append(year);
            } else {
                ep.append("&primary_release_year=").append(year);
            }
        }
        // Example: ("tv", 18, 2020, null, 2) gives
        // "/discover/tv?page=2&with_genres=18&first_air_date_year=2020&sort_by=popularity.desc"; a
        // null sort falls back to popularity.desc.
        ep.append("&sort_by=").append(sort != null ? sort : "popularity.desc");
        return fetchCategory(ep.toString(), type);
    }

    // ── External IDs (IMDB, etc.) ──────────────────────────────────────────
    // Returns JSONObject with keys like "imdb_id". Does NOT swallow errors —
    // callers should wrap in try/catch themselves.
    public static JSONObject fetchExternalIds(int tmdbId, String type) throws Exception {
        // Same request as getImdbId, but returns the whole external_ids object rather than one
        // field.
        String ep = "tv".equals(type) ? "/tv/" + tmdbId : "/movie/" + tmdbId;
        String json = fetchJson(ep + "/external_ids");
        return new JSONObject(json);
    }

    // ── Discover by country ─────────────────────────────────────────────────
    public static List<MediaItem> fetchByCountry(String countryCode, String type, int page) throws Exception {
        // The country code is inserted unencoded, so callers should pass a two-letter code such as
        // an entry of COUNTRY_CODES, e.g. ("KR", "tv", 1).
        String ep = "/discover/" + ("tv".equals(type) ? "tv" : "movie")
                + "?with_origin_country=" + countryCode + "&sort_by=popularity.desc&page=" + page;
        return fetchCategory(ep, type);
    }

    // ── Country definitions (ISO 3166-1 codes) ──────────────────────────────
    public static final String[] COUNTRY_CODES = {
        "US","GB","CA","AU","IN","KR","JP","CN","FR","DE","ES","IT","BR","MX","AR",
        "TR","TH","PH","ID","NG","ZA","EG","SE","NO","DK","FI","NL","BE","PL","RU",
        "UA","CZ","HU","RO","GR","PT","IE","NZ","SG","MY","VN","TW","HK","IL","SA",
        "AE","PK","BD","LK","CO","CL","PE","VE","CU","DO","PR","JM","KE","GH","TZ",
        "MA","TN","DZ","IQ","IR","AF","KZ","UZ","GE","AM"
    };
    /**
     * Parallel to COUNTRY_CODES by index, 70 entries each, e.g. index 5 pairs "KR" with "South
     * Korea"; both arrays must stay in the same order.
     */
    public static final String[] COUNTRY_NAMES = {
        "United States","United Kingdom","Canada","Australia","India","South Korea","Japan",
        "China","France","Germany","Spain","Italy","Brazil","Mexico","Argentina",
        "Turkey","Thailand","Philippines","Indonesia","Nigeria","South Africa","Egypt",
        "Sweden","Norway","Denmark","Finland","Netherlands","Belgium","Poland","Russia",
        "Ukraine","Czech Republic","Hungary","Romania","Greece","Portugal","Ireland",
        "New Zealand","Singapore","Malaysia","Vietnam","Taiwan","Hong Kong","Israel",
        "Saudi Arabia","UAE","Pakistan","Bangladesh","Sri Lanka","Colombia","Chile",
        "Peru","Venezuela","Cuba","Dominican Republic","Puerto Rico","Jamaica","Kenya",
        "Ghana","Tanzania","Morocco","Tunisia","Algeria","Iraq","Iran","Afghanistan",
        "Kazakhstan","Uzbekistan","Georgia","Armenia"
    };

    // ── Country-based category endpoints ────────────────────────────────────
    public static final String[][] COUNTRY_CATEGORIES = {
        {"Korean Dramas",     "/discover/tv?with_origin_country=KR&sort_by=popularity.desc", "tv"},
        {"Korean Movies",     "/discover/movie?with_origin_country=KR&sort_by=popularity.desc", "movie"},
        {"Japanese Anime",    "/discover/tv?with_genres=16&with_origin_country=JP&sort_by=popularity.desc", "tv"},
        {"Japanese Movies",   "/discover/movie?with_origin_country=JP&sort_by=popularity.desc", "movie"},
        {"Bollywood",         "/discover/movie?with_origin_country=IN&sort_by=popularity.desc", "movie"},
        {"Indian TV Shows",   "/discover/tv?with_origin_country=IN&sort_by=popularity.desc", "tv"},
        {"Chinese Dramas",    "/discover/tv?with_origin_country=CN&sort_by=popularity.desc", "tv"},
        {"Turkish Dramas",    "/discover/tv?with_origin_country=TR&sort_by=popularity.desc", "tv"},
        {"British TV",        "/discover/tv?with_origin_country=GB&sort_by=popularity.desc", "tv"},
        {"British Movies",    "/discover/movie?with_origin_country=GB&sort_by=popularity.desc", "movie"},
        {"French Cinema",     "/discover/movie?with_origin_country=FR&sort_by=popularity.desc", "movie"},
        {"Spanish Content",   "/discover/movie?with_origin_country=ES&sort_by=popularity.desc", "movie"},
        {"German Films",      "/discover/movie?with_origin_country=DE&sort_by=popularity.desc", "movie"},
        {"Thai Dramas",       "/discover/tv?with_origin_country=TH&sort_by=popularity.desc", "tv"},
        {"Brazilian Content", "/discover/tv?with_origin_country=BR&sort_by=popularity.desc", "tv"},
        {"Mexican Telenovelas","/discover/tv?with_origin_country=MX&sort_by=popularity.desc", "tv"},
        {"Nigerian Nollywood","/discover/movie?with_origin_country=NG&sort_by=popularity.desc", "movie"},
        {"Philippine TV",     "/discover/tv?with_origin_country=PH&sort_by=popularity.desc", "tv"},
        {"Indonesian Content","/discover/tv?with_origin_country=ID&sort_by=popularity.desc", "tv"},
        {"Australian TV",     "/discover/tv?with_origin_country=AU&sort_by=popularity.desc", "tv"},
    };
}
