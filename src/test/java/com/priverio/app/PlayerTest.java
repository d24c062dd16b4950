/*
 * Drives PlayerActivity through ShadowVideoView, whose listeners the tests fire by hand. An error
 * moves playback to the next source, and prepared() sets a duration and reports the stream ready.
 * The tests cover source fallback, the time label, saving and restoring the position through
 * WatchHistoryManager and the Continue Watching row, local episode files, and subtitle choice and
 * timing. They also check the merging done by SubtitleApi and the parsing done by SubtitleParser.
 */
package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.priverio.app.api.SubtitleApi;
import com.priverio.app.models.StreamSource;
import com.priverio.app.utils.SubtitleParser;
import com.priverio.app.utils.WatchHistoryManager;
import com.priverio.stubs.Stubs;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerTest extends AppTest {

    /**
     * Every film intent uses tmdb id 1001, whose sources start with master.m3u8 and then
     * plain.mp4, as the first test shows.
     */
    private static Intent film() {
        return new Intent(context(), PlayerActivity.class).putExtra("tmdbId", 1001).putExtra("mediaType", "movie")
                .putExtra("title", "Harbor of Glass").putExtra("poster", "/m1001.jpg").putExtra("backdrop", "/mb1001.jpg");
    }

    /** The device's decoder, played by the VideoView shadow: the stream opens with this duration. */
    private static void prepared(ShadowVideoView video, int durationMs) {
        video.setDuration(durationMs);
        // The prepared listener is called with a null MediaPlayer, so the activity's handler is
        // exercised without one.
        video.getOnPreparedListener().onPrepared(null);
    }

    @Test
    public void aFilmPlaysFromItsSourcesResumesAndShowsInContinueWatching() {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, film()).setup();
        VideoView view = c.get().findViewById(R.id.player_video);
        ShadowVideoView video = shadowOf(view);
        waitFor(() -> video.getVideoURIString() != null);
        assertEquals(Stubs.providers.url() + "/media/master.m3u8", video.getVideoURIString());
        video.getOnErrorListener().onError(null, 1, 0); // the first source fails to play: the next one
        assertEquals(Stubs.providers.url() + "/media/plain.mp4", video.getVideoURIString());
        assertEquals("Harbor of Glass", ((TextView) c.get().findViewById(R.id.player_title)).getText().toString());

        prepared(video, 600000);
        assertTrue(view.isPlaying());
        view.seekTo(330000);
        // One second of idle lets the activity refresh its time label: 330000 ms shows as 5:30 and
        // 600000 ms as 10:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("5:30 / 10:00", ((TextView) c.get().findViewById(R.id.player_time)).getText().toString());
        // Pausing saves the current position to the watch history.
        c.pause();
        WatchHistoryManager.HistoryItem saved = new WatchHistoryManager(context()).getHistory().get(0);
        assertEquals(1001, saved.tmdbId);
        assertEquals(330000, saved.positionMs);
        // 600000 − 330000 = 270000 ms remain, which is four and a half minutes, shown as "4 min
        // left".
        assertEquals("4 min left", saved.getTimeRemaining());

        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout rows = main.findViewById(R.id.categories_container);
        // Waits until the home categories have loaded, with the history row first among them.
        waitFor(() -> rows.getChildCount() > 3);
        assertEquals("Continue Watching", ((TextView) rows.getChildAt(0).findViewById(R.id.category_title)).getText().toString());
        RecyclerView history = rows.getChildAt(0).findViewById(R.id.category_recycler);
        layOut(history, 600);
        View card = history.getChildAt(0);
        assertEquals("4 min left", ((TextView) card.findViewById(R.id.history_time_remaining)).getText().toString());
        card.performClick();
        Intent resume = shadowOf(main).getNextStartedActivity();
        // Tapping the card passes the saved position through the resumePosition extra.
        assertEquals(330000, resume.getLongExtra("resumePosition", 0));

        // A new player with no resume extra starts where the user left.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, film()).setup().get();
        ShadowVideoView againVideo = shadowOf((VideoView) again.findViewById(R.id.player_video));
        waitFor(() -> againVideo.getVideoURIString() != null);
        prepared(againVideo, 600000);
        // Without resumePosition, the activity takes the position from history once the stream is
        // prepared.
        assertEquals(330000, ((VideoView) again.findViewById(R.id.player_video)).getCurrentPosition());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileUnderItsNumber() throws Exception {
        // A single byte is enough, since only the URI handed to the VideoView is checked.
        File file = new File(context().getFilesDir(), "Glass_S01E02.mp4");
        java.nio.file.Files.write(file.toPath(), new byte[]{0});
        Intent in = new Intent(context(), PlayerActivity.class).putExtra("localFile", file.getAbsolutePath())
                .putExtra("title", "Glass Harbour: The Series - Glass 1.2").putExtra("tmdbId", 2001)
                .putExtra("mediaType", "tv").putExtra("season", 1).putExtra("episode", 2);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, in).setup();
        ShadowVideoView video = shadowOf((VideoView) c.get().findViewById(R.id.player_video));
        assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());
        // The season and episode extras append S1E2 to the title, both on screen and in the saved
        // history.
        assertEquals("Glass Harbour: The Series - Glass 1.2 S1E2", ((TextView) c.get().findViewById(R.id.player_title)).getText().toString());
        prepared(video, 60000);
        c.pause();
        assertEquals("Glass Harbour: The Series - Glass 1.2 S1E2", new WatchHistoryManager(context()).getHistory().get(0).getDisplayTitle());
    }

    @Test
    public void aChosenSubtitleShowsEachLineAtItsTimeAndNothingBetween() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, film()).setup().get();
        VideoView view = player.findViewById(R.id.player_video);
        waitFor(() -> shadowOf(view).getVideoURIString() != null);
        shadowOf(view).getOnErrorListener().onError(null, 1, 0); // the next source lists the same track
        prepared(shadowOf(view), 2000);
        // The sources' own track once, plus the two subtitle services' lists (9), and "Off".
        waitFor(() -> {
            // The dialog is reset and reopened on each try, so its count reflects the subtitle
            // lists fetched so far.
            ShadowAlertDialog.reset();
            player.findViewById(R.id.player_subs).performClick();
            return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() >= 11;
        });
        // Exactly 11 entries means the track listed by both sources is counted once.
        assertEquals(11, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The search starts at index 1, past the first entry, and looks for the source's own
        // English track.
        int english = 1;
        while (!"English".equals(list.getAdapter().getItem(english))) english++; // the source's own track
        shadowOf(list).performItemClick(english);
        TextView line = player.findViewById(R.id.player_subtitle);
        view.seekTo(300);
        // At 300 ms the first cue is shown.
        waitFor(() -> "Hello from the harbour.".contentEquals(line.getText()));
        view.seekTo(1000);
        // 300 ms of idle lets the subtitle refresh run. At 1000 ms no cue applies, so the line is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, line.getVisibility());
        view.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // At 1500 ms the second cue's text is shown.
        assertEquals("The signal is back.", line.getText().toString());
    }

    @Test
    public void subtitleApiMergesBothListsCappedPerLanguageWithoutRepeats() {
        // The two lists are merged into nine entries, each URL appearing once.
        List<StreamSource.Subtitle> subs = SubtitleApi.fetchSubtitles("tt9001001", "movie", 0, 0);
        assertEquals(9, subs.size());
        Set<String> urls = new HashSet<>();
        int addonEnglish = 0, restEnglish = 0;
        for (StreamSource.Subtitle s : subs) {
            assertTrue(urls.add(s.url));
            // Each label carries a prefix naming the list it came from, and the two lists use
            // different language codes, eng and en, so English entries are counted per list.
            if (s.label.startsWith("[Stremio]") && s.lang.equals("eng")) addonEnglish++;
            if (s.label.startsWith("[OpenSub]") && s.lang.equals("en")) restEnglish++;
            // No entry whose URL ends in .sub may remain in the result.
            assertFalse(s.url.endsWith(".sub"));
        }
        // Five English entries remain from the first list and three from the second.
        assertEquals(5, addonEnglish);
        assertEquals(3, restEnglish);
        assertEquals("[Stremio] hg-fr-1.fre.srt", subs.get(5).label); // listed by both: the addon's entry stays
        // A tv query with season and episode gets one entry, and an empty id gets none.
        assertEquals(1, SubtitleApi.fetchSubtitles("tt8002001", "tv", 1, 1).size());
        assertTrue(SubtitleApi.fetchSubtitles("", "movie", 0, 0).isEmpty());
    }

    @Test
    public void subtitleParserReadsSrtAndVttAndToleratesABadTimestamp() {
        // The leading byte order mark is skipped, the italics tags are removed, and the two text
        // lines are joined with a newline.
        List<SubtitleParser.Cue> srt = SubtitleParser.parse("\uFEFF1\n00:00:01,500 --> 00:00:03,000\n<i>Two</i>\nlines\n\n2\n01:02:03,456 --> 01:02:04,000\nLast");
        assertEquals(2, srt.size());
        assertEquals(1500, srt.get(0).startMs);
        assertEquals("Two\nlines", srt.get(0).text);
        // 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456 ms.
        assertEquals(3723456, srt.get(1).startMs);

        // The WEBVTT header and the Kind line are skipped, and the minutes-seconds form 00:01.250
        // gives 1250 ms. The align setting after the end time is ignored.
        List<SubtitleParser.Cue> vtt = SubtitleParser.parse("WEBVTT\nKind: captions\n\n00:01.250 --> 00:02.000 align:start\nShort form\n\n00:00:03.000 --> 00:00:04.500\nLong form\n");
        assertEquals(2, vtt.size());
        assertEquals(1250, vtt.get(0).startMs);
        assertEquals(2000, vtt.get(0).endMs);
        assertEquals("Short form", vtt.get(0).text);
        assertEquals(4500, vtt.get(1).endMs);

        // An unreadable start time becomes 0 while the end time is still parsed, so the cue is
        // kept rather than dropped.
        List<SubtitleParser.Cue> bad = SubtitleParser.parse("1\nsoon --> 00:00:02,000\nText");
        assertEquals(0, bad.get(0).startMs);
        assertEquals(2000, bad.get(0).endMs);
    }
}
