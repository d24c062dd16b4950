/*
 * Renders watch-history entries as rows with a poster, a display title, time-remaining text and a
 * progress bar, and forwards row taps to OnHistoryClick. The title, time text and percentage come
 * from HistoryItem's own methods. The poster URL is built here from posterPath at width 342, and
 * the poster is cleared when the path is empty. The list is kept by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.priverio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.priverio.app.R;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.utils.ThemeManager;
import com.priverio.app.utils.WatchHistoryManager;

import java.util.List;

/**
 * HistoryAdapter - Watch history list with progress bar
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {

    public interface OnHistoryClick { void onClick(WatchHistoryManager.HistoryItem item); }

    private final List<WatchHistoryManager.HistoryItem> items;
    private final OnHistoryClick listener;

    public HistoryAdapter(List<WatchHistoryManager.HistoryItem> items, OnHistoryClick listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        WatchHistoryManager.HistoryItem item = items.get(pos);

        h.title.setText(item.getDisplayTitle());
        h.title.setTextColor(ThemeManager.getTextPrimary(h.itemView.getContext()));
        h.timeRemaining.setText(item.getTimeRemaining());
        h.timeRemaining.setTextColor(ThemeManager.getTextSecondary(h.itemView.getContext()));
        // The progress is set on every bind, so a recycled row never keeps another entry's value.
        h.progress.setProgress(item.getProgressPercent());

        // Load poster
        String posterUrl = item.posterPath != null && !item.posterPath.isEmpty()
                ? TmdbApi.IMAGE_BASE + "/w342" + item.posterPath : null;

        // Without a poster path the view is cleared, so a recycled view never keeps an earlier
        // poster.
        if (posterUrl != null) {
            // For example, a posterPath of "/p.jpg" loads IMAGE_BASE + "/w342/p.jpg". A null or
            // empty path never reaches this branch.
            Glide.with(h.poster.getContext())
                    .load(posterUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .into(h.poster);
        } else {
            Glide.with(h.poster.getContext()).clear(h.poster);
        }

        h.itemView.setOnClickListener(v -> {
            // A null listener is tolerated, and taps are then ignored.
            if (listener != null) listener.onClick(item);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the view
     * tree again.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView title, timeRemaining;
        ProgressBar progress;

        VH(View v) {
            super(v);
            poster = v.findViewById(R.id.history_poster);
            title = v.findViewById(R.id.history_title);
            timeRemaining = v.findViewById(R.id.history_time_remaining);
            progress = v.findViewById(R.id.history_progress);
        }
    }
}
