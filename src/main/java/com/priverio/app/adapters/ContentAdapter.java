/*
 * Shows a list of MediaItem objects as poster cards, in a linear or grid layout chosen once at
 * construction. Each card carries a title, year, rating badge, themed colors, a cross-faded poster
 * and an optional watch-progress bar. The item list is stored by reference, so the caller's later
 * changes appear only after the caller notifies the adapter. Progress percentages come from a map
 * that can be swapped in at any time through setProgressMap, which rebinds every row.
 */
package com.priverio.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.priverio.app.R;
import com.priverio.app.models.MediaItem;
import com.priverio.app.utils.ThemeManager;

import java.util.List;
import java.util.Map;

/**
 * ContentAdapter - Movie/TV poster list or grid adapter using Glide
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.VH> {

    public interface OnItemClick { void onClick(MediaItem item); }

    private final List<MediaItem> items;
    private final OnItemClick listener;
    private final boolean gridMode;
    /**
     * A null map, or an id missing from it, means that item's progress bar is hidden.
     */
    private Map<Integer, Integer> progressMap;  // item id -> progress %

    public ContentAdapter(List<MediaItem> items, OnItemClick listener) {
        // Defaults to the list layout rather than the grid.
        this(items, listener, false);
    }

    public ContentAdapter(List<MediaItem> items, OnItemClick listener, boolean gridMode) {
        this.items = items;
        this.listener = listener;
        this.gridMode = gridMode;
    }

    public void setProgressMap(Map<Integer, Integer> progressMap) {
        this.progressMap = progressMap;
        // A full rebind is used because any visible row's progress bar may change with the new
        // map.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // gridMode is final, so every holder shares one layout and viewType is not consulted.
        int layout = gridMode ? R.layout.item_content_grid : R.layout.item_content;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        MediaItem item = items.get(pos);
        Context ctx = h.itemView.getContext();

        h.title.setText(item.title);
        h.year.setText(item.getYear());

        // Apply theme colors
        h.title.setTextColor(ThemeManager.getTextPrimary(ctx));
        h.year.setTextColor(ThemeManager.getTextSecondary(ctx));

        // Rating badge
        if (item.rating > 0) {
            h.rating.setVisibility(View.VISIBLE);
            // Uses the default locale with one decimal place: a rating of 7.46 shows as "★7.5",
            // and some locales use a comma instead of the point.
            h.rating.setText(String.format("★%.1f", item.rating));
        } else {
            // GONE lets an unrated card reclaim the badge's space, and it also hides a badge left
            // over from a recycled row.
            h.rating.setVisibility(View.GONE);
        }

        // Themed card background and glow
        if (h.card != null) {
            // The null check lets a layout without poster_card bind without error, because
            // findViewById returns null for an id the layout lacks.
            h.card.setCardBackgroundColor(ThemeManager.getSurface(ctx));
            ThemeManager.applyCardGlow(h.card, ctx);
        }

        // Load poster with Glide
        String url = item.getPosterUrl();
        // A null URL clears the view, so a recycled poster view never shows the previous image.
        if (url != null) {
            Glide.with(h.poster.getContext())
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .into(h.poster);
        } else {
            Glide.with(h.poster.getContext()).clear(h.poster);
        }

        // The lambda captures this bind's item, so each bind replaces a recycled holder's listener
        // with one for the current item.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item);
        });

        // Watch progress bar
        if (h.watchProgress != null) {
            // For example, with the map {42: 65}, item 42 shows the bar at 65 and item 7 hides it.
            // A stored 0 or a negative value also hides the bar.
            int pct = (progressMap != null && progressMap.containsKey(item.id))
                    ? progressMap.get(item.id) : 0;
            if (pct > 0) {
                h.watchProgress.setVisibility(View.VISIBLE);
                h.watchProgress.setProgress(pct);
            } else {
                h.watchProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        /**
         * card and watchProgress stay null when the inflated layout has no matching view, and
         * binding checks for that.
         */
        ImageView poster;
        TextView title, year, rating;
        CardView card;
        ProgressBar watchProgress;

        VH(View v) {
            super(v);
            poster = v.findViewById(R.id.poster_image);
            title = v.findViewById(R.id.content_title);
            year = v.findViewById(R.id.content_year);
            rating = v.findViewById(R.id.rating_badge);
            card = v.findViewById(R.id.poster_card);
            watchProgress = v.findViewById(R.id.watch_progress);
        }
    }
}
