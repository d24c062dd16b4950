/*
 * Shows a person's profile screen. It reads a person id and name from the launching intent, then
 * fetches the person's details and combined credits on a worker thread. The credits are split into
 * movie and TV rows, keeping only entries with a poster, sorted by rating from highest down and
 * reduced to one entry per id. The results are then posted to the main thread to fill the views.
 * Tapping a credit opens the detail screen, and onDestroy clears queued UI updates and stops the
 * executor from accepting new tasks.
 */
package com.priverio.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priverio.app.adapters.ContentAdapter;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.MediaItem;
import com.priverio.app.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonActivity extends AppCompatActivity {

    private ImageView photo;
    private TextView nameTv, knownForTv, bioTv, moviesLabel, tvLabel;
    private RecyclerView moviesRv, tvRv;
    private ProgressBar progress;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; onDestroy empties
     * its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads on demand; loadPerson is the only place that submits work to
     * it.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_person);

        // Defaults to 0 when the extra is missing, and any id of 0 or below skips the fetch,
        // leaving only the name passed in.
        int personId = getIntent().getIntExtra("personId", 0);
        String name = getIntent().getStringExtra("name");

        photo = findViewById(R.id.person_photo);
        nameTv = findViewById(R.id.person_name);
        knownForTv = findViewById(R.id.person_known_for);
        bioTv = findViewById(R.id.person_bio);
        moviesLabel = findViewById(R.id.person_movies_label);
        tvLabel = findViewById(R.id.person_tv_label);
        moviesRv = findViewById(R.id.person_movies_recycler);
        tvRv = findViewById(R.id.person_tv_recycler);
        progress = findViewById(R.id.person_progress);

        findViewById(R.id.person_back_btn).setOnClickListener(v -> finish());
        // The array initializer types the back button as a TextView, so the layout must give that
        // id a TextView or a subclass such as Button, or this line throws ClassCastException.
        for (TextView tv : new TextView[]{findViewById(R.id.person_back_btn), nameTv, bioTv, moviesLabel, tvLabel}) {
            tv.setTextColor(ThemeManager.getTextPrimary(this));
        }
        knownForTv.setTextColor(ThemeManager.getTextSecondary(this));

        // Shows the passed name at once so the header is not blank during the fetch; the fetched
        // name replaces it later.
        nameTv.setText(name != null ? name : "");

        moviesRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tvRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        if (personId > 0) loadPerson(personId);
    }

    private void loadPerson(int personId) {
        progress.setVisibility(View.VISIBLE);
        exec.execute(() -> {
            try {
                // Appending combined_credits returns the profile and both movie and TV credits in
                // one response, so a single request fills the whole screen.
                String url = "/person/" + personId + "?append_to_response=combined_credits";
                String json = TmdbApi.fetchJson(url);
                JSONObject obj = new JSONObject(json);

                // On Android, optString gives the fallback for a missing key but the text "null"
                // for a JSON null, which is why later checks test for both "" and "null".
                String name = obj.optString("name", "");
                String profilePath = obj.optString("profile_path", "");
                String bio = obj.optString("biography", "");
                String department = obj.optString("known_for_department", "");
                String birthday = obj.optString("birthday", "");
                String birthPlace = obj.optString("place_of_birth", "");

                JSONObject credits = obj.optJSONObject("combined_credits");
                List<MediaItem> movies = new ArrayList<>();
                List<MediaItem> tvShows = new ArrayList<>();

                if (credits != null) {
                    JSONArray cast = credits.optJSONArray("cast");
                    if (cast != null) {
                        for (int i = 0; i < cast.length(); i++) {
                            // optJSONObject returns null for array slots that are not objects, and
                            // those slots are skipped.
                            JSONObject entry = cast.optJSONObject(i);
                            if (entry == null) continue;
                            String mediaType = entry.optString("media_type", "");
                            String posterPath = entry.optString("poster_path", "");
                            // Skip credits without a poster image
                            if ("null".equals(posterPath) || posterPath.isEmpty()) continue;

                            MediaItem item = MediaItem.fromJson(entry, mediaType);
                            // A second guard drops items whose parsed posterPath still comes out
                            // null.
                            if (item.posterPath == null) continue;

                            // Credits whose media type is neither movie nor tv are dropped.
                            if ("movie".equals(mediaType)) movies.add(item);
                            else if ("tv".equals(mediaType)) tvShows.add(item);
                        }
                    }
                }

                // Highest rated first
                Collections.sort(movies, (a, b) -> Double.compare(b.rating, a.rating));
                Collections.sort(tvShows, (a, b) -> Double.compare(b.rating, a.rating));

                // removeDuplicates keeps the first copy of each id, so the rating order from the
                // sort survives. For example, ids 5, 9, 5 in that order become 5, 9.
                movies = removeDuplicates(movies);
                tvShows = removeDuplicates(tvShows);

                // The lambda needs effectively final captures, and movies and tvShows were
                // reassigned just above, so each value is copied to a final local.
                final String fName = name;
                final String fPhoto = profilePath;
                final String fBio = bio;
                final String fDept = department;
                final String fBirthday = birthday;
                final String fBirthPlace = birthPlace;
                final List<MediaItem> fMovies = movies;
                final List<MediaItem> fTv = tvShows;

                // Views may only be touched on the main looper, so every UI update from the worker
                // thread goes through this handler. A result for a closed screen is dropped.
                handler.post(() -> {
                    // The screen may have closed while the fetch ran; touching its views then
                    // would be pointless, so the update is skipped.
                    if (isDestroyed()) return;
                    progress.setVisibility(View.GONE);
                    nameTv.setText(fName);

                    // Joins the parts, adding a separator only when something comes before it. A
                    // department and a birthplace with no birthday give the department, a newline,
                    // then the place.
                    StringBuilder knownFor = new StringBuilder();
                    if (!fDept.isEmpty()) knownFor.append(fDept);
                    if (!fBirthday.isEmpty() && !"null".equals(fBirthday)) {
                        if (knownFor.length() > 0) knownFor.append(" • ");
                        knownFor.append(fBirthday);
                    }
                    if (!fBirthPlace.isEmpty() && !"null".equals(fBirthPlace)) {
                        if (knownFor.length() > 0) knownFor.append("\n");
                        knownFor.append(fBirthPlace);
                    }
                    knownForTv.setText(knownFor.toString());

                    // The bio view is made visible only when there is real text; otherwise it
                    // keeps whatever visibility the layout gives it.
                    if (!fBio.isEmpty() && !"null".equals(fBio)) {
                        bioTv.setText(fBio);
                        bioTv.setVisibility(View.VISIBLE);
                    }

                    if (!fPhoto.isEmpty() && !"null".equals(fPhoto)) {
                        // The image URL is the API's image base, a w342 size segment, and the
                        // profile path.
                        Glide.with(this).load(TmdbApi.IMAGE_BASE + "/w342" + fPhoto).into(photo);
                    }

                    // A row's label and adapter are set only when that list has items, and each
                    // tap is routed to openDetail.
                    if (!fMovies.isEmpty()) {
                        moviesLabel.setVisibility(View.VISIBLE);
                        moviesRv.setAdapter(new ContentAdapter(fMovies, this::openDetail));
                    }
                    if (!fTv.isEmpty()) {
                        tvLabel.setVisibility(View.VISIBLE);
                        tvRv.setAdapter(new ContentAdapter(fTv, this::openDetail));
                    }
                });

            } catch (Exception e) {
                // Any failure in fetching or parsing lands here, so no partial data is shown, only
                // a short toast.
                handler.post(() -> {
                    if (isDestroyed()) return;
                    progress.setVisibility(View.GONE);
                    Toast.makeText(this, "Failed to load person info", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Keeps items in their incoming order, dropping any whose id was already seen, in a single
     * pass using a hash set.
     */
    private List<MediaItem> removeDuplicates(List<MediaItem> items) {
        List<MediaItem> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (MediaItem item : items) {
            if (!seen.contains(item.id)) {
                seen.add(item.id);
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Passes the item's id, media type, title and both image paths to the detail screen as intent
     * extras.
     */
    private void openDetail(MediaItem item) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("tmdbId", item.id);
        intent.putExtra("mediaType", item.mediaType);
        intent.putExtra("title", item.title);
        intent.putExtra("poster", item.posterPath);
        intent.putExtra("backdrop", item.backdropPath);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks from starting but lets a running fetch finish. Its posted
        // callback checks isDestroyed; callbacks already waiting are removed here.
        handler.removeCallbacksAndMessages(null);
        exec.shutdown();
    }
}
