/*
 * Builds the home tab: a vertical stack of horizontal rows of titles for the selected tab (All,
 * Movies, TV Shows, Countries), topped by a Continue Watching row built from the local watch
 * history. Each category row is fetched on a four-thread pool and handed back to the main thread
 * through a Handler, and a load counter drops rows from a superseded load. On the Movies and TV
 * tabs, three spinners (genre, year, sort) can replace the rows with a paged discover grid that
 * fetches further pages as the user scrolls near its end. The filtersActive flag decides which of
 * the two views is shown and blocks category reloads while the grid is up. onResume rebuilds the
 * Continue Watching row and pushes a fresh progress map to every adapter.
 */
package com.priverio.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priverio.app.adapters.ContentAdapter;
import com.priverio.app.adapters.HistoryAdapter;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.MediaItem;
import com.priverio.app.utils.ThemeManager;
import com.priverio.app.utils.WatchHistoryManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home tab — loads TMDB category rows (fetched concurrently),
 * with tabbed filtering (All / Movies / TV / Countries) and
 * a dynamic filter bar (Genre / Year / Sort) for Movies & TV tabs.
 */
public class HomeFragment extends Fragment {

    /**
     * Holds the row views; when watch history is not empty, the Continue Watching row sits at
     * index 0.
     */
    private LinearLayout container;
    private SwipeRefreshLayout swipeRefresh;
    private TabLayout tabLayout;

    /**
     * Tab position in the order the tabs are added: 0 All, 1 Movies, 2 TV Shows, 3 Countries.
     */
    private int currentTab = 0;

    /**
     * Background results are posted through this main-thread handler before they touch views or
     * lists.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each category fetch and each discover page is queued here, with at most four running at
     * once; the pool is shut down in onDestroy.
     */
    private final ExecutorService exec = Executors.newFixedThreadPool(4);

    // ─── Filter bar ──────────────────────────────────────────────────────
    private LinearLayout filterBar;
    private Spinner spinnerGenre, spinnerYear, spinnerSort;
    private RecyclerView filterResultsGrid;
    private ContentAdapter filterAdapter;

    // Current filter state
    private int selectedGenreId = 0;
    /**
     * 0 means no year filter; any other value is a calendar year.
     */
    private int selectedYear = 0;
    private String selectedSort = "popularity.desc";
    /**
     * 1-based page number sent to fetchDiscover; loadNextFilterPage raises it and a failed page
     * lowers it again.
     */
    private int filterPage = 1;
    private boolean filterLoading = false;
    // Counts discover requests; only the latest one's result is shown.
    private int filterRequests = 0;
    /**
     * Set false when a page comes back empty, which stops the scroll listener from asking for
     * more.
     */
    private boolean filterHasMore = true;
    private final List<MediaItem> filterResults = new ArrayList<>();
    /**
     * While true the discover grid is shown in place of the rows, and loadCategories does nothing.
     */
    private boolean filtersActive = false;
    /**
     * While true, spinner selection reports are ignored so that programmatic changes do not start
     * a filter load.
     */
    private boolean suppressFilterChange = false;

    // ─── Sort options ────────────────────────────────────────────────────
    private static final String[] SORT_LABELS = {
            "Most Popular", "Top Rated", "Newest First", "Oldest First", "Revenue"};
    /**
     * Matched to SORT_LABELS by index, since a sort spinner position is looked up here directly.
     */
    private static final String[] SORT_VALUES = {
            "popularity.desc", "vote_average.desc",
            "primary_release_date.desc", "primary_release_date.asc",
            "revenue.desc"};

    // Progress map cached on each category load
    private Map<Integer, Integer> cachedProgressMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent, @Nullable Bundle b) {
        // The grid is set up before the spinners because the spinner listener reaches
        // onFilterChanged, which uses filterAdapter.
        View v = inflater.inflate(R.layout.fragment_home, parent, false);
        container = v.findViewById(R.id.categories_container);
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        tabLayout = v.findViewById(R.id.home_tabs);

        // Filter bar views
        filterBar = v.findViewById(R.id.filter_bar);
        spinnerGenre = v.findViewById(R.id.spinner_genre);
        spinnerYear = v.findViewById(R.id.spinner_year);
        spinnerSort = v.findViewById(R.id.spinner_sort);
        filterResultsGrid = v.findViewById(R.id.filter_results_grid);

        swipeRefresh.setColorSchemeColors(ThemeManager.getAccent(getContext()));
        swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeManager.getSurface(getContext()));
        // Pull-to-refresh reloads the rows of the current tab.
        swipeRefresh.setOnRefreshListener(this::loadCategories);

        // Setup TabLayout
        tabLayout.addTab(tabLayout.newTab().setText("All"));
        tabLayout.addTab(tabLayout.newTab().setText("Movies"));
        tabLayout.addTab(tabLayout.newTab().setText("TV Shows"));
        tabLayout.addTab(tabLayout.newTab().setText("Countries"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                // Tab changes go through onTabChanged, which also decides whether the filter bar
                // is shown.
                onTabChanged();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting Movies or TV clears any filter first, so the reload is not blocked
                // by filtersActive.
                if (currentTab == 1 || currentTab == 2) resetFilters();
                loadCategories();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
        ThemeManager.applyToTabs(tabLayout, getContext());
        v.setBackgroundColor(ThemeManager.getBackground(getContext()));
        filterBar.setBackgroundColor(ThemeManager.getBackground(getContext()));

        setupFilterGrid();
        setupSpinners();
        // First load, for the All tab, since currentTab starts at 0.
        loadCategories();
        return v;
    }

    // ─── Tab change handling ─────────────────────────────────────────────

    private void onTabChanged() {
        // Filters are reset on every switch to Movies or TV because a genre position refers to a
        // different id list on each tab; the genre spinner is then refilled for the new
        // currentTab.
        if (currentTab == 1 || currentTab == 2) {
            showFilterBar(true);
            resetFilters();
            populateGenreSpinner(); // Update genres for Movies/TV
        } else {
            showFilterBar(false);
        }
        loadCategories();
    }

    private void showFilterBar(boolean show) {
        // Hiding the bar also clears filtersActive so that the following loadCategories is not
        // skipped.
        filterBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            filterResultsGrid.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
            filtersActive = false;
        }
    }

    // ─── Filter Bar setup ────────────────────────────────────────────────

    private void setupSpinners() {
        Context ctx = getContext();
        if (ctx == null) return;

        // Style filter bar background
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(ThemeManager.getSurface(ctx));
        // Rounded bar behind the spinners; this replaces the plain background color set in
        // onCreateView.
        barBg.setCornerRadius(dp(12));
        filterBar.setBackground(barBg);

        // Genre spinner
        populateGenreSpinner();

        // Year spinner
        List<String> years = new ArrayList<>();
        years.add("All Years");
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        // Position 0 is All Years and position p is the current year minus (p - 1), down to 1970;
        // onFilterChanged inverts this, so with current year Y, position 3 means Y - 2.
        for (int y = curYear; y >= 1970; y--) years.add(String.valueOf(y));
        spinnerYear.setAdapter(createThemedAdapter(years));
        styleSpinner(spinnerYear);

        // Sort spinner
        List<String> sortLabels = new ArrayList<>();
        // Labels go in SORT_LABELS order so a spinner position indexes SORT_VALUES.
        for (String s : SORT_LABELS) sortLabels.add(s);
        spinnerSort.setAdapter(createThemedAdapter(sortLabels));
        styleSpinner(spinnerSort);

        // Apply listeners
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (suppressFilterChange) return;
                onFilterChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        };
        spinnerGenre.setOnItemSelectedListener(listener);
        spinnerYear.setOnItemSelectedListener(listener);
        spinnerSort.setOnItemSelectedListener(listener);
    }

    private void populateGenreSpinner() {
        if (getContext() == null) return;
        List<String> genres = new ArrayList<>();
        genres.add("All Genres");
        // Position 0 is All Genres, so genre position p names index p - 1; onFilterChanged reads
        // the id at that same index of TV_GENRES or MOVIE_GENRES.
        String[] genreArr = (currentTab == 2) ? TmdbApi.TV_GENRE_NAMES : TmdbApi.MOVIE_GENRE_NAMES;
        for (String g : genreArr) genres.add(g);

        // setAdapter on a spinner can fire onItemSelected. The flag covers only a report made
        // during the call; the Spinner reports its selection again at its next layout, which
        // onFilterChanged ignores while no filter was active.
        suppressFilterChange = true;
        spinnerGenre.setAdapter(createThemedAdapter(genres));
        styleSpinner(spinnerGenre);
        suppressFilterChange = false;
    }

    /**
     * Pill-shaped background with a faint accent outline, plus a matching popup background.
     */
    private void styleSpinner(Spinner spinner) {
        Context ctx = getContext();
        if (ctx == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemeManager.getSurface(ctx));
        bg.setCornerRadius(dp(24));
        bg.setStroke(dp(1), ThemeManager.getAccentWithAlpha(ctx, 60));
        spinner.setBackground(bg);
        spinner.setPadding(dp(14), dp(6), dp(14), dp(6));
        spinner.setPopupBackgroundDrawable(createPopupBackground(ctx));
    }

    private GradientDrawable createPopupBackground(Context ctx) {
        GradientDrawable popup = new GradientDrawable();
        popup.setColor(ThemeManager.getSurface(ctx));
        popup.setCornerRadius(dp(12));
        popup.setStroke(dp(1), ThemeManager.getAccentWithAlpha(ctx, 40));
        return popup;
    }

    /**
     * The closed spinner shows 13sp text in the primary text color; dropdown rows use 14sp text on
     * the surface color with larger padding.
     */
    private ArrayAdapter<String> createThemedAdapter(List<String> items) {
        Context ctx = getContext();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                android.R.layout.simple_spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(ThemeManager.getTextPrimary(ctx));
                tv.setTextSize(13);
                tv.setPadding(dp(4), 0, dp(4), 0);
                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                tv.setTextColor(ThemeManager.getTextPrimary(ctx));
                tv.setBackgroundColor(ThemeManager.getSurface(ctx));
                tv.setPadding(dp(16), dp(12), dp(16), dp(12));
                tv.setTextSize(14);
                return tv;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // ─── Filter Grid setup ───────────────────────────────────────────────

    private void setupFilterGrid() {
        filterAdapter = new ContentAdapter(filterResults, this::openDetail, true);
        // Columns come from the screen width in dp divided by 128, at least 3: a 1080 px screen at
        // density 2.625 is 411 dp, giving 3 columns; 1600 px at density 2 is 800 dp, giving 6.
        int spanCount = Math.max(3, (int) (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density) / 128);
        GridLayoutManager glm = new GridLayoutManager(getContext(), spanCount);
        filterResultsGrid.setLayoutManager(glm);
        filterResultsGrid.setAdapter(filterAdapter);

        filterResultsGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls count, and nothing is asked for while a page is loading or
                // after the last page.
                if (dy <= 0 || filterLoading || !filterHasMore) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int total = lm.getItemCount();
                int lastVisible = lm.findLastVisibleItemPosition();
                // The next page is asked for once the last visible item is within six of the end:
                // with 40 items loaded, position 34 triggers it.
                if (lastVisible >= total - 6) {
                    loadNextFilterPage();
                }
            }
        });
    }

    // ─── Filter orchestration ────────────────────────────────────────────

    private void onFilterChanged() {
        int genrePos = spinnerGenre.getSelectedItemPosition();
        int yearPos = spinnerYear.getSelectedItemPosition();
        int sortPos = spinnerSort.getSelectedItemPosition();

        int[][] genres = (currentTab == 2) ? TmdbApi.TV_GENRES : TmdbApi.MOVIE_GENRES;
        // Position 0, or a position past the end of the id list, means no genre filter (id 0).
        selectedGenreId = (genrePos > 0 && genrePos - 1 < genres.length) ? genres[genrePos - 1][0] : 0;

        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        // Position 1 maps to the current year, position 2 to the year before, and so on.
        selectedYear = (yearPos > 0) ? curYear - (yearPos - 1) : 0;

        // Falls back to popularity when the sort spinner has no valid selection.
        selectedSort = (sortPos >= 0 && sortPos < SORT_VALUES.length) ? SORT_VALUES[sortPos] : "popularity.desc";

        // Any sort other than the first (Most Popular) counts as an active filter even with no
        // genre or year chosen.
        boolean anyActive = selectedGenreId > 0 || selectedYear > 0 || sortPos > 0;

        if (anyActive) {
            filtersActive = true;
            swipeRefresh.setVisibility(View.GONE);
            filterResultsGrid.setVisibility(View.VISIBLE);
            // A new filter always starts again at page 1 with an empty grid.
            filterPage = 1;
            filterHasMore = true;
            filterResults.clear();
            filterAdapter.notifyDataSetChanged();
            // A request still in flight for the previous filter is superseded, not waited for.
            filterLoading = false;
            loadFilterResults();
        } else if (filtersActive) {
            // Only a change back from active filters reloads the rows: a Spinner also reports its
            // selection at its next layout, which must not load the tab's rows again.
            filtersActive = false;
            filterResultsGrid.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
            loadCategories();
        }
    }

    private void loadFilterResults() {
        // This keeps only one discover request in flight for paging. The flag is cleared on the
        // main thread in both the success and failure paths of the latest request, so paging can
        // resume; a superseded request's result is dropped.
        if (filterLoading) return;
        filterLoading = true;
        // The number of this request; the posted result is applied only if no newer request has
        // been made since.
        final int request = ++filterRequests;
        // Tab 2 asks for TV discover results; every other tab asks for movies.
        final String type = (currentTab == 2) ? "tv" : "movie";
        exec.execute(() -> {
            try {
                List<MediaItem> items = TmdbApi.fetchDiscover(
                        type, selectedGenreId, selectedYear, selectedSort, filterPage);
                handler.post(() -> {
                    // Results posted after the fragment is detached, or for a filter that has
                    // changed since, are dropped.
                    if (!isAdded() || request != filterRequests) return;
                    // An empty page marks the end of the results.
                    if (items.isEmpty()) {
                        filterHasMore = false;
                    } else {
                        // New items are appended after the current ones, so only the inserted
                        // range is announced to the adapter.
                        int startPos = filterResults.size();
                        filterResults.addAll(items);
                        filterAdapter.notifyItemRangeInserted(startPos, items.size());
                    }
                    filterLoading = false;
                });
            } catch (Throwable e) {
                Log.e("HomeFragment", "Filter fetch failed", e);
                handler.post(() -> {
                    // filterHasMore is left alone on failure, so a later scroll can ask for the
                    // page again.
                    if (request != filterRequests) return;
                    filterLoading = false;
                    // A failed next page is asked for again at the next scroll.
                    if (filterPage > 1) filterPage--;
                });
            }
        });
    }

    private void loadNextFilterPage() {
        // The page number advances before the request is made, so loadFilterResults always fetches
        // filterPage; a failure steps it back.
        filterPage++;
        loadFilterResults();
    }

    private void resetFilters() {
        // The flag covers the setSelection calls, so resetting the spinners does not itself start
        // a filter load.
        suppressFilterChange = true;
        if (spinnerGenre != null) spinnerGenre.setSelection(0);
        if (spinnerYear != null) spinnerYear.setSelection(0);
        if (spinnerSort != null) spinnerSort.setSelection(0);
        suppressFilterChange = false;

        // Values match a fresh start: no genre, no year, popularity sort, page 1.
        selectedGenreId = 0;
        selectedYear = 0;
        selectedSort = "popularity.desc";
        filterPage = 1;
        filterHasMore = true;
        filterResults.clear();
        if (filterAdapter != null) filterAdapter.notifyDataSetChanged();
        filtersActive = false;
        if (filterResultsGrid != null) filterResultsGrid.setVisibility(View.GONE);
        if (swipeRefresh != null) swipeRefresh.setVisibility(View.VISIBLE);
    }

    // ─── Category loading ────────────────────────────────────────────────

    private void loadCategories() {
        // While the discover grid is shown the rows stay untouched.
        if (filtersActive) return;

        // Clearing the container also removes the previous Continue Watching row, which is rebuilt
        // below.
        container.removeAllViews();
        // Rows of an earlier load that arrive after this one began are dropped.
        final int load = ++categoryLoads;
        // Only adapters of the current load are kept, so onResume updates just the visible rows.
        contentAdapters.clear();
        swipeRefresh.setRefreshing(true);

        // Load the progress map once for all rows of this load
        if (getContext() != null) {
            // The progress map is read once here and given to every row adapter of this load.
            cachedProgressMap = new WatchHistoryManager(getContext()).getProgressMap();
        }

        // Continue watching first
        addContinueWatchingRow();

        // Select categories based on tab
        String[][] categories;
        // The tab picks its category table; the Countries tab and All share this loader but differ
        // in table.
        switch (currentTab) {
            case 1:
                categories = TmdbApi.MOVIE_CATEGORIES;
                break;
            case 2:
                categories = TmdbApi.TV_CATEGORIES;
                break;
            case 3:
                categories = TmdbApi.COUNTRY_CATEGORIES;
                break;
            default:
                categories = TmdbApi.HOME_CATEGORIES;
                break;
        }

        // Each entry is title, path, extra; one pool task per entry, and rows are appended in the
        // order their fetches finish, not in table order.
        for (String[] cat : categories) {
            final String title = cat[0];
            final String path = cat[1];
            final String extra = cat[2];
            exec.execute(() -> {
                try {
                    Log.d("HomeFragment", "Fetching: " + title + " path=" + path);
                    List<MediaItem> items = TmdbApi.fetchCategory(path, extra);
                    Log.d("HomeFragment", "Got " + items.size() + " items for: " + title);
                    handler.post(() -> {
                        // Rows whose load has been superseded, for example by a tab switch, are
                        // not added.
                        if (load == categoryLoads) addCategoryRow(title, items);
                    });
                } catch (Throwable e) {
                    // A failed category is only logged and its row is left out.
                    Log.e("HomeFragment", "Failed to load category: " + title, e);
                }
            });
        }

        // The refresh indicator is stopped after a fixed three seconds, whether or not the fetches
        // are done.
        handler.postDelayed(() -> {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        }, 3000);
    }

    private void addCategoryRow(String title, List<MediaItem> items) {
        // The row arrives through a posted task, so it is skipped if the fragment is no longer
        // added; empty categories get no row.
        if (!isAdded() || items.isEmpty()) return;
        View row = LayoutInflater.from(getContext())
                .inflate(R.layout.item_category, container, false);
        TextView tvTitle = row.findViewById(R.id.category_title);
        RecyclerView rv = row.findViewById(R.id.category_recycler);
        tvTitle.setText(title);
        tvTitle.setTextColor(ThemeManager.getTextPrimary(getContext()));
        rv.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                // Pull-to-refresh is disabled while a row is scrolling and enabled again once it
                // is idle.
                swipeRefresh.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        ContentAdapter adapter = new ContentAdapter(items, this::openDetail);
        if (cachedProgressMap != null) adapter.setProgressMap(cachedProgressMap);
        // Recorded so onResume can update its progress overlay.
        contentAdapters.add(adapter);
        rv.setAdapter(adapter);
        container.addView(row);
    }

    private final List<ContentAdapter> contentAdapters = new ArrayList<>();
    private int categoryLoads = 0;

    private void openDetail(MediaItem item) {
        Intent intent = new Intent(getContext(), DetailActivity.class);
        // DetailActivity receives the TMDB id, media type, title, and image paths as extras.
        intent.putExtra("tmdbId", item.id);
        intent.putExtra("mediaType", item.mediaType);
        intent.putExtra("title", item.title);
        intent.putExtra("poster", item.posterPath);
        intent.putExtra("backdrop", item.backdropPath);
        startActivity(intent);
    }

    /**
     * Adds nothing when history is empty or the fragment is not attached to a context.
     */
    private void addContinueWatchingRow() {
        if (!isAdded() || getContext() == null) return;

        WatchHistoryManager historyManager = new WatchHistoryManager(getContext());
        List<WatchHistoryManager.HistoryItem> history = historyManager.getHistory();
        if (history.isEmpty()) return;

        View row = LayoutInflater.from(getContext())
                .inflate(R.layout.item_category, container, false);
        TextView tvTitle = row.findViewById(R.id.category_title);
        RecyclerView rv = row.findViewById(R.id.category_recycler);
        tvTitle.setText("Continue Watching");
        tvTitle.setTextColor(ThemeManager.getTextPrimary(getContext()));
        rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                swipeRefresh.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        // Tapping a history entry goes straight to PlayerActivity with its season, episode, and
        // saved position in milliseconds.
        HistoryAdapter adapter = new HistoryAdapter(history, entry -> {
            Intent intent = new Intent(getContext(), PlayerActivity.class);
            intent.putExtra("tmdbId", entry.tmdbId);
            intent.putExtra("mediaType", entry.mediaType);
            intent.putExtra("season", entry.season);
            intent.putExtra("episode", entry.episode);
            intent.putExtra("title", entry.title);
            intent.putExtra("poster", entry.posterPath);
            intent.putExtra("backdrop", entry.backdropPath);
            intent.putExtra("resumePosition", entry.positionMs);
            startActivity(intent);
        });
        rv.setAdapter(adapter);

        // Inserted at index 0 so it stays above rows that are already present.
        container.addView(row, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The row is rebuilt only when some rows exist; an old Continue Watching row is found by
        // its title text at index 0 and removed, so the new one shows the latest history.
        if (container != null && container.getChildCount() > 0) {
            View firstChild = container.getChildAt(0);
            if (firstChild != null) {
                TextView tvTitle = firstChild.findViewById(R.id.category_title);
                if (tvTitle != null && "Continue Watching".equals(tvTitle.getText().toString())) {
                    container.removeViewAt(0);
                }
            }
            addContinueWatchingRow();
        }

        // Refresh progress overlays on resume
        if (getContext() != null) {
            // A fresh progress map is read on each resume and given to every current row adapter
            // and to the filter grid.
            Map<Integer, Integer> pm = new WatchHistoryManager(getContext()).getProgressMap();
            for (ContentAdapter a : contentAdapters) {
                a.setProgressMap(pm);
            }
            if (filterAdapter != null) filterAdapter.setProgressMap(pm);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued fetches finish but rejects new ones; their posted results are
        // checked against isAdded or a load counter.
        exec.shutdown();
    }

    private int dp(float dp) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 gives 31.5 + 0.5 = 32 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
