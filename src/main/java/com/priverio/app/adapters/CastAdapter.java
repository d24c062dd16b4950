/*
 * Binds a JSON array of actor objects into RecyclerView rows that show the actor name, the
 * character name and a circle-cropped profile photo, and reports row taps through OnCastClick. The
 * constructor swaps a null array for an empty one, so counting and binding never touch null. Only
 * the first 20 entries become rows. Each bind reads fields with defaults, applies theme text
 * colors, and then loads either a remote photo or a built-in placeholder.
 */
package com.priverio.app.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.priverio.app.R;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.utils.ThemeManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CastAdapter - Cast list entries with circular profile photos
 */
public class CastAdapter extends RecyclerView.Adapter<CastAdapter.VH> {

    public interface OnCastClick { void onClick(int castId, String castName); }

    private final JSONArray cast;
    private final OnCastClick listener;

    public CastAdapter(JSONArray cast, OnCastClick listener) {
        // A null array becomes an empty one, so getItemCount returns 0 and optJSONObject never
        // runs on null.
        this.cast = cast != null ? cast : new JSONArray();
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cast, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, @SuppressLint("RecyclerView") int pos) {
        // optJSONObject gives null when the entry at this index is not an object, and such entries
        // are skipped without binding.
        JSONObject actor = cast.optJSONObject(pos);
        if (actor == null) return;

        final int castId = actor.optInt("id", 0);
        final String name = actor.optString("name", "");
        String character = actor.optString("character", "");
        String profilePath = actor.optString("profile_path", "");

        h.name.setText(name);
        h.name.setTextColor(ThemeManager.getTextPrimary(h.itemView.getContext()));
        h.character.setText(character);
        h.character.setTextColor(ThemeManager.getTextSecondary(h.itemView.getContext()));

        // A JSON null in profile_path can come back from optString as the text "null", so that
        // string also counts as having no photo.
        if (profilePath != null && !profilePath.isEmpty() && !"null".equals(profilePath)) {
            // For example, profile_path "/abc.jpg" becomes IMAGE_BASE + "/w185/abc.jpg".
            String url = TmdbApi.IMAGE_BASE + "/w185" + profilePath;
            Glide.with(h.photo.getContext()).load(url)
                    .transform(new CircleCrop())
                    .into(h.photo);
        } else {
            h.photo.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        h.itemView.setOnClickListener(v -> {
            // The id defaults to 0 when missing, so a tap on an entry without a positive id does
            // nothing.
            if (listener != null && castId > 0) listener.onClick(castId, name);
        });
    }

    @Override
    public int getItemCount() { return Math.min(cast.length(), 20); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView photo; TextView name, character;
        VH(View v) {
            super(v);
            photo = v.findViewById(R.id.cast_photo);
            name = v.findViewById(R.id.cast_name);
            character = v.findViewById(R.id.cast_character);
        }
    }
}
