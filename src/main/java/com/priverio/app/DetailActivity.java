/*
 * Builds the detail screen for one title from the launching Intent's extras and draws the header
 * from them at once. Metadata, cast, similar titles and the trailer button then arrive from TMDB
 * on a background pool, and each result is posted back through the main-thread handler. For a
 * series, the season spinner loads that season's episodes. The season and episode chosen there,
 * held in fields, are what Play and Download act on; a film leaves both at zero. Play hands the
 * ids and saved resume position to PlayerActivity, and Download gathers sources and their sizes
 * off the main thread, then queues the picked one with CineDownloadManager.
 */
package com.priverio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priverio.app.adapters.CastAdapter;
import com.priverio.app.adapters.ContentAdapter;
import com.priverio.app.api.StreamExtractor;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.MediaItem;
import com.priverio.app.models.StreamSource;
import com.priverio.app.utils.CineDownloadManager;
import com.priverio.app.utils.FavoritesManager;
import com.priverio.app.utils.HlsDownloadHelper;
import com.priverio.app.utils.ThemeManager;
import com.priverio.app.utils.WatchHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Title detail: header, overview, cast and similar titles, a series' seasons and episodes with
 * their watch progress, favourite, trailer, Play and Download.
 */
public class DetailActivity extends AppCompatActivity {

    /**
     * Every UI change made by a background task is posted through this handler, so views are
     * touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the TMDB fetches, season loads and source searches; onDestroy shuts it down.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();

    private int tmdbId;
    private String mediaType, title, poster, backdrop;
    private MediaItem item;
    /**
     * Season and episode being shown. season changes only once a season's episodes arrive, and
     * both stay 0 for a film or before the first season loads.
     */
    private int season, episode;
    private String episodeTitle;
    /**
     * Episodes of the current season. It stays null until the first season loads, which loadSeason
     * and onResume use as the not-yet-loaded signal.
     */
    private JSONArray episodes;

    private TextView metaTv, overviewTv, errorTv;
    private ProgressBar progress;
    private Button favoriteBtn, trailerBtn;
    private Spinner seasonSpinner;
    private LinearLayout episodesContainer;
    private FavoritesManager favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_detail);

        Intent in = getIntent();
        tmdbId = in.getIntExtra("tmdbId", 0);
        mediaType = in.getStringExtra("mediaType");
        title = in.getStringExtra("title");
        poster = in.getStringExtra("poster");
        backdrop = in.getStringExtra("backdrop");

        // Header from the extras at once; the rest arrives from TMDB.
        item = new MediaItem();
        item.id = tmdbId;
        item.mediaType = mediaType;
        item.title = title;
        item.posterPath = poster;
        item.backdropPath = backdrop;
        ((TextView) findViewById(R.id.detail_title)).setText(title);
        if (item.getPosterUrl() != null) Glide.with(this).load(item.getPosterUrl()).into((ImageView) findViewById(R.id.detail_poster));
        if (item.getBackdropUrl() != null) Glide.with(this).load(item.getBackdropUrl()).into((ImageView) findViewById(R.id.detail_backdrop));

        metaTv = findViewById(R.id.detail_meta);
        overviewTv = findViewById(R.id.detail_overview);
        errorTv = findViewById(R.id.detail_error);
        progress = findViewById(R.id.detail_progress);
        favoriteBtn = findViewById(R.id.detail_favorite);
        trailerBtn = findViewById(R.id.detail_trailer);
        seasonSpinner = findViewById(R.id.detail_season_spinner);
        episodesContainer = findViewById(R.id.detail_episodes);

        int accent = ThemeManager.getAccent(this);
        // The four action buttons share one glow background; the accent colour is used for the
        // section labels below.
        for (int id : new int[]{R.id.detail_play, R.id.detail_download, R.id.detail_favorite, R.id.detail_trailer}) {
            findViewById(id).setBackground(ThemeManager.createGlowButtonDrawable(this, 10));
        }
        ((TextView) findViewById(R.id.detail_title)).setTextColor(ThemeManager.getTextPrimary(this));
        metaTv.setTextColor(ThemeManager.getTextSecondary(this));
        overviewTv.setTextColor(ThemeManager.getTextPrimary(this));
        ((TextView) findViewById(R.id.detail_cast_label)).setTextColor(accent);
        ((TextView) findViewById(R.id.detail_similar_label)).setTextColor(accent);

        favorites = new FavoritesManager(this);
        updateFavorite();
        favoriteBtn.setOnClickListener(v -> {
            // item is read at click time, so a click before the detail arrives saves the
            // provisional item built from the extras.
            favorites.toggle(item);
            updateFavorite();
        });
        findViewById(R.id.detail_play).setOnClickListener(v -> play());
        findViewById(R.id.detail_download).setOnClickListener(v -> download());

        loadDetail();
    }

    private void updateFavorite() {
        favoriteBtn.setText(favorites.isFavorite(tmdbId) ? "♥ Saved" : "♡ Save");
    }

    private void loadDetail() {
        progress.setVisibility(View.VISIBLE);
        // The detail, similar-titles and trailer requests run one after another in a single
        // background task. Each has its own try, so a failure of one still lets the next run. Only
        // a detail failure is reported, by hiding the spinner and showing errorTv.
        exec.execute(() -> {
            try {
                MediaItem detail = TmdbApi.fetchDetail(tmdbId, mediaType);
                handler.post(() -> showDetail(detail));
            } catch (Exception e) {
                handler.post(() -> {
                    progress.setVisibility(View.GONE);
                    errorTv.setVisibility(View.VISIBLE);
                });
            }
            try {
                List<MediaItem> similar = TmdbApi.fetchSimilar(tmdbId, mediaType);
                // An empty result passes null, which showRow takes as a signal to change nothing,
                // so the row stays out of sight.
                handler.post(() -> showRow(R.id.detail_similar_label, R.id.detail_similar,
                        similar.isEmpty() ? null : new ContentAdapter(similar, this::openDetail)));
            } catch (Exception ignored) {}
            try {
                String trailer = TmdbApi.fetchTrailerUrl(tmdbId, mediaType);
                // Without a trailer address the button is left untouched.
                if (trailer != null) handler.post(() -> {
                    trailerBtn.setVisibility(View.VISIBLE);
                    trailerBtn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trailer))));
                });
            } catch (Exception ignored) {}
        });
    }

    private void showDetail(MediaItem detail) {
        progress.setVisibility(View.GONE);
        // The favourite keeps the full item, so it is replaced by the fetched one.
        detail.mediaType = mediaType;
        if (detail.posterPath == null) detail.posterPath = poster;
        if (detail.backdropPath == null) detail.backdropPath = backdrop;
        item = detail;
        // Meta joins year, rating and season count with bullets. A year of 2019, a positive rating
        // and 3 seasons give "2019  •  <rating>  •  3 seasons"; with 1 season the plural s is
        // dropped.
        String meta = detail.getYear();
        if (detail.rating > 0) meta += (meta.isEmpty() ? "" : "  •  ") + detail.getRatingStr();
        if (detail.numberOfSeasons > 0) meta += "  •  " + detail.numberOfSeasons + " season" + (detail.numberOfSeasons != 1 ? "s" : "");
        metaTv.setText(meta);
        overviewTv.setText(detail.overview);
        // A missing or empty cast array leaves the cast row hidden. A tapped cast member opens
        // PersonActivity with that person's id and name.
        showRow(R.id.detail_cast_label, R.id.detail_cast, detail.cast == null || detail.cast.length() == 0 ? null
                : new CastAdapter(detail.cast, (castId, castName) -> {
                    Intent i = new Intent(this, PersonActivity.class);
                    i.putExtra("personId", castId);
                    i.putExtra("name", castName);
                    startActivity(i);
                }));
        // Seasons are set up only for a series whose season count arrived as positive.
        if ("tv".equals(mediaType) && detail.numberOfSeasons > 0) setupSeasons(detail.numberOfSeasons);
    }

    private void showRow(int labelId, int recyclerId, RecyclerView.Adapter<?> adapter) {
        // A null adapter changes nothing; otherwise the label is shown and the list is laid out
        // horizontally.
        if (adapter == null) return;
        findViewById(labelId).setVisibility(View.VISIBLE);
        RecyclerView rv = findViewById(recyclerId);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(adapter);
    }

    // ── Seasons and episodes ────────────────────────────────────────────────

    private void setupSeasons(int count) {
        List<String> labels = new ArrayList<>();
        // Spinner position p maps to season p + 1, so labels run from Season 1 up to Season count.
        for (int s = 1; s <= count; s++) labels.add("Season " + s);
        seasonSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // getView is overridden only to recolour the closed spinner's text to the theme's
                // primary colour.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(ThemeManager.getTextPrimary(DetailActivity.this));
                return tv;
            }
        });
        seasonSpinner.setVisibility(View.VISIBLE);
        seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Positions are 0-based, so position 0 loads season 1.
                loadSeason(pos + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // Season 1 is loaded at once. If the spinner then reports its initial selection,
        // loadSeason's guard skips it when season 1 is already in place.
        loadSeason(1);
    }

    private void loadSeason(int s) {
        // A reload is skipped only when this season's episodes are already loaded. season is
        // assigned only when results arrive, so two quick requests for a season not yet loaded
        // both fetch.
        if (s == season && episodes != null) return;
        exec.execute(() -> {
            try {
                JSONArray eps = TmdbApi.fetchSeasonEpisodes(tmdbId, s);
                handler.post(() -> {
                    // season and episodes change together on the main thread, so the list never
                    // shows another season's numbers. A failed load leaves the previous season in
                    // place and only shows a toast.
                    season = s;
                    // A null result is treated as an empty season.
                    episodes = eps != null ? eps : new JSONArray();
                    // Episode 1 is selected for a non-empty season, otherwise 0, which matches no
                    // row.
                    selectEpisode(episodes.length() > 0 ? 1 : 0);
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Failed to load season " + s, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** Makes an episode the one Play and Download act on, and redraws the list with progress. */
    private void selectEpisode(int ep) {
        episode = ep;
        // episodeTitle is set again only when a row's number equals ep, so an ep that matches
        // nothing leaves it null.
        episodeTitle = null;
        episodesContainer.removeAllViews();
        // Progress is read fresh on every redraw, keyed "season:episode". For season 2, episode 5
        // the key is "2:5", and a value of 40 draws a bar at 40 of 100.
        Map<String, Integer> progressMap = new WatchHistoryManager(this).getEpisodeProgressMap(tmdbId);
        int accent = ThemeManager.getAccent(this);
        // Density converts dp to pixels: 8dp becomes 24px at density 3.
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject e = episodes.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no row.
            if (e == null) continue;
            // A missing episode_number falls back to the 1-based position, so the first entry
            // becomes episode 1.
            int number = e.optInt("episode_number", i + 1);
            String name = e.optString("name", "Episode " + number);
            if (number == ep) episodeTitle = name;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, (int) (8 * d), 0, (int) (8 * d));
            TextView tv = new TextView(this);
            tv.setText("E" + number + "  " + name);
            tv.setTextSize(15);
            tv.setTextColor(number == ep ? accent : ThemeManager.getTextPrimary(this));
            row.addView(tv);
            Integer pct = progressMap.get(season + ":" + number);
            // Only a positive stored percentage adds a bar; zero or absent shows the title alone.
            if (pct != null && pct > 0) {
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100);
                bar.setProgress(pct);
                bar.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
                row.addView(bar);
            }
            // A tap reselects that episode, which rebuilds every row so the highlight and
            // episodeTitle follow it.
            row.setOnClickListener(v -> selectEpisode(number));
            episodesContainer.addView(row);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress may have changed in the player.
        if (episodes != null) selectEpisode(episode);
    }

    // ── Play and Download ───────────────────────────────────────────────────

    private void play() {
        // Season and episode are sent as they stand, 0 for a film. The title comes from the
        // extras, while the artwork comes from item, which showDetail may have replaced.
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("tmdbId", tmdbId);
        i.putExtra("mediaType", mediaType);
        i.putExtra("season", season);
        i.putExtra("episode", episode);
        i.putExtra("title", title);
        i.putExtra("poster", item.posterPath);
        i.putExtra("backdrop", item.backdropPath);
        // The resume position is looked up on every press, so progress saved by an earlier
        // playback is picked up.
        i.putExtra("resumePosition", new WatchHistoryManager(this).getResumePosition(tmdbId, season, episode));
        startActivity(i);
    }

    private void download() {
        Toast.makeText(this, "Finding sources...", Toast.LENGTH_SHORT).show();
        // Season, episode and title are copied at the press, so picking another episode while
        // sources are searched does not change what gets queued.
        final int s = season, ep = episode;
        final String epTitle = episodeTitle;
        exec.execute(() -> {
            // Each source becomes one choice per quality: an HLS master gives one per variant.
            List<StreamSource> choices = new ArrayList<>();
            // sizes runs parallel to choices, one entry at the same index, which the dialog relies
            // on to pair each label and the queued size with its source.
            List<Long> sizes = new ArrayList<>();
            for (StreamSource src : StreamExtractor.extractStreams(tmdbId, mediaType, s, ep)) {
                if ("hls".equals(src.streamType)) {
                    // Each variant of an HLS master becomes its own choice. It keeps the source's
                    // name and referer and takes the variant's quality, address and separate audio
                    // address.
                    for (HlsDownloadHelper.HlsVariant v : HlsDownloadHelper.probeAllVariants(src.streamUrl, src.referer)) {
                        StreamSource c = new StreamSource(src.name, v.quality, v.url, "hls");
                        c.referer = src.referer;
                        c.audioUrl = v.audioUrl;
                        choices.add(c);
                        sizes.add(v.estimatedSize);
                    }
                } else {
                    choices.add(src);
                    // Direct files get their size probed. A value of 0 or below leaves the size
                    // out of the label.
                    sizes.add(HlsDownloadHelper.probeDirectFileSize(src.streamUrl, src.referer));
                }
            }
            handler.post(() -> {
                // The result is dropped if the screen began closing while sources were searched.
                if (isFinishing()) return;
                if (choices.isEmpty()) {
                    Toast.makeText(this, "No download source found", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] labels = new String[choices.size()];
                for (int i = 0; i < labels.length; i++) {
                    StreamSource c = choices.get(i);
                    // A label is name and quality, plus an approximate formatted size when the
                    // size is positive; with no known size it reads like "AutoEmbed 1  •  Auto".
                    labels[i] = c.name + "  •  " + c.quality
                            + (sizes.get(i) > 0 ? "  •  ~" + HlsDownloadHelper.formatSize(sizes.get(i)) : "");
                }
                new AlertDialog.Builder(this)
                        .setTitle("Download quality")
                        .setItems(labels, (dlg, which) -> {
                            // which indexes both lists, so the chosen source is queued with its
                            // own estimated size and the snapshotted season, episode and title.
                            CineDownloadManager.getInstance(this).enqueueDownload(tmdbId, mediaType, title,
                                    epTitle, s, ep, item.posterPath, choices.get(which), sizes.get(which));
                            Toast.makeText(this, "Download queued", Toast.LENGTH_SHORT).show();
                        })
                        .show();
            });
        });
    }

    private void openDetail(MediaItem m) {
        // Opens another instance of this screen for a similar title, passing the same extras
        // onCreate reads.
        Intent i = new Intent(this, DetailActivity.class);
        i.putExtra("tmdbId", m.id);
        i.putExtra("mediaType", m.mediaType);
        i.putExtra("title", m.title);
        i.putExtra("poster", m.posterPath);
        i.putExtra("backdrop", m.backdropPath);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks from being accepted but lets fetches already running finish.
        exec.shutdown();
    }
}
