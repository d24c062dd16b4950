/*
 * Robolectric tests on top of AppTest covering the home tabs' category rows, the movie filter grid
 * and its paging, search states and history, a person's page, poster rebinding, TmdbApi parsing
 * and DnsHelper's lookup order. Tests drive real activities and spin the main looper until the
 * Stubs answer. Some set Stubs.tmdb.slowMs or down for a stretch and reset them in finally,
 * because that object is shared with every later test. The helpers read titles from the view tree,
 * laying a RecyclerView out first so that its items have child views.
 */
package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.priverio.app.adapters.ContentAdapter;
import com.priverio.app.adapters.HistoryAdapter;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.MediaItem;
import com.priverio.app.utils.DnsHelper;
import com.priverio.app.utils.WatchHistoryManager;
import com.priverio.stubs.Stubs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CatalogueTest extends AppTest {

    /**
     * Reads each row's category_title in child order. A row child without that view makes
     * findViewById return null and the call throw.
     */
    private static List<String> rowTitles(LinearLayout rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.category_title)).getText().toString());
        }
        return out;
    }

    /** Lets every load of the tab arrive (they run at once), then checks that no row shows twice. */
    private static void eachRowOnce(LinearLayout rows) {
        // Waits by wall time rather than on a condition, because the check is that nothing more
        // arrives: a repeated row would only appear after a late load.
        settle(500);
        // The HashSet is smaller than the list exactly when some title repeats, and the message
        // prints every title to show which one.
        assertEquals(rowTitles(rows).toString(), new java.util.HashSet<>(rowTitles(rows)).size(), rowTitles(rows).size());
    }

    private static List<String> shownTitles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Lays the list out 20000 pixels tall so that many items get bound views; only bound items
        // have a child to read.
        layOut(rv, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.content_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void homeTabsShowTheirRowsAndTheFilterGridPages() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout rows = main.findViewById(R.id.categories_container);
        // Signing in first and waiting for these four rows means the Home tab's loads have landed
        // before the uniqueness check.
        waitFor(() -> rowTitles(rows).containsAll(List.of("Trending Movies", "Trending TV Shows", "Top Rated TV Shows", "Crime TV")));
        eachRowOnce(rows);
        TabLayout tabs = main.findViewById(R.id.home_tabs);

        // Tabs count from 0, and index 1 is the Movies tab, as the later checks for Popular Movies
        // and the filter bar show.
        tabs.getTabAt(1).select();
        tabs.getTabAt(3).select(); // before the Movies rows arrive: none of them shows here
        waitFor(() -> rowTitles(rows).containsAll(List.of("Korean Dramas", "Korean Movies", "Japanese Anime", "Bollywood", "Turkish Dramas")));
        // The wait ends once the wanted rows exist. The extra 300 ms gives late Movies answers
        // time to land in the wrong tab before the checks below.
        settle(300);
        assertFalse(rowTitles(rows).contains("Trending Movies"));
        assertFalse(rowTitles(rows).contains("Popular Movies"));

        tabs.getTabAt(1).select();
        waitFor(() -> rowTitles(rows).containsAll(List.of("Popular Movies", "Upcoming", "Sci-Fi Movies")));
        eachRowOnce(rows);
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_bar).getVisibility());
        RecyclerView grid = main.findViewById(R.id.filter_results_grid);
        Spinner genre = main.findViewById(R.id.spinner_genre), year = main.findViewById(R.id.spinner_year),
                sort = main.findViewById(R.id.spinner_sort);
        // slowMs delays each TMDB answer from the Stubs, so a later selection can overtake an
        // earlier one.
        Stubs.tmdb.slowMs = 300;
        try {
            genre.setSelection(9); // Fantasy: no film
            // With no Fantasy films, swipe_refresh goes GONE; waiting for that shows the Fantasy
            // selection was applied before Sci-Fi is picked.
            waitFor(() -> main.findViewById(R.id.swipe_refresh).getVisibility() == View.GONE);
            genre.setSelection(15); // Sci-Fi, while Fantasy's page is on its way
            waitFor(() -> grid.getAdapter().getItemCount() == 4);
            // The 400 ms is longer than slowMs, so Fantasy's delayed page has arrived too; the
            // count staying at 4 shows it did not replace the Sci-Fi results.
            settle(400);
        } finally {
            Stubs.tmdb.slowMs = 0;
        }
        assertEquals(4, grid.getAdapter().getItemCount());
        // The index is chosen so the selection is 2026 in any year the test runs. In 2026 it is 1
        // and in 2027 it is 2, which holds when entry 1 is the current year and each later entry
        // is one year earlier.
        year.setSelection(Calendar.getInstance().get(Calendar.YEAR) - 2026 + 1);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // The two 2026 Sci-Fi titles in the default order; choosing Top Rated below must reverse
        // them.
        assertEquals(List.of("Ghost Frequency", "Starfall Academy"), shownTitles(grid));
        sort.setSelection(1); // Top Rated
        waitFor(() -> shownTitles(grid).equals(List.of("Starfall Academy", "Ghost Frequency")));
        assertEquals(View.GONE, main.findViewById(R.id.swipe_refresh).getVisibility());

        // Top Rated alone: 20 films a page, less the one without a poster; scrolling loads page 2.
        genre.setSelection(0);
        // With the genre cleared but 2026 still chosen and Top Rated sorting, five films remain.
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        year.setSelection(0);
        waitFor(() -> grid.getAdapter().getItemCount() == 19);
        assertEquals("Quiet Atlas", shownTitles(grid).get(0));
        // Shrinking the grid to 800 pixels gives it room to scroll. 5000 pixels reaches its end,
        // which loads page 2 and adds four films to the 19.
        layOut(grid, 800);
        grid.scrollBy(0, 5000);
        waitFor(() -> grid.getAdapter().getItemCount() == 23);

        // Opening the third tab and then going back to Movies checks that revisiting a tab does
        // not add its rows a second time.
        tabs.getTabAt(2).select();
        waitFor(() -> rowTitles(rows).containsAll(List.of("Popular TV Shows", "Crime TV")));
        eachRowOnce(rows);
        tabs.getTabAt(1).select();
        waitFor(() -> rowTitles(rows).contains("Sci-Fi Movies"));
        eachRowOnce(rows);
    }

    @Test
    public void searchFindsTitlesSaysWhenNothingOrFailedAndKeepsRecentSearches() {
        signIn();
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_search);
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = main.findViewById(R.id.search_input);
        RecyclerView results = main.findViewById(R.id.search_results);
        TextView empty = main.findViewById(R.id.search_empty);
        assertEquals("Search movies & TV shows", empty.getText().toString());

        input.setText("HARB");
        // 600 ms of looper time passes the search's typing delay; without it the query would not
        // be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> results.getAdapter().getItemCount() == 2);
        // Upper-case HARB matches both titles, so matching ignores case. The film is listed before
        // the series.
        assertEquals(List.of("Harbor of Glass", "Glass Harbour: The Series"), shownTitles(results));

        // down makes the TMDB answers from the Stubs fail, and it is reset in finally just like
        // slowMs.
        Stubs.tmdb.down = true;
        try {
            input.setText("signal");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            waitFor(() -> "Search failed".contentEquals(empty.getText()));
            assertEquals(0, results.getAdapter().getItemCount()); // the last query's results are gone
        } finally {
            Stubs.tmdb.down = false;
        }

        // These checks run with no idling, so clearing the results and restoring the start text
        // for a one-letter query happens immediately.
        input.setText("h");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals("Search movies & TV shows", empty.getText().toString());

        input.setText("Mara Lindqvist"); // a person only: no film or series
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> "No results found".contentEquals(empty.getText()));

        input.setText("signal");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        // Called only to lay the list out, so that its first row exists to be clicked.
        shownTitles(results);
        results.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1002, detail.getIntExtra("tmdbId", 0));

        // Four queries ran, one failing and signal twice, yet the history shown below holds a
        // single entry.
        input.setText("");
        input.requestFocus();
        View history = main.findViewById(R.id.history_container);
        assertEquals(View.VISIBLE, history.getVisibility());
        RecyclerView historyRv = main.findViewById(R.id.history_recycler);
        assertEquals(1, historyRv.getAdapter().getItemCount());
        main.findViewById(R.id.history_clear).performClick();
        assertEquals(View.GONE, history.getVisibility());
        assertEquals("Search movies & TV shows", empty.getText().toString());

        input.setText("glass"); // the screen closes before the search's delay is out
        screen.pause().stop().destroy();
        // Idling past the delay after destroy lets the pending search fire against a closed
        // screen; any exception it raised would fail the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void personShowsTheirDetailsAndCreditsBestRatedFirstWithoutRepeats() {
        // Only the personId and a short name are passed, so the full name, dates and biography
        // checked below come from the loaded details.
        Intent in = new Intent(context(), PersonActivity.class).putExtra("personId", 101).putExtra("name", "Mara");
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, in).setup().get();
        TextView bio = person.findViewById(R.id.person_bio);
        // The biography becoming visible marks the person's load as finished.
        waitFor(() -> bio.getVisibility() == View.VISIBLE);
        assertEquals("Mara Lindqvist", ((TextView) person.findViewById(R.id.person_name)).getText().toString());
        assertEquals("Acting • 1984-03-12\nUppsala, Sweden", ((TextView) person.findViewById(R.id.person_known_for)).getText().toString());
        assertTrue(bio.getText().toString().startsWith("Mara Lindqvist is a Swedish actor"));
        assertEquals(List.of("The Last Signal", "The Cartographer", "Harbor of Glass", "Starfall Academy", "Red Ridge", "Pixel Heist", "Neon Pulse"),
                shownTitles(person.findViewById(R.id.person_movies_recycler)));
        // Series credits go to their own list, separate from the films above.
        assertEquals(List.of("Glass Harbour: The Series", "Outer Colony"), shownTitles(person.findViewById(R.id.person_tv_recycler)));

        Stubs.tmdb.slowMs = 300;
        try {
            // A second screen is built and torn down while its slowed request is still pending,
            // and settle lets that answer arrive after destroy.
            Robolectric.buildActivity(PersonActivity.class, in).setup().pause().stop().destroy(); // closed while loading
            settle(800);
        } finally {
            Stubs.tmdb.slowMs = 0;
        }
    }

    @Test
    public void aRecycledRowShowsNoEarlierPoster() throws Exception {
        // Real fetchDetail calls fill in the items. Clearing one poster path gives a row with no
        // image to load.
        MediaItem withPoster = TmdbApi.fetchDetail(1001, "movie"), without = TmdbApi.fetchDetail(1002, "movie");
        without.posterPath = null;
        ContentAdapter content = new ContentAdapter(List.of(withPoster, without), null);
        WatchHistoryManager.HistoryItem watched = new WatchHistoryManager.HistoryItem(), unseen = new WatchHistoryManager.HistoryItem();
        watched.posterPath = withPoster.posterPath;
        HistoryAdapter history = new HistoryAdapter(List.of(watched, unseen), null);
        // The same check runs for both adapters, each paired with the id of its poster view.
        for (Object[] each : new Object[][]{{content, R.id.poster_image}, {history, R.id.history_poster}}) {
            @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) each[0];
            RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(context()), 0);
            layOut(row.itemView, 600);
            adapter.bindViewHolder(row, 0);
            android.widget.ImageView poster = row.itemView.findViewById((Integer) each[1]);
            // Binding row 0 loads its poster asynchronously. Rebinding the same holder to the
            // posterless item must leave the image empty rather than keep the old picture.
            waitFor(() -> poster.getDrawable() != null);
            adapter.bindViewHolder(row, 1);
            assertNull(poster.getDrawable());
        }
    }

    @Test
    public void tmdbCallsReadDetailsSeasonsIdsTrailersAndDiscover() throws Exception {
        MediaItem film = TmdbApi.fetchDetail(1001, "movie");
        assertEquals("Harbor of Glass", film.title);
        assertEquals(List.of(53, 18), film.genreIds);
        assertEquals("Mara Lindqvist", film.cast.getJSONObject(0).getString("name"));
        MediaItem series = TmdbApi.fetchDetail(2001, "tv");
        assertEquals(2, series.numberOfSeasons);
        assertEquals(5, series.numberOfEpisodes);
        // An unknown id makes the Stubs answer 404, and fetchDetail throws an Exception whose
        // message is that status.
        try {
            TmdbApi.fetchDetail(999999, "movie");
            fail();
        } catch (Exception e) {
            assertEquals("HTTP 404", e.getMessage());
        }

        List<MediaItem> similar = TmdbApi.fetchSimilar(1004, "movie");
        assertEquals("Small Giants", similar.get(0).title); // shares Animation and Family
        JSONArray episodes = TmdbApi.fetchSeasonEpisodes(2001, 2);
        assertEquals(2, episodes.length());
        assertEquals("Glass 2.1", episodes.getJSONObject(0).getString("name"));
        assertEquals("tt9001001", TmdbApi.getImdbId(1001, "movie"));
        assertEquals("tt8002001", TmdbApi.fetchExternalIds(2001, "tv").getString("imdb_id"));
        assertEquals("tt9001001", TmdbApi.getTitleInfo(1001, "movie").getJSONObject("external_ids").getString("imdb_id"));

        assertEquals("https://www.youtube.com/watch?v=trailer1001", TmdbApi.fetchTrailerUrl(1001, "movie"));
        // Ids 1002 and 1003 show that other kinds of video are used when there is no trailer, and
        // 1004 shows that no video at all gives null.
        assertEquals("https://www.youtube.com/watch?v=teaser1002", TmdbApi.fetchTrailerUrl(1002, "movie"));
        assertEquals("https://www.youtube.com/watch?v=feat1003", TmdbApi.fetchTrailerUrl(1003, "movie"));
        assertNull(TmdbApi.fetchTrailerUrl(1004, "movie"));

        List<String> animated = new ArrayList<>();
        for (MediaItem m : TmdbApi.fetchByGenre(16, "movie", 1)) animated.add(m.title);
        assertEquals(List.of("Small Giants", "Paper Lanterns"), animated);
        List<MediaItem> korean = TmdbApi.fetchByCountry("KR", "tv", 1);
        assertEquals(1, korean.size());
        assertEquals("tv", korean.get(0).mediaType);
        // A page past the end gives an empty list rather than an error.
        assertTrue(TmdbApi.fetchByCountry("KR", "tv", 2).isEmpty());
    }

    @Test
    public void dnsResolvesOverHttpsCachesAndFallsBackToTheSystem() throws Exception {
        // questions counts DoH requests across all tests, so every check here is relative to its
        // value at this point.
        int asked = Stubs.doh.questions.get();
        assertEquals(List.of(InetAddress.getByName("127.0.0.1")), DnsHelper.getInstance().lookup("catalogue.priverio.test"));
        assertEquals(asked + 1, Stubs.doh.questions.get());
        DnsHelper.getInstance().lookup("catalogue.priverio.test");
        assertEquals(asked + 1, Stubs.doh.questions.get()); // from the cache

        DnsHelper.getInstance().lookup("localhost");
        assertEquals(asked + 1, Stubs.doh.questions.get()); // a local name never asks DoH

        String host = InetAddress.getLocalHost().getHostName(); // unknown to DoH, known to the system
        assertFalse(DnsHelper.getInstance().lookup(host).isEmpty());
        // A name unknown to DoH still costs one DoH question before the system resolver answers
        // it.
        assertEquals(asked + 2, Stubs.doh.questions.get());
        try {
            // A name unknown to both sources ends in UnknownHostException, and its message names
            // both sources that were tried.
            DnsHelper.getInstance().lookup("nothing.priverio.invalid");
            fail();
        } catch (UnknownHostException e) {
            assertTrue(e.getMessage().contains("via DoH and system DNS"));
        }
    }
}
