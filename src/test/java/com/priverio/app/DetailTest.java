/*
 * Robolectric tests of DetailActivity on top of AppTest, each opening it with the intent built by
 * detailOf and waiting until its loads arrive. They check what a film and a series display, which
 * intents the buttons and lists start, and how saved watch progress feeds the play intent and the
 * episode bars. One test turns a choice in the download dialog into a queued item, which
 * DownloadTest's helpers then finish and probe.
 */
package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priverio.app.models.DownloadItem;
import com.priverio.app.utils.WatchHistoryManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DetailTest extends AppTest {

    /**
     * Packs the extras DetailActivity reads at start; the poster and backdrop are fixed paths that
     * no check depends on.
     */
    static Intent detailOf(int id, String type, String title) {
        return new Intent(context(), DetailActivity.class).putExtra("tmdbId", id).putExtra("mediaType", type)
                .putExtra("title", title).putExtra("poster", "/p.jpg").putExtra("backdrop", "/b.jpg");
    }

    @Test
    public void aFilmShowsDetailsCastSimilarTrailerFavouriteAndPlay() {
        // Saving 42 of 120 seconds before opening the screen makes the play intent carry that
        // position as resumePosition.
        new WatchHistoryManager(context()).saveProgress(1001, "movie", "Harbor of Glass", "/m1001.jpg", "/mb1001.jpg", 0, 0, 42000, 120000);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailOf(1001, "movie", "Harbor of Glass")).setup().get();
        assertEquals("Harbor of Glass", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        Button trailer = detail.findViewById(R.id.detail_trailer);
        // The trailer button and the similar label both becoming visible shows that the trailer
        // and similar loads have arrived.
        waitFor(() -> trailer.getVisibility() == View.VISIBLE && detail.findViewById(R.id.detail_similar_label).getVisibility() == View.VISIBLE);
        assertEquals("2026  •  ★ 7.9", ((TextView) detail.findViewById(R.id.detail_meta)).getText().toString());
        assertEquals("Harbor of Glass: a story told in 2026.", ((TextView) detail.findViewById(R.id.detail_overview)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_progress).getVisibility());

        trailer.performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=trailer1001", video.getDataString());

        RecyclerView cast = detail.findViewById(R.id.detail_cast);
        // The cast list has children to click only after it is laid out.
        layOut(cast, 2000);
        cast.getChildAt(0).performClick();
        Intent person = shadowOf(detail).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(101, person.getIntExtra("personId", 0));
        assertEquals("Mara Lindqvist", person.getStringExtra("name"));

        RecyclerView similar = detail.findViewById(R.id.detail_similar);
        layOut(similar, 2000);
        android.widget.ImageView poster = similar.getChildAt(0).findViewById(R.id.poster_image);
        waitFor(() -> poster.getDrawable() != null); // from the image host
        similar.getChildAt(0).performClick();
        Intent other = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(1007, other.getIntExtra("tmdbId", 0)); // shares Thriller, the most popular other

        Button favourite = detail.findViewById(R.id.detail_favorite);
        assertEquals("♡ Save", favourite.getText().toString());
        // A second screen for the same film reads the favourite as saved, so the click is stored
        // beyond the first screen.
        favourite.performClick();
        DetailActivity again = Robolectric.buildActivity(DetailActivity.class, detailOf(1001, "movie", "Harbor of Glass")).setup().get();
        assertEquals("♥ Saved", ((Button) again.findViewById(R.id.detail_favorite)).getText().toString());

        detail.findViewById(R.id.detail_play).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1001, play.getIntExtra("tmdbId", 0));
        assertEquals("movie", play.getStringExtra("mediaType"));
        assertEquals("Harbor of Glass", play.getStringExtra("title"));
        assertEquals("/m1001.jpg", play.getStringExtra("poster"));
        assertEquals(42000, play.getLongExtra("resumePosition", 0));
    }

    @Test
    public void aSeriesShowsSeasonsAndEpisodesWithProgressAndPlaysTheChosenOne() {
        // Saved progress of 30 of 60 seconds on season 1, episode 2 drives that episode's bar and
        // the resume position.
        new WatchHistoryManager(context()).saveProgress(2001, "tv", "Glass Harbour: The Series", "/t.jpg", "/tb.jpg", 1, 2, 30000, 60000);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailOf(2001, "tv", "Glass Harbour: The Series")).setup().get();
        LinearLayout episodes = detail.findViewById(R.id.detail_episodes);
        waitFor(() -> episodes.getChildCount() == 3);
        Spinner seasons = detail.findViewById(R.id.detail_season_spinner);
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals("E2  Glass 1.2", ((TextView) ((ViewGroup) episodes.getChildAt(1)).getChildAt(0)).getText().toString());
        // Only a watched episode gets a second child, its ProgressBar: the first row has just its
        // title, and 30000 of 60000 ms gives 50.
        assertEquals(1, ((ViewGroup) episodes.getChildAt(0)).getChildCount());
        ProgressBar watched = (ProgressBar) ((ViewGroup) episodes.getChildAt(1)).getChildAt(1);
        assertEquals(50, watched.getProgress());

        // Clicking the row chooses the episode that the play button then starts.
        episodes.getChildAt(1).performClick();
        detail.findViewById(R.id.detail_play).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, play.getIntExtra("season", 0));
        assertEquals(2, play.getIntExtra("episode", 0));
        assertEquals(30000, play.getLongExtra("resumePosition", 0));

        // Index 1 is the second season; selecting it reloads the list with that season's two
        // episodes.
        seasons.setSelection(1);
        waitFor(() -> episodes.getChildCount() == 2);
        assertEquals("E1  Glass 2.1", ((TextView) ((ViewGroup) episodes.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void downloadOffersEachSourceAndQualityAndQueuesTheChosenVariant() throws Exception {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailOf(1001, "movie", "Harbor of Glass")).setup().get();
        detail.findViewById(R.id.detail_download).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(8, list.getAdapter().getCount()); // two HLS masters give two qualities each
        String low = (String) list.getAdapter().getItem(1);
        assertTrue(low, low.startsWith("Vidzee 1 HLS  •  90P  •  ~"));
        // Item 1 is the low quality of the first HLS source, and clicking it queues the download
        // with no further dialog.
        shadowOf(list).performItemClick(1);

        // get(0) is this download, because freshApp replaced the manager before the test.
        DownloadItem item = downloads().getDownloads().get(0);
        assertEquals("90P", item.quality);
        assertEquals("hls", item.streamType);
        assertTrue(item.streamUrl.endsWith("/media/low/index.m3u8"));
        assertNotNull(item.audioUrl);
        assertTrue(item.audioUrl.endsWith("/media/audio/index.m3u8")); // the group's default language
        // fileSize is already above 0 before the download runs.
        assertTrue(item.fileSize > 0);
        DownloadTest.finished(item); // the low variant with its separate audio
        assertEquals("Completed", item.getStateText());
        // Probing the one output file finds both an audio and a video track lasting two seconds,
        // so the separate audio ended up in the same file.
        assertEquals("[audio/mp4a-latm, video/avc] 2.0s", DownloadTest.probe(new java.io.File(item.filePath)));
    }
}
