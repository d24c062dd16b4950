/*
 * Takes ids, episode and resume position from the Intent, then plays either a local file or the
 * extracted sources one at a time; each playback error advances sourceIndex. Extraction runs on
 * the background pool. Once a video is prepared it seeks to the resume point and starts the
 * ticker, which every 250 ms updates the seek bar, time and subtitle line and saves progress.
 * Subtitles from each tried source and from SubtitleApi merge into one synchronized list; picking
 * one downloads and parses it into cues.
 */
package com.priverio.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.priverio.app.api.StreamExtractor;
import com.priverio.app.api.SubtitleApi;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.StreamSource;
import com.priverio.app.utils.HlsDownloadHelper;
import com.priverio.app.utils.SubtitleParser;
import com.priverio.app.utils.WatchHistoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays a downloaded file (extra localFile) or the title's extracted sources, the next one when
 * one fails; resumes at the saved position, saves watch progress, and shows a chosen subtitle.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Compared with the playback position, not wall time: progress is saved once the position has
     * moved 5000 ms past the last save.
     */
    private static final long SAVE_EVERY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService exec = Executors.newCachedThreadPool();

    private int tmdbId, season, episode;
    private String mediaType, title, poster, backdrop;
    private long resumePosition;

    private VideoView video;
    private ProgressBar loading;
    private TextView errorTv, subtitleTv, timeTv;
    private ImageButton playPause;
    private SeekBar seek;

    /**
     * Replaced whole on the main thread once extraction ends; it stays empty for a local file.
     */
    private List<StreamSource> sources = new ArrayList<>();
    private int sourceIndex;
    /**
     * Written by playNextSource on the main thread and by loadSubtitles on a pool thread, hence
     * the synchronized wrapper. Iteration is done under its lock.
     */
    private final List<StreamSource.Subtitle> subtitles = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cues of the chosen subtitle. The list is swapped for a new one rather than edited, and the
     * ticker reads it.
     */
    private List<SubtitleParser.Cue> cues = new ArrayList<>();
    /**
     * Playback position, in ms, at the last save.
     */
    private long lastSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        tmdbId = getIntent().getIntExtra("tmdbId", 0);
        mediaType = getIntent().getStringExtra("mediaType");
        season = getIntent().getIntExtra("season", 0);
        episode = getIntent().getIntExtra("episode", 0);
        title = getIntent().getStringExtra("title");
        poster = getIntent().getStringExtra("poster");
        backdrop = getIntent().getStringExtra("backdrop");
        resumePosition = getIntent().getLongExtra("resumePosition", 0);
        // A missing or non-positive extra falls back to the stored position for this title, season
        // and episode.
        if (resumePosition <= 0) resumePosition = new WatchHistoryManager(this).getResumePosition(tmdbId, season, episode);

        video = findViewById(R.id.player_video);
        loading = findViewById(R.id.player_loading);
        errorTv = findViewById(R.id.player_error);
        subtitleTv = findViewById(R.id.player_subtitle);
        timeTv = findViewById(R.id.player_time);
        playPause = findViewById(R.id.player_play_pause);
        seek = findViewById(R.id.player_seek);

        // Only a series with both numbers positive gets the suffix, as in "Title S2E5".
        boolean isEpisode = "tv".equals(mediaType) && season > 0 && episode > 0;
        ((TextView) findViewById(R.id.player_title)).setText(
                (title != null ? title : "") + (isEpisode ? " S" + season + "E" + episode : ""));

        playPause.setOnClickListener(v -> {
            if (video.isPlaying()) video.pause(); else video.start();
            playPause.setImageResource(video.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Seek bar units are milliseconds, since its max is set to the duration when prepared.
            // Only user drags seek, not the ticker's own updates.
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) { if (fromUser) video.seekTo(p); }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        findViewById(R.id.player_subs).setOnClickListener(v -> chooseSubtitle());

        video.setOnPreparedListener(mp -> {
            loading.setVisibility(View.GONE);
            seek.setMax(video.getDuration());
            // This runs on every prepare, so a source tried after a failure also starts at the
            // resume point.
            if (resumePosition > 0) video.seekTo((int) resumePosition);
            video.start();
            handler.post(ticker);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error handled, so VideoView shows no dialog of its own
            // while the next source is tried.
            playNextSource();
            return true;
        });

        String localFile = getIntent().getStringExtra("localFile");
        if (localFile != null) {
            // No source list is built for a local file, so an error here finds sources empty and
            // shows the no-source message.
            video.setVideoURI(Uri.fromFile(new File(localFile)));
        } else {
            exec.execute(() -> {
                List<StreamSource> found = StreamExtractor.extractStreams(tmdbId, mediaType, season, episode);
                handler.post(() -> {
                    sources = found;
                    // The index starts at -1 because playNextSource increments before reading, so
                    // the first call plays index 0. An empty result shows the error at once.
                    sourceIndex = -1;
                    playNextSource();
                });
            });
        }
        // Subtitle lookup starts alongside playback and does not wait for it.
        loadSubtitles();
    }

    private void playNextSource() {
        sourceIndex++;
        if (sourceIndex >= sources.size()) {
            loading.setVisibility(View.GONE);
            errorTv.setText("No playable source found");
            errorTv.setVisibility(View.VISIBLE);
            return;
        }
        StreamSource src = sources.get(sourceIndex);
        // Merged under the list lock, since loadSubtitles may add on a pool thread at the same
        // time.
        synchronized (subtitles) {
            // Sources often list the same track: each address is listed once.
            for (StreamSource.Subtitle s : src.subtitles) {
                if (subtitles.stream().noneMatch(t -> t.url.equals(s.url))) subtitles.add(s);
            }
        }
        // Playback itself starts later, in the prepared listener.
        video.setVideoURI(Uri.parse(src.streamUrl));
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long pos = video.getCurrentPosition();
            seek.setProgress((int) pos);
            timeTv.setText(format(pos) + " / " + format(video.getDuration()));
            String line = "";
            // The first cue whose range holds the position wins, bounds included. With a cue of
            // 1000–3500 ms, position 3500 still shows it and 3501 clears the line.
            for (SubtitleParser.Cue c : cues) {
                if (pos >= c.startMs && pos <= c.endMs) {
                    line = c.text;
                    break;
                }
            }
            subtitleTv.setText(line);
            subtitleTv.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
            // Saves only while playing and once the position is at least 5000 ms beyond the last
            // save. After a seek backwards the difference is negative, so saving waits until
            // playback passes the old point.
            if (video.isPlaying() && pos - lastSave >= SAVE_EVERY_MS) saveProgress();
            // Re-posts itself every 250 ms until onDestroy removes the handler's callbacks.
            handler.postDelayed(this, 250);
        }
    };

    private void saveProgress() {
        long duration = video.getDuration();
        long pos = video.getCurrentPosition();
        // Nothing is saved without a positive id or before a duration is known.
        if (tmdbId <= 0 || duration <= 0) return;
        lastSave = pos;
        new WatchHistoryManager(this).saveProgress(tmdbId, mediaType, title, poster, backdrop,
                season, episode, pos, duration);
    }

    // ── Subtitles ───────────────────────────────────────────────────────────

    private void loadSubtitles() {
        if (tmdbId <= 0) return;
        exec.execute(() -> {
            try {
                String imdbId = TmdbApi.getImdbId(tmdbId, mediaType);
                // addAll on the synchronized wrapper takes the list's lock, so it does not
                // interleave with playNextSource's merge.
                subtitles.addAll(SubtitleApi.fetchSubtitles(imdbId, mediaType, season, episode));
            } catch (Exception ignored) {
                // The source's own subtitles still stand.
            }
        });
    }

    private void chooseSubtitle() {
        List<StreamSource.Subtitle> list;
        synchronized (subtitles) {
            // A copy is taken under the lock, so the dialog's indices keep pointing at the same
            // tracks if more arrive.
            list = new ArrayList<>(subtitles);
        }
        String[] labels = new String[list.size() + 1];
        labels[0] = "Off";
        for (int i = 0; i < list.size(); i++) labels[i + 1] = list.get(i).label;
        new AlertDialog.Builder(this)
                .setTitle("Subtitles")
                .setItems(labels, (d, which) -> {
                    // The old cues are cleared at once, so Off takes effect immediately and a new
                    // choice shows nothing until its cues load.
                    cues = new ArrayList<>();
                    // Entry 0 is Off, so entry which maps to list index which - 1.
                    if (which > 0) loadCues(list.get(which - 1));
                })
                .show();
    }

    private void loadCues(StreamSource.Subtitle sub) {
        exec.execute(() -> {
            try (Response resp = HlsDownloadHelper.getSharedClient()
                    .newCall(new Request.Builder().url(sub.url).build()).execute()) {
                if (!resp.isSuccessful()) throw new Exception("HTTP " + resp.code());
                List<SubtitleParser.Cue> parsed = SubtitleParser.parse(resp.body().string());
                // The swap happens on the main thread, where the ticker reads cues.
                handler.post(() -> cues = parsed);
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Subtitle failed to load", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private static String format(long ms) {
        // Negative input counts as 0. For example, 3725000 ms is 3725 s, shown as "1:02:05", and
        // 65000 ms is shown as "1:05".
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved before pausing, while the position is still current.
        saveProgress();
        video.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticker; shutdownNow interrupts extraction and subtitle downloads still
        // running.
        handler.removeCallbacksAndMessages(null);
        exec.shutdownNow();
    }
}
