/*
 * Shows the download list kept by the shared download manager and keeps it current through
 * listener callbacks. The listener is registered in onCreateView and removed in onDestroyView.
 * Added, state-change and removal events reload the whole list through refresh, while progress
 * events patch only the matching row. The inner adapter reads the fragment's items field directly,
 * so each refresh that replaces that list must be followed by a notify call. Completed rows open
 * the built-in player or an options dialog, and sharing and external playback expose the file
 * through a FileProvider URI.
 */
package com.priverio.app;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.priverio.app.api.TmdbApi;
import com.priverio.app.models.DownloadItem;
import com.priverio.app.utils.CineDownloadManager;
import com.priverio.app.utils.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists downloads with their progress and lets the user pause, resume, delete and open them.
 */
public class DownloadsFragment extends Fragment implements CineDownloadManager.DownloadListener {

  private RecyclerView recyclerView;
  private View emptyState;
  private TextView storageInfo;
  private TextView clearCompleted;
  private TextView headerTitle;
  private DownloadAdapter adapter;
  /**
   * Shared with DownloadAdapter, which reads this field on every bind and count. refresh swaps in
   * a new list rather than editing this one.
   */
  private List<DownloadItem> items = new ArrayList<>();
  private CineDownloadManager downloadManager;

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_downloads, container, false);

    recyclerView = view.findViewById(R.id.dl_recycler);
    emptyState = view.findViewById(R.id.dl_empty_state);
    storageInfo = view.findViewById(R.id.dl_storage_info);
    clearCompleted = view.findViewById(R.id.dl_clear_completed);
    headerTitle = view.findViewById(R.id.dl_header_title);

    applyTheme(view);

    // The listener added here is removed in onDestroyView, so each created view pairs one
    // registration with one removal.
    downloadManager = CineDownloadManager.getInstance(requireContext());
    downloadManager.addListener(this);

    adapter = new DownloadAdapter();
    recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
    recyclerView.setAdapter(adapter);

    // The list is reloaded right after deletion, so completed rows disappear without waiting for a
    // listener event.
    clearCompleted.setOnClickListener(
        v -> {
          downloadManager.deleteCompleted();
          refresh();
        });

    refresh();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // downloadManager is assigned only in onCreateView, so it is null if no view was ever created.
    if (downloadManager != null) {
      downloadManager.removeListener(this);
    }
  }

  private void applyTheme(View view) {
    view.setBackgroundColor(ThemeManager.getBackground(requireContext()));
    headerTitle.setTextColor(ThemeManager.getTextPrimary(requireContext()));
    clearCompleted.setTextColor(ThemeManager.getAccent(requireContext()));
    storageInfo.setTextColor(ThemeManager.getTextSecondary(requireContext()));
  }

  public void refresh() {
    // Returns early when no view has been created yet, since the adapter and views would not exist
    // either.
    if (downloadManager == null) return;

    items = downloadManager.getDownloads();
    // A full rebind is used because the new list may differ in length and order from the old one.
    adapter.notifyDataSetChanged();

    updateEmptyState();
    updateStorageInfo();
  }

  /**
   * An empty list hides both the list and the clear button. Otherwise the clear button appears
   * only if at least one item has finished.
   */
  private void updateEmptyState() {
    if (items.isEmpty()) {
      recyclerView.setVisibility(View.GONE);
      emptyState.setVisibility(View.VISIBLE);
      clearCompleted.setVisibility(View.GONE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      emptyState.setVisibility(View.GONE);

      // Show clear button if there are completed downloads (state 3)
      boolean hasCompleted = false;
      // Stops at the first completed item found, because a single one is enough to show the
      // button.
      for (DownloadItem item : items) {
        if (item.state == DownloadItem.STATE_COMPLETED) {
          hasCompleted = true;
          break;
        }
      }
      clearCompleted.setVisibility(hasCompleted ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Prefers the public Downloads/PriveRio folder and falls back to the app's own Movies folder
   * when that does not exist; getExternalFilesDir can return null, which skips the update.
   */
  private void updateStorageInfo() {
    // Any failure, such as StatFs rejecting the path, hides the storage line. Nothing in this
    // class makes it visible again.
    try {
      File downloadDir =
          new File(
              Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
              "PriveRio");
      if (!downloadDir.exists()) {
        downloadDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
      }

      if (downloadDir != null) {
        // Available and total bytes are for the whole volume holding the folder, not for the
        // folder alone.
        StatFs stat = new StatFs(downloadDir.getAbsolutePath());
        long available = stat.getAvailableBytes();
        long total = stat.getTotalBytes();

        // Calculate downloaded size
        long downloaded = 0;
        // Adds downloadedBytes across every item in any state, so partial downloads count too. For
        // example, 300 MB finished plus 200 MB paused shows as 500 MB.
        for (DownloadItem item : items) {
          downloaded += item.downloadedBytes;
        }

        // Produces a line such as "Downloads: 500 MB • Free: 10 GB / 64 GB", with each figure
        // formatted by DownloadItem.formatSize.
        storageInfo.setText(
            "Downloads: "
                + DownloadItem.formatSize(downloaded)
                + " \u2022 Free: "
                + DownloadItem.formatSize(available)
                + " / "
                + DownloadItem.formatSize(total));
      }
    } catch (Exception e) {
      storageInfo.setVisibility(View.GONE);
    }
  }

  // --- DownloadListener ---

  @Override
  public void onDownloadAdded(DownloadItem item) {
    refresh();
  }

  /**
   * Finds the row by downloadId, replaces its entry and redraws only that row, which avoids
   * rebinding the whole list on each progress tick. An id with no matching row is ignored.
   */
  @Override
  public void onDownloadProgress(DownloadItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).downloadId.equals(item.downloadId)) {
        items.set(i, item);
        adapter.notifyItemChanged(i);
        break;
      }
    }
  }

  @Override
  public void onDownloadStateChanged(DownloadItem item) {
    refresh();
  }

  @Override
  public void onDownloadRemoved(String downloadId) {
    refresh();
  }

  // --- Adapter ---

  private class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.VH> {

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // Inflates with the parent but without attaching, so RecyclerView stays in charge of adding
      // the view.
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
      return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
      // Holders are recycled, so each branch below must set visibility, images and listeners
      // explicitly. Otherwise a row could keep what an earlier item left behind.
      DownloadItem item = items.get(position);
      int accent = ThemeManager.getAccent(requireContext());
      int textPrimary = ThemeManager.getTextPrimary(requireContext());
      int textSecondary = ThemeManager.getTextSecondary(requireContext());
      ThemeManager.getSurface(requireContext());

      // Apply theme to card
      h.itemView.setBackground(ThemeManager.createCardDrawable(requireContext(), 12f));

      h.title.setText(item.getDisplayTitle());
      h.title.setTextColor(textPrimary);

      // Quality badge
      String quality = item.quality;
      h.quality.setText(quality);
      h.quality.setTextColor(accent);

      // Status
      h.status.setText(item.getStateText());
      h.status.setTextColor(textSecondary);

      // Progress bar: states 1 and 2 show live progress, state 3 is complete
      if (item.state == DownloadItem.STATE_DOWNLOADING
          || item.state == DownloadItem.STATE_PAUSED) {
        h.progress.setVisibility(View.VISIBLE);
        // A fileSize of zero or less means the total is unknown, so the bar switches to
        // indeterminate mode instead of showing a percentage.
        if (item.fileSize > 0) {
          h.progress.setIndeterminate(false);
          // The cast drops any fraction, so a progress of 42.7 would display as 42.
          h.progress.setProgress((int) item.getProgress());
        } else {
          h.progress.setIndeterminate(true);
        }
        h.progress.setProgressTintList(
            android.content.res.ColorStateList.valueOf(accent));
      } else if (item.state == DownloadItem.STATE_COMPLETED) {
        h.progress.setVisibility(View.VISIBLE);
        h.progress.setIndeterminate(false);
        h.progress.setProgress(100);
        h.progress.setProgressTintList(
            android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#2ed573")));
      } else {
        h.progress.setVisibility(View.GONE);
      }

      // Size / progress text
      h.size.setText(item.getProgressText());
      h.size.setTextColor(ThemeManager.getTextSecondary(requireContext()));

      // Poster image
      if (item.posterPath != null && !item.posterPath.isEmpty()) {
        // A posterPath that starts with "http" is used as-is. A relative path such as "/abc.jpg"
        // becomes IMAGE_BASE + "/w185/abc.jpg".
        String posterUrl =
            item.posterPath.startsWith("http") ? item.posterPath : TmdbApi.IMAGE_BASE + "/w185" + item.posterPath;
        Glide.with(h.itemView.getContext()).load(posterUrl).into(h.poster);
      } else {
        // With no poster the holder is cleared of the image it showed for a previous row.
        Glide.with(h.itemView.getContext()).clear(h.poster);
      }

      // Button visibility based on state: 1 pauses, 2 and 4 resume, 3 plays
      if (item.state == DownloadItem.STATE_DOWNLOADING) {
        h.pauseResume.setImageResource(R.drawable.ic_pause);
        h.pauseResume.setColorFilter(textPrimary, PorterDuff.Mode.SRC_IN);
        h.pauseResume.setVisibility(View.VISIBLE);
        // The listeners are reassigned on each bind, so every lambda captures the item currently
        // shown in this holder rather than an earlier one.
        h.pauseResume.setOnClickListener(
            v -> downloadManager.pauseDownload(item.downloadId));
      } else if (item.state == DownloadItem.STATE_PAUSED
          || item.state == DownloadItem.STATE_FAILED) {
        h.pauseResume.setImageResource(R.drawable.ic_play);
        h.pauseResume.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        h.pauseResume.setVisibility(View.VISIBLE);
        h.pauseResume.setOnClickListener(
            v -> downloadManager.resumeDownload(item.downloadId));
      } else if (item.state == DownloadItem.STATE_COMPLETED) {
        h.pauseResume.setImageResource(R.drawable.ic_play);
        h.pauseResume.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        h.pauseResume.setVisibility(View.VISIBLE);
        h.pauseResume.setOnClickListener(
            v -> openDownloadedFile(item));
      } else {
        // Any other state hides the button. Its previous listener stays attached but cannot be
        // clicked while hidden.
        h.pauseResume.setVisibility(View.GONE);
      }

      // Delete button
      h.delete.setColorFilter(
          android.graphics.Color.parseColor("#ff6b6b"), PorterDuff.Mode.SRC_IN);
      // Deletion is handed to the manager, and the list itself changes only when a later listener
      // callback calls refresh.
      h.delete.setOnClickListener(
          v -> downloadManager.deleteDownload(item.downloadId));

      // Click on card to play/open completed downloads
      h.itemView.setOnClickListener(
          v -> {
            // Clicks on rows that are not completed do nothing.
            if (item.state == DownloadItem.STATE_COMPLETED) {
              openDownloadedFile(item);
            }
          });

      // Long press for file options (share/open with external player)
      h.itemView.setOnLongClickListener(
          v -> {
            // Returning false for unfinished rows leaves the long press unconsumed, so the system
            // handles it as usual.
            if (item.state == DownloadItem.STATE_COMPLETED) {
              showFileOptionsMenu(item);
              return true;
            }
            return false;
          });
    }

    @Override
    public int getItemCount() {
      // Reads the fragment's current list, so the count follows whatever refresh last assigned.
      return items.size();
    }

    /**
     * Looks up the row's child views once per holder, so binding does not repeat findViewById.
     */
    class VH extends RecyclerView.ViewHolder {
      ImageView poster;
      TextView title, quality, status, size;
      ProgressBar progress;
      ImageButton pauseResume, delete;

      VH(@NonNull View v) {
        super(v);
        poster = v.findViewById(R.id.dl_poster);
        title = v.findViewById(R.id.dl_title);
        quality = v.findViewById(R.id.dl_quality);
        status = v.findViewById(R.id.dl_status);
        progress = v.findViewById(R.id.dl_progress);
        size = v.findViewById(R.id.dl_size);
        pauseResume = v.findViewById(R.id.dl_pause_resume);
        delete = v.findViewById(R.id.dl_delete);
      }
    }
  }

  private void openDownloadedFile(DownloadItem item) {
    java.io.File file = downloadManager.getDownloadFile(item.downloadId);
    // The file is checked on every open because it may have been removed after the row was drawn.
    // A missing file only shows a toast.
    if (file == null || !file.exists()) {
      Toast.makeText(requireContext(), "File not found", Toast.LENGTH_SHORT).show();
      return;
    }

    // Open the built-in player with the local file path
    Intent intent = new Intent(requireContext(), PlayerActivity.class);
    // These extra keys must match the names PlayerActivity reads, or the player would receive no
    // file or metadata.
    intent.putExtra("localFile", file.getAbsolutePath());
    intent.putExtra("title", item.getDisplayTitle());
    intent.putExtra("tmdbId", item.tmdbId);
    intent.putExtra("mediaType", item.mediaType);
    intent.putExtra("season", item.season);
    intent.putExtra("episode", item.episode);
    startActivity(intent);
  }

  private void showFileOptionsMenu(DownloadItem item) {
    java.io.File file = downloadManager.getDownloadFile(item.downloadId);
    // Same existence check as openDownloadedFile, because the dialog reads the file's name and
    // length right away.
    if (file == null || !file.exists()) {
      Toast.makeText(requireContext(), "File not found", Toast.LENGTH_SHORT).show();
      return;
    }

    int surface = ThemeManager.getSurface(requireContext());
    int accent = ThemeManager.getAccent(requireContext());
    int textPrimary = ThemeManager.getTextPrimary(requireContext());
    int textSecondary = ThemeManager.getTextSecondary(requireContext());

    android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
    layout.setOrientation(android.widget.LinearLayout.VERTICAL);
    // Padding and corner radius are given in dp and converted to pixels through dp(), so the
    // dialog scales with screen density.
    layout.setPadding(dp(16), dp(16), dp(16), dp(8));
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(surface);
    bg.setCornerRadius(dp(16));
    layout.setBackground(bg);

    // Title
    TextView titleView = new TextView(requireContext());
    titleView.setText(item.getDisplayTitle());
    titleView.setTextColor(textPrimary);
    titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
    titleView.setTypeface(null, android.graphics.Typeface.BOLD);
    titleView.setPadding(dp(8), 0, dp(8), dp(4));
    layout.addView(titleView);

    // File size info
    TextView sizeView = new TextView(requireContext());
    sizeView.setText(file.getName() + " \u2022 " + DownloadItem.formatSize(file.length()));
    sizeView.setTextColor(textSecondary);
    sizeView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12);
    sizeView.setPadding(dp(8), 0, dp(8), dp(12));
    layout.addView(sizeView);

    // The dialog is created before the option buttons so their click lambdas can capture it and
    // dismiss it. The buttons still appear because they are added to the same layout object the
    // dialog already holds.
    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(requireContext())
        .setView(layout)
        .create();

    // Option: Play (built-in)
    layout.addView(createOptionButton("\u25b6  Play (built-in)", textPrimary, v -> {
      dialog.dismiss();
      openDownloadedFile(item);
    }));

    // Option: Open with external app
    layout.addView(createOptionButton("\ud83c\udfac  Open with external player", accent, v -> {
      dialog.dismiss();
      openWithExternalPlayer(file);
    }));

    // Option: Share
    layout.addView(createOptionButton("\ud83d\udce4  Share file", textPrimary, v -> {
      dialog.dismiss();
      shareFile(file);
    }));

    // Option: Show path
    layout.addView(createOptionButton("\ud83d\udcc2  File location", textSecondary, v -> {
      dialog.dismiss();
      Toast.makeText(requireContext(), file.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }));

    // getWindow can return null. The transparent window background lets the rounded surface
    // drawable show its corners.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    dialog.show();
  }

  /**
   * Builds a plain TextView used as a dialog option, with a transparent rounded background and
   * explicit clickable and focusable flags so it can react to taps.
   */
  private View createOptionButton(String text, int color, View.OnClickListener listener) {
    TextView btn = new TextView(requireContext());
    btn.setText(text);
    btn.setTextColor(color);
    btn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
    btn.setPadding(dp(12), dp(14), dp(12), dp(14));
    btn.setOnClickListener(listener);
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setCornerRadius(dp(8));
    bg.setColor(android.graphics.Color.TRANSPARENT);
    btn.setBackground(bg);
    btn.setClickable(true);
    btn.setFocusable(true);
    return btn;
  }

  private void openWithExternalPlayer(java.io.File file) {
    try {
      // The authority is the package name plus ".fileprovider" and must match the provider
      // declared in the manifest. getUriForFile throws IllegalArgumentException for a file outside
      // that provider's configured paths, and the catch block reports it.
      android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
          requireContext(), requireContext().getPackageName() + ".fileprovider", file);
      String mimeType = CineDownloadManager.getMimeType(file);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, mimeType);
      // Read permission is granted only for this URI. Without it the receiving app could not open
      // the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The chooser is shown only if some installed activity can handle the type. Otherwise a
      // toast says no player was found.
      if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
        startActivity(Intent.createChooser(intent, "Open with"));
      } else {
        Toast.makeText(requireContext(), "No video player app found", Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      Toast.makeText(requireContext(), "Cannot open file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses the same provider and MIME type lookup as openWithExternalPlayer, but sends the file as
   * an EXTRA_STREAM attachment through a share chooser.
   */
  private void shareFile(java.io.File file) {
    try {
      android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
          requireContext(), requireContext().getPackageName() + ".fileprovider", file);
      String mimeType = CineDownloadManager.getMimeType(file);
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType(mimeType);
      shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(shareIntent, "Share video"));
    } catch (Exception e) {
      Toast.makeText(requireContext(), "Cannot share file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Converts dp to pixels using the display density and truncates the result. For example, 16 dp
   * is 32 px at density 2.0 and 42 px at density 2.625.
   */
  private int dp(int value) {
    return (int) android.util.TypedValue.applyDimension(
        android.util.TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
  }
}
