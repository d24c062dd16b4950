/*
 * Provides a movie and TV search screen. Edits to the search box are debounced through a
 * main-looper handler, then TmdbApi.search runs on a single-thread executor and its results fill a
 * three-column grid. While the box is empty and focused, the saved search history from
 * SearchHistoryManager is listed instead, with showHistory and hideHistory swapping between the
 * two lists. Opening a result records it in the history and starts DetailActivity. onResume
 * refreshes the history and the watch progress, and onDestroy cancels the waiting search and shuts
 * the executor down.
 */
package com.priverio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priverio.app.adapters.ContentAdapter;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.MediaItem;
import com.priverio.app.utils.SearchHistoryManager;
import com.priverio.app.utils.ThemeManager;
import com.priverio.app.utils.WatchHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchFragment extends Fragment {

    private EditText searchInput;
    private RecyclerView resultsRv;
    private ContentAdapter adapter;
    private ProgressBar progress;
    private TextView emptyText;
    /**
     * The list handed to ContentAdapter; it is changed in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<MediaItem> results = new ArrayList<>();
    /**
     * Bound to the main thread; it both delays searches and brings results back from the executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The search last scheduled by the text watcher; it is removed on each edit so only the latest
     * text gets searched.
     */
    private Runnable pendingSearch;
    /**
     * One worker thread, so searches run one after another in the order they were submitted.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private LinearLayout historyContainer;
    private TextView historyTitle, historyClear;
    private RecyclerView historyRv;
    private SearchHistoryAdapter historyAdapter;
    /**
     * SearchHistoryAdapter holds this same list object, so showHistory refills it in place instead
     * of replacing it.
     */
    private final List<SearchHistoryManager.SearchEntry> historyEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        searchInput = v.findViewById(R.id.search_input);
        resultsRv = v.findViewById(R.id.search_results);
        progress = v.findViewById(R.id.search_progress);
        emptyText = v.findViewById(R.id.search_empty);
        historyContainer = v.findViewById(R.id.history_container);
        historyTitle = v.findViewById(R.id.history_title);
        historyRv = v.findViewById(R.id.history_recycler);
        historyClear = v.findViewById(R.id.history_clear);

        // The clear view may be absent from the layout, hence the null check; clearing also puts
        // the screen back to the empty prompt.
        if (historyClear != null) {
            historyClear.setTextColor(ThemeManager.getAccent(requireContext()));
            historyClear.setOnClickListener(v2 -> {
                SearchHistoryManager.clearHistory(requireContext());
                hideHistory();
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Search movies & TV shows");
            });
        }

        // Apply theme
        v.setBackgroundColor(ThemeManager.getBackground(requireContext()));
        searchInput.setTextColor(ThemeManager.getTextPrimary(requireContext()));
        searchInput.setHintTextColor(ThemeManager.getTextSecondary(requireContext()));
        emptyText.setTextColor(ThemeManager.getTextSecondary(requireContext()));

        // Search input styling + focus glow
        searchInput.setBackground(ThemeManager.createSearchDrawable(requireContext(), 12, false));
        // Focus redraws the box with a stronger glow (6 instead of 2) and brings up the history if
        // the box is empty.
        searchInput.setOnFocusChangeListener((view, hasFocus) -> {
            searchInput.setBackground(ThemeManager.createSearchDrawable(requireContext(), 12, hasFocus));
            ThemeManager.applyViewGlow(searchInput, requireContext(), hasFocus ? 6 : 2);
            if (hasFocus && searchInput.getText().toString().trim().isEmpty()) {
                showHistory();
            }
        });

        // Grid with 3 columns
        resultsRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Tapping a result goes through openDetail, which also records it in the history.
        adapter = new ContentAdapter(results, item -> openDetail(item));
        resultsRv.setAdapter(adapter);

        // History RecyclerView
        if (historyRv != null) {
            historyRv.setLayoutManager(new LinearLayoutManager(getContext()));
            // Choosing an entry puts its title in the box with the cursor at the end; that text
            // change runs the watcher, which schedules a search for any title of 2 or more
            // characters.
            historyAdapter = new SearchHistoryAdapter(historyEntries, entry -> {
                searchInput.setText(entry.title);
                searchInput.setSelection(entry.title.length());
            }, () -> {
                SearchHistoryManager.clearHistory(requireContext());
                hideHistory();
            });
            historyRv.setAdapter(historyAdapter);
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // A search still waiting is cancelled first, so the 500 ms delay starts over on
                // every edit.
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                String query = s.toString().trim();
                // Queries under 2 characters after trimming never search: "a" clears the grid and
                // shows the prompt, while an empty box that has focus shows the history instead.
                if (query.length() < 2) {
                    results.clear();
                    adapter.notifyDataSetChanged();
                    if (query.isEmpty() && searchInput.hasFocus()) {
                        showHistory();
                    } else {
                        hideHistory();
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("Search movies & TV shows");
                    }
                    return;
                }
                hideHistory();
                // The trimmed query is captured for the delayed run; typing "ba" and then "bat"
                // within 500 ms searches only "bat".
                pendingSearch = () -> doSearch(query);
                handler.postDelayed(pendingSearch, 500);
            }
        });

        showHistory();

        return v;
    }

    private void showHistory() {
        // If the history views are missing from the layout, nothing changes.
        if (historyContainer == null || historyRv == null) return;
        List<SearchHistoryManager.SearchEntry> entries = SearchHistoryManager.getHistory(requireContext());
        // With no saved history, the prompt shows instead of an empty list.
        if (entries.isEmpty()) {
            hideHistory();
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("Search movies & TV shows");
            return;
        }
        // The entries are copied into the list the adapter holds, then the grid and prompt are
        // hidden so only the history shows.
        historyEntries.clear();
        historyEntries.addAll(entries);
        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
        historyContainer.setVisibility(View.VISIBLE);
        if (historyTitle != null) historyTitle.setTextColor(ThemeManager.getTextPrimary(requireContext()));
        resultsRv.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    private void hideHistory() {
        if (historyContainer != null) historyContainer.setVisibility(View.GONE);
        // The grid is shown again whenever the history is hidden.
        resultsRv.setVisibility(View.VISIBLE);
    }

    private void doSearch(String query) {
        // Runs on the main thread from the handler, so the spinner and prompt are updated directly
        // before the work moves to the executor.
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // Results are posted back through the main-looper handler. Those of a query the box no
        // longer holds are dropped.
        exec.execute(() -> {
            try {
                List<MediaItem> items = TmdbApi.search(query);
                handler.post(() -> {
                    // The spinner is hidden before the query is compared with the box, so it also
                    // goes away for a dropped result.
                    progress.setVisibility(View.GONE);
                    if (!query.equals(searchInput.getText().toString().trim())) return;
                    results.clear();
                    results.addAll(items);
                    adapter.notifyDataSetChanged();
                    if (items.isEmpty()) {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("No results found");
                    }
                });
            } catch (Exception e) {
                // Any exception from the search ends in an empty grid and "Search failed", subject
                // to the same query check.
                handler.post(() -> {
                    progress.setVisibility(View.GONE);
                    if (!query.equals(searchInput.getText().toString().trim())) return;
                    results.clear();
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("Search failed");
                });
            }
        });
    }

    /**
     * The item is added to the search history before DetailActivity starts; the intent carries its
     * id, media type, title, poster and backdrop under fixed keys.
     */
    private void openDetail(MediaItem item) {
        SearchHistoryManager.addToHistory(requireContext(), item);
        Intent i = new Intent(getContext(), DetailActivity.class);
        i.putExtra("tmdbId", item.id);
        i.putExtra("mediaType", item.mediaType);
        i.putExtra("title", item.title);
        i.putExtra("poster", item.posterPath);
        i.putExtra("backdrop", item.backdropPath);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning with an empty box, for example from DetailActivity, shows the history again,
        // which now includes any title just opened.
        if (searchInput != null && searchInput.getText().toString().trim().isEmpty()) {
            showHistory();
        }
        // Refresh watch progress shown on the results
        if (adapter != null && getContext() != null) {
            // A new WatchHistoryManager is created on each resume, and its progress map is passed
            // to the adapter.
            WatchHistoryManager whm = new WatchHistoryManager(getContext());
            adapter.setProgressMap(whm.getProgressMap());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops new tasks, and the search still waiting out its delay. A search already running
        // still completes and posts its result.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        exec.shutdown();
    }

    /**
     * Shows history rows built in code; it keeps the list it is given instead of copying it, so
     * the fragment's in-place refills appear after notifyDataSetChanged.
     */
    static class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {
        private final List<SearchHistoryManager.SearchEntry> entries;
        private final OnHistoryClick clickListener;
        private final Runnable clearListener;

        interface OnHistoryClick { void onClick(SearchHistoryManager.SearchEntry entry); }

        SearchHistoryAdapter(List<SearchHistoryManager.SearchEntry> entries, OnHistoryClick clickListener, Runnable clearListener) {
            this.entries = entries;
            this.clickListener = clickListener;
            this.clearListener = clearListener;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // Sizes are in dp scaled by the display density; at density 2 the 12dp padding becomes
            // 24 px.
            float d = ctx.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int)(12 * d);
            row.setPadding(pad, (int)(10*d), pad, (int)(10*d));
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rp);

            TextView tv = new TextView(ctx);
            tv.setText("🕐");
            tv.setTextSize(16);
            tv.setPadding(0, 0, pad, 0);
            row.addView(tv);

            TextView titleTv = new TextView(ctx);
            titleTv.setTextSize(14);
            titleTv.setTextColor(ThemeManager.getTextPrimary(ctx));
            // A width of 0 with weight 1 lets the title fill the space between the icon and the
            // badge, cut to one line with an ellipsis.
            titleTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            titleTv.setMaxLines(1);
            titleTv.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(titleTv);

            TextView badge = new TextView(ctx);
            badge.setTextSize(11);
            badge.setTextColor(ThemeManager.getAccent(ctx));
            badge.setPadding((int)(8*d), (int)(2*d), (int)(8*d), (int)(2*d));
            badge.setBackground(ThemeManager.createGlowCardDrawable(ctx, 8));
            row.addView(badge);

            // The holder keeps the title and badge views so that binding doesn't have to look them
            // up again.
            return new HistoryViewHolder(row, titleTv, badge);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder h, int position) {
            SearchHistoryManager.SearchEntry entry = entries.get(position);
            h.title.setText(entry.title);
            // Only the media type "tv" gets the TV badge; any other value, null included, shows
            // Movie.
            h.badge.setText("tv".equals(entry.mediaType) ? "TV" : "Movie");
            // The listener is set again on each bind, so a recycled row reports the entry it now
            // shows.
            h.itemView.setOnClickListener(v -> clickListener.onClick(entry));
        }

        @Override public int getItemCount() { return entries.size(); }

        static class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView title, badge;
            HistoryViewHolder(View itemView, TextView title, TextView badge) {
                super(itemView);
                this.title = title;
                this.badge = badge;
            }
        }
    }
}
