/*
 * Keeps a saved list of video downloads, runs at most two at once on a fixed thread pool, and
 * reports progress to listeners and to system notifications. enqueueDownload builds an item with a
 * unique output path, puts it at the front of the list and calls startDownload, which marks it
 * downloading and submits executeDownload only if fewer than two items are already in that state.
 * Each worker either fetches an HLS playlist through HlsDownloadHelper or streams a plain HTTP
 * body, and on completion, pause or failure calls startNextQueued so a waiting item takes the
 * freed slot. Pause and delete set a per-id flag that the workers poll and cancel the worker's
 * Future, while resume clears the flag and queues the item again. The whole list is written as
 * JSON to SharedPreferences on state changes and every few seconds during a transfer, and listener
 * callbacks run on the main thread.
 */
package com.priverio.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.priverio.app.MainActivity;
import com.priverio.app.models.DownloadItem;
import com.priverio.app.models.StreamSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Centralized download manager.
 * Handles download queue, concurrency, pause/resume, persistence,
 * and provides progress callbacks.
 * 
 * Max 2 concurrent downloads. Others are queued automatically.
 * Download states: 0 queued, 1 downloading, 2 paused, 3 completed, 4 failed.
 */
public class CineDownloadManager {

    private static final String TAG = "CineDownloadManager";
    /**
     * The whole download list is kept as one JSON array string under KEY_DOWNLOADS in this private
     * preferences file.
     */
    private static final String PREF_NAME = "cine_downloads";
    private static final String KEY_DOWNLOADS = "download_items";
    /**
     * Sizes the thread pool and is the cap that startDownload and startNextQueued compare against
     * the number of items in the downloading state.
     */
    private static final int MAX_CONCURRENT = 2;
    /**
     * Channel registered by createNotificationChannel on Android 8 and later; both progress and
     * completion notifications are posted to it.
     */
    private static final String CHANNEL_ID = "priverio_downloads";

    /**
     * Single process-wide manager, created on the first getInstance call.
     */
    private static CineDownloadManager instance;

    /**
     * The application context is held rather than the caller's, so the long-lived singleton keeps
     * no activity alive.
     */
    private final Context appContext;
    private final SharedPreferences prefs;
    private final ExecutorService executor;
    /**
     * Worker threads use this to post listener callbacks and notification updates to the main
     * thread.
     */
    private final Handler mainHandler;

    // Workers scan the list while the main thread adds and removes items, so each scan reads a
    // snapshot.
    private final List<DownloadItem> downloads = new CopyOnWriteArrayList<>();
    private final List<DownloadListener> listeners = new ArrayList<>();
    /**
     * Future of each submitted worker by download id; startDownload checks it to refuse a second
     * worker for an id, and pause, resume and delete cancel through it.
     */
    private final Map<String, Future<?>> activeTasks = new ConcurrentHashMap<>();
    /**
     * Set to true by pause and delete and polled by both transfer paths, between reads and through
     * the HLS cancel callback; resume removes the entry so a new worker does not stop at once.
     */
    private final Map<String, Boolean> pauseFlags = new ConcurrentHashMap<>();

    /**
     * Each item gets its own id from this counter, used both as its notification id and as its
     * PendingIntent request code; loadDownloads moves it past the highest saved id so new items
     * don't reuse one.
     */
    private int nextNotificationId = 5000;

    /**
     * Callbacks for the download list UI; the manager calls each of them on the main thread.
     */
    public interface DownloadListener {
        void onDownloadAdded(DownloadItem item);
        void onDownloadProgress(DownloadItem item);
        void onDownloadStateChanged(DownloadItem item);
        void onDownloadRemoved(String downloadId);
    }

    /**
     * Order matters: the channel is created before anything can post a notification, and
     * loadDownloads fills the list before any caller can enqueue or look up an item.
     */
    private CineDownloadManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.executor = Executors.newFixedThreadPool(MAX_CONCURRENT);
        this.mainHandler = new Handler(Looper.getMainLooper());
        createNotificationChannel();
        loadDownloads();
    }

    /**
     * Synchronized so two first callers still create one manager; the context passed on later
     * calls is ignored.
     */
    public static synchronized CineDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new CineDownloadManager(context);
        }
        return instance;
    }

    // ==== Listener Management ====

    public void addListener(DownloadListener listener) {
        // A listener registered twice is stored once, so it gets each callback once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    // ==== Data Access ====

    public List<DownloadItem> getDownloads() {
        // Returns a copy of the list so callers can't add or remove entries, but the items are the
        // same objects the workers keep updating.
        return new ArrayList<>(downloads);
    }

    /**
     * The concurrency cap is based on this count of items in the downloading state, not on the
     * size of activeTasks.
     */
    public int getActiveCount() {
        int count = 0;
        for (DownloadItem d : downloads) {
            if (d.state == DownloadItem.STATE_DOWNLOADING)
                count++;
        }
        return count;
    }

    // ==== Download Management ====

    /**
     * Enqueue a new download.
     */
    public void enqueueDownload(int tmdbId, String mediaType, String title,
            String episodeTitle, int season, int episode,
            String posterPath, StreamSource source) {
        // A size of 0 means unknown, so the overload below leaves item.fileSize untouched.
        enqueueDownload(tmdbId, mediaType, title, episodeTitle, season, episode, posterPath, source, 0);
    }

    /**
     * Enqueue a new download with known file size.
     */
    public void enqueueDownload(int tmdbId, String mediaType, String title,
            String episodeTitle, int season, int episode,
            String posterPath, StreamSource source, long fileSize) {
        DownloadItem item = new DownloadItem();
        // The id joins tmdbId, season, episode and the millisecond clock: tmdbId 42, season 1,
        // episode 3 gives 42_1_3_ followed by the clock value, so enqueuing the same episode twice
        // makes two separate items.
        item.downloadId = tmdbId + "_" + season + "_" + episode + "_" + System.currentTimeMillis();
        item.tmdbId = tmdbId;
        item.mediaType = mediaType;
        item.title = title;
        item.episodeTitle = episodeTitle;
        item.season = season;
        item.episode = episode;
        item.posterPath = posterPath;
        item.streamUrl = source.streamUrl;
        item.streamType = source.streamType;
        item.referer = source.referer;
        item.quality = source.quality;
        item.serverName = source.name;
        item.audioUrl = source.audioUrl;
        // Taken from the shared counter so every item posts to its own notification slot.
        item.notificationId = nextNotificationId++;

        // Generate filename
        String safeName = title.replaceAll("[^a-zA-Z0-9\\s]", "").replaceAll("\\s+", "_");
        // For a TV item, season 1 episode 3 adds "_S01E03"; with quality "720p" the name becomes
        // "The_Night_Part_2_S01E03_720p.mp4".
        if ("tv".equals(mediaType)) {
            safeName += "_S" + String.format("%02d", season) + "E" + String.format("%02d", episode);
        }
        if (source.quality != null && !source.quality.isEmpty()) {
            safeName += "_" + source.quality;
        }
        item.fileName = safeName + ".mp4";

        // Try to save to PUBLIC Downloads/PriveRio folder first
        File downloadDir = getPublicDownloadDir();
        // The fallback is the app's own external Movies directory, which needs no storage
        // permission.
        if (downloadDir == null) {
            // Fallback to app-scoped external files directory
            downloadDir = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "PriveRio");
        }
        // Created here so the exists checks below and the worker's output stream have a real
        // directory.
        if (!downloadDir.exists())
            downloadDir.mkdirs();

        // Handle duplicate filenames
        File outputFile = new File(downloadDir, item.fileName);
        int suffix = 1;
        // Both the disk and the paths of listed items are checked, because a queued item has no
        // file yet: if The_Night.mp4 exists, The_Night_1.mp4, then The_Night_2.mp4 and so on are
        // tried.
        while (outputFile.exists() || isFilePathInUse(outputFile.getAbsolutePath())) {
            item.fileName = safeName + "_" + suffix + ".mp4";
            outputFile = new File(downloadDir, item.fileName);
            suffix++;
        }
        item.filePath = outputFile.getAbsolutePath();

        item.state = DownloadItem.STATE_QUEUED;
        // Set estimated file size if known
        if (fileSize > 0) {
            item.fileSize = fileSize;
        }

        // Inserted at index 0 so the list reads newest first; since startNextQueued takes the
        // first queued item in list order, the newest waiting item is also the next one started.
        downloads.add(0, item);
        saveDownloads();
        notifyAdded(item);

        // Start if slot available
        startDownload(item);
    }

    /**
     * Pause an active download.
     */
    public void pauseDownload(String downloadId) {
        // Only a downloading item can be paused; a queued, failed or completed item is left as it
        // is.
        DownloadItem item = findById(downloadId);
        if (item == null)
            return;

        if (item.state == DownloadItem.STATE_DOWNLOADING) {
            // The flag is set before the cancel so the worker stops at its next check whether or
            // not the interrupt reaches it.
            pauseFlags.put(downloadId, true);
            Future<?> future = activeTasks.remove(downloadId);
            if (future != null)
                future.cancel(true);
            // The state changes here right away; the worker's later exit sees PAUSED and does not
            // mark the item failed.
            item.state = DownloadItem.STATE_PAUSED;
            saveDownloads();
            notifyStateChanged(item);
            updateNotification(item);
        }
    }

    /**
     * Resume a paused or failed download.
     */
    public void resumeDownload(String downloadId) {
        // Both paused and failed items go back to the queue; a direct download then continues from
        // its partial file with a Range request.
        DownloadItem item = findById(downloadId);
        if (item == null)
            return;

        if (item.state == DownloadItem.STATE_PAUSED || item.state == DownloadItem.STATE_FAILED) {
            // Cancel any leftover task to prevent duplicates
            Future<?> old = activeTasks.remove(downloadId);
            if (old != null && !old.isDone())
                old.cancel(true);
            pauseFlags.remove(downloadId);
            // Set to QUEUED first so that startDownload either starts it now or leaves it waiting
            // for a free slot.
            item.state = DownloadItem.STATE_QUEUED;
            saveDownloads();
            notifyStateChanged(item);
            startDownload(item);
        }
    }

    /**
     * Cancel and delete a download.
     */
    public void deleteDownload(String downloadId) {
        // Works in any state: a running worker is stopped through its flag and Future before its
        // files are removed.
        DownloadItem item = findById(downloadId);
        if (item == null)
            return;

        pauseFlags.put(downloadId, true);
        Future<?> future = activeTasks.remove(downloadId);
        if (future != null)
            future.cancel(true);

        // Delete partial/complete file
        if (item.filePath != null) {
            File file = new File(item.filePath);
            if (file.exists())
                file.delete();
            // Also delete HLS temp dir if exists
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                // An HLS download paused before its remux leaves its joined video and audio .ts
                // files beside the output.
                String base = file.getName().replaceAll("\\.[^.]+$", "");
                new File(parentDir, base + ".ts").delete();
                new File(parentDir, base + "_audio.ts").delete();
                // HLS segments are kept in hidden sibling directories named after the download id
                // (the audio rendition's with an "_audio" suffix), and each must be emptied before
                // File.delete can remove it.
                for (String tag : new String[] { "", "_audio" }) {
                    File hlsDir = new File(parentDir, ".hls_" + item.downloadId + tag);
                    if (hlsDir.exists() && hlsDir.isDirectory()) {
                        File[] tempFiles = hlsDir.listFiles();
                        if (tempFiles != null) {
                            for (File f : tempFiles)
                                f.delete();
                        }
                        hlsDir.delete();
                    }
                }
            }
        }

        // Cancel notification
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(item.notificationId);

        // Once the item leaves the list, updateNotification ignores any late report for it from a
        // stopping worker.
        downloads.remove(item);
        saveDownloads();
        notifyRemoved(downloadId);
    }

    /**
     * Delete all completed downloads.
     */
    public void deleteCompleted() {
        // Matches are collected first, then deleted one by one through deleteDownload.
        List<DownloadItem> toRemove = new ArrayList<>();
        for (DownloadItem item : downloads) {
            if (item.state == DownloadItem.STATE_COMPLETED) {
                toRemove.add(item);
            }
        }
        // Each deleteDownload saves and posts its own removal callback, so three completed items
        // mean three saves and three callbacks.
        for (DownloadItem item : toRemove) {
            deleteDownload(item.downloadId);
        }
    }

    /**
     * Get the File object for a completed download.
     */
    public File getDownloadFile(String downloadId) {
        // Returns null for an unknown id, an item with no path, or a file that no longer exists on
        // disk.
        DownloadItem item = findById(downloadId);
        if (item != null && item.filePath != null) {
            File f = new File(item.filePath);
            if (f.exists())
                return f;
        }
        return null;
    }

    /**
     * Get a FileProvider content:// URI for a completed download.
     * This allows external video players to access the file without
     * FileUriExposedException on Android 7+.
     */
    public Uri getContentUri(String downloadId) {
        File file = getDownloadFile(downloadId);
        if (file == null)
            return null;
        try {
            return FileProvider.getUriForFile(
                    appContext,
                    appContext.getPackageName() + ".fileprovider",
                    file);
        } catch (Exception e) {
            Log.e(TAG, "FileProvider URI failed: " + e.getMessage());
            return Uri.fromFile(file);
        }
    }

    /**
     * Determine MIME type from file extension.
     */
    public static String getMimeType(File file) {
        // The name is lowercased first so ".MP4" also matches; this matters because the HLS path
        // can rename an item to whatever file the helper produced.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp4"))
            return "video/mp4";
        if (name.endsWith(".mkv"))
            return "video/x-matroska";
        if (name.endsWith(".ts"))
            return "video/mp2ts";
        if (name.endsWith(".avi"))
            return "video/x-msvideo";
        if (name.endsWith(".webm"))
            return "video/webm";
        return "video/*"; // Generic fallback
    }

    // ==== Path & Storage ====

    /**
     * Check if a filepath is already used by another download.
     */
    private boolean isFilePathInUse(String path) {
        // Compares exact absolute paths against every item in any state, including completed and
        // failed ones.
        for (DownloadItem d : downloads) {
            if (path.equals(d.filePath))
                return true;
        }
        return false;
    }

    /**
     * Get the public Downloads/PriveRio directory, or null if it is not writable.
     */
    private File getPublicDownloadDir() {
        // mkdirs is tried before canWrite because canWrite is false for a directory that doesn't
        // exist; any exception also leads to null.
        try {
            File publicDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "PriveRio");
            if (!publicDir.exists()) {
                publicDir.mkdirs();
            }
            if (publicDir.canWrite()) {
                return publicDir;
            }
        } catch (Exception e) {
            Log.w(TAG, "Public Downloads not available: " + e.getMessage());
        }
        return null;
    }

    /**
     * Trigger Android MediaScanner so the file gets indexed for other apps.
     */
    private void scanMediaFile(File file) {
        // Runs after the item is already marked completed, and errors are only logged, so a failed
        // scan never changes the download's state; the callback only logs the indexed path.
        try {
            String mime = getMimeType(file);
            MediaScannerConnection.scanFile(appContext,
                    new String[] { file.getAbsolutePath() },
                    new String[] { mime },
                    (path, uri) -> Log.d(TAG, "MediaScanner indexed: " + path));
        } catch (Exception e) {
            Log.w(TAG, "MediaScanner failed: " + e.getMessage());
        }
    }

    // ==== Download Execution ====

    // Synchronized with startNextQueued, so a queued item is claimed by one caller only.
    private synchronized void startDownload(DownloadItem item) {
        // Guard: don't start if task already active for this ID
        Future<?> existing = activeTasks.get(item.downloadId);
        // A finished Future left in the map does not block a new start.
        if (existing != null && !existing.isDone()) {
            Log.w(TAG, "Skipping startDownload — task already active: " + item.downloadId);
            return;
        }

        // The item passed in is still queued, so it is not part of this count.
        if (getActiveCount() >= MAX_CONCURRENT) {
            return; // Will be picked up when a slot opens
        }

        // The state changes before submit so that any getActiveCount call from now on counts this
        // item.
        item.state = DownloadItem.STATE_DOWNLOADING;
        saveDownloads();
        notifyStateChanged(item);
        updateNotification(item);

        // The Future is stored so pause, resume and delete can cancel this worker.
        Future<?> future = executor.submit(() -> executeDownload(item));
        activeTasks.put(item.downloadId, future);
    }

    /**
     * Runs on a pool thread; any exception from either transfer path lands in the catch below,
     * which decides between leaving the item, marking it failed, or keeping its paused state.
     */
    private void executeDownload(DownloadItem item) {
        try {
            // HLS is chosen either by the source's stream type or by the URL pattern check.
            if ("hls".equals(item.streamType) || isHlsUrl(item.streamUrl)) {
                executeHlsDownload(item);
            } else {
                executeDirectDownload(item);
            }
        } catch (Exception e) {
            // A worker cancelled by pause or delete is interrupted, and may only fail after a
            // resume has already started a new worker for the same item: it leaves the item alone.
            if (Thread.interrupted()) {
                // Thread.interrupted also clears the flag, so the pool thread takes its next task
                // uninterrupted; the freed slot is still offered to a waiting item.
                startNextQueued();
                return;
            }
            // Only mark FAILED if we weren't intentionally paused
            if (item.state != DownloadItem.STATE_PAUSED) {
                Log.e(TAG, "Download failed: " + item.fileName + " — " + e.getMessage());
                item.state = DownloadItem.STATE_FAILED;
                saveDownloads();
            }
            // Dropping the Future lets a later resume start a fresh worker for this id.
            activeTasks.remove(item.downloadId);
            mainHandler.post(() -> {
                notifyStateChanged(item);
                updateNotification(item);
            });
            startNextQueued();
        }
    }

    /**
     * Detect HLS/M3U8 URLs by checking for known patterns.
     */
    private boolean isHlsUrl(String url) {
        if (url == null)
            return false;
        String lower = url.toLowerCase();
        return lower.contains(".m3u8") || lower.contains("m3u8") ||
                lower.contains("/hls/") || lower.contains("type=m3u8");
    }

    /**
     * Execute HLS/M3U8 download using segment-based assembly,
     * with size estimation and pause support.
     */
    private void executeHlsDownload(DownloadItem item) throws Exception {
        Log.d(TAG, "Starting HLS download: " + item.fileName);

        // Apply size estimate if already known
        long estimatedSize = item.fileSize;
        // A resumed item keeps the size from its earlier run, so the probe only happens when
        // nothing is known yet.
        if (estimatedSize <= 0) {
            // Try to probe for initial estimate
            HlsDownloadHelper.HlsInfo info = HlsDownloadHelper.probeHlsStream(item.streamUrl, item.referer);
            // The probe may return null or no estimate; the size then stays 0 until the segment
            // callback can extrapolate.
            if (info != null && info.estimatedSize > 0) {
                estimatedSize = info.estimatedSize;
                item.fileSize = estimatedSize;
            }
        }

        // Notify UI that download actually started (post to main thread)
        mainHandler.post(() -> {
            notifyProgress(item);
            updateNotification(item);
        });

        File outputFile = new File(item.filePath);
        // Final copy so the anonymous callback below can read the starting estimate.
        final long finalEstimatedSize = estimatedSize;

        // The helper gets the download id; deleteDownload looks for segment directories named from
        // the same id.
        File resultFile = HlsDownloadHelper.downloadHlsToFile(
                item.streamUrl,
                item.referer,
                item.audioUrl, // audio URL for separate audio playlist
                outputFile,
                item.downloadId,
                estimatedSize,
                new HlsDownloadHelper.SegmentProgressCallback() {
                    // Starts at 0 so the first progress callback also saves the list.
                    private long lastSaveTime = 0;

                    @Override
                    public void onSegmentProgress(int segmentIndex, int totalSegments,
                            long downloadedBytes, long elapsedMs) {
                        item.downloadedBytes = downloadedBytes;

                        // Size estimate: blend per-segment extrapolation with
                        // the initial estimate
                        if (totalSegments > 0 && segmentIndex >= 3) {
                            long possibleEstimate = (downloadedBytes / segmentIndex) * totalSegments;
                            if (finalEstimatedSize > 0) {
                                // Weight shifts toward actual measurement as more segments arrive
                                float actualWeight = Math.min(0.8f, (float) segmentIndex / totalSegments + 0.3f);
                                item.fileSize = (long) (finalEstimatedSize * (1 - actualWeight)
                                        + possibleEstimate * actualWeight);
                            } else {
                                item.fileSize = possibleEstimate;
                            }
                        } else if (finalEstimatedSize > 0) {
                            item.fileSize = finalEstimatedSize;
                        }

                        long now = System.currentTimeMillis();
                        // Posted on every segment report, unlike the direct path, which limits
                        // itself to one post per 500 ms.
                        mainHandler.post(() -> {
                            notifyProgress(item);
                            updateNotification(item);
                        });
                        // Save every 3 seconds
                        if (now - lastSaveTime > 3000) {
                            lastSaveTime = now;
                            saveDownloads();
                        }
                    }

                    @Override
                    public boolean shouldCancel() {
                        return Boolean.TRUE.equals(pauseFlags.get(item.downloadId));
                    }
                });

        // Check if paused
        if (Boolean.TRUE.equals(pauseFlags.get(item.downloadId)) || item.state == DownloadItem.STATE_PAUSED) {
            Log.d(TAG, "HLS download paused: " + item.fileName + " (" +
                    DownloadItem.formatSize(item.downloadedBytes) + " done)");
            item.state = DownloadItem.STATE_PAUSED;
            saveDownloads();
            // Dropping the Future and starting the next queued item frees this slot just as a
            // completion would.
            activeTasks.remove(item.downloadId);
            mainHandler.post(() -> {
                notifyStateChanged(item);
                updateNotification(item);
            });
            startNextQueued();
            return;
        }

        // Completed
        if (resultFile == null || !resultFile.exists() || resultFile.length() == 0) {
            throw new Exception("HLS download produced no output");
        }

        // Update file path from the produced file
        item.filePath = resultFile.getAbsolutePath();
        item.fileName = resultFile.getName();
        item.downloadedBytes = resultFile.length();
        item.fileSize = resultFile.length();
        item.state = DownloadItem.STATE_COMPLETED;
        saveDownloads();
        activeTasks.remove(item.downloadId);
        scanMediaFile(resultFile); // Index with MediaScanner

        mainHandler.post(() -> {
            notifyStateChanged(item);
            showCompletedNotification(item);
        });
        Log.d(TAG, "HLS download completed: " + item.fileName + " (" +
                DownloadItem.formatSize(item.downloadedBytes) + ") " +
                "ext=" + item.fileName.substring(item.fileName.lastIndexOf('.')) +
                " path=" + item.filePath);

        startNextQueued();
    }

    private void executeDirectDownload(DownloadItem item) throws Exception {
        // Direct downloads go through the same shared OkHttp client as HLS.
        OkHttpClient client = HlsDownloadHelper.getSharedClient();
        // Reuse the shared HLS client

        Request.Builder requestBuilder = new Request.Builder().url(item.streamUrl);
        if (item.referer != null && !item.referer.isEmpty()) {
            requestBuilder.header("Referer", item.referer);
            requestBuilder.header("Origin", item.referer.replaceAll("(https?://[^/]+).*", "$1"));
        }
        // A fixed desktop browser User-Agent is sent on every direct request.
        requestBuilder.header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");

        // Resume bytes — only if file exists and has downloaded data
        File outputFile = new File(item.filePath);
        long existingBytes = 0;
        // A Range request is sent only if bytes were recorded and the partial file still exists.
        // It starts at the file's real length, which a failure or a stop of the app can leave
        // apart from the recorded count. If the file was removed, the whole file is downloaded
        // again.
        if (outputFile.exists() && item.downloadedBytes > 0) {
            existingBytes = outputFile.length();
            requestBuilder.header("Range", "bytes=" + existingBytes + "-");
        }

        // A blocking call; if a pause interrupts it, the resulting exception reaches
        // executeDownload's catch.
        Response response = client.newCall(requestBuilder.build()).execute();

        // Accept successful responses or 206 (partial content from Range)
        if (!response.isSuccessful() && response.code() != 206) {
            response.close();
            throw new Exception("HTTP " + response.code());
        }

        // Get actual file size
        long contentLength = response.body() != null ? response.body().contentLength() : -1;
        if (contentLength > 0) {
            item.fileSize = contentLength + existingBytes;
        }

        InputStream inputStream = response.body().byteStream();
        BufferedOutputStream outputStream;

        // Appending happens only when the server honoured the Range with 206; a 200 means the
        // whole file is being sent, so the file is rewritten from the start.
        if (existingBytes > 0 && response.code() == 206) {
            // Successfully resuming — append to existing file
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, true), HlsDownloadHelper.BUFFER_SIZE);
            item.downloadedBytes = existingBytes;
        } else {
            // Full download — overwrite file
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, false), HlsDownloadHelper.BUFFER_SIZE);
            item.downloadedBytes = 0; // Reset for full download
        }

        byte[] buffer = new byte[HlsDownloadHelper.BUFFER_SIZE];
        int bytesRead;
        long lastSaveTime = 0;
        long lastProgressPost = 0;

        // read returns -1 at the end of the body, which ends the loop and leads to completion.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            // Check pause flag
            if (Boolean.TRUE.equals(pauseFlags.get(item.downloadId))) {
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                response.close();
                Log.d(TAG, "Download paused: " + item.fileName);
                activeTasks.remove(item.downloadId);
                saveDownloads();
                startNextQueued();
                return;
            }

            outputStream.write(buffer, 0, bytesRead);
            // Counts bytes across resumes, because it started from existingBytes on a 206.
            item.downloadedBytes += bytesRead;

            long now = System.currentTimeMillis();

            // Throttle progress notifications to once per ~500ms
            if (now - lastProgressPost > 500) {
                mainHandler.post(() -> {
                    notifyProgress(item);
                    updateNotification(item);
                });
                lastProgressPost = now;
            }

            // Periodic state save (every 3 seconds)
            if (now - lastSaveTime > 3000) {
                saveDownloads();
                lastSaveTime = now;
            }
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
        response.close();

        // The final size becomes the bytes actually received, replacing the server's or caller's
        // estimate.
        item.state = DownloadItem.STATE_COMPLETED;
        item.fileSize = item.downloadedBytes;
        saveDownloads();
        activeTasks.remove(item.downloadId);
        scanMediaFile(outputFile); // Index with MediaScanner

        mainHandler.post(() -> {
            notifyStateChanged(item);
            showCompletedNotification(item);
        });
        Log.d(TAG, "Download completed: " + item.fileName + " (" +
                DownloadItem.formatSize(item.downloadedBytes) + ")");

        startNextQueued();
    }

    /**
     * Start next queued download if slot available.
     */
    private synchronized void startNextQueued() {
        if (getActiveCount() >= MAX_CONCURRENT)
            return;

        for (DownloadItem item : downloads) {
            if (item.state == DownloadItem.STATE_QUEUED) {
                startDownload(item);
                break;
            }
        }
    }

    // ==== Notifications ====

    private void createNotificationChannel() {
        // Channels exist only from Android 8; low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Download progress notifications");
            NotificationManager nm = appContext.getSystemService(NotificationManager.class);
            if (nm != null)
                nm.createNotificationChannel(channel);
        }
    }

    /**
     * Runs on the main thread and shows progress for downloading, paused and failed items; queued
     * and completed items return without posting, and completion has its own notice.
     */
    private void updateNotification(DownloadItem item) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A deleted download's cancelled worker may still report: its notification stays gone.
        if (nm == null || !downloads.contains(item))
            return;

        String statusText;
        boolean ongoing;
        switch (item.state) {
            case DownloadItem.STATE_DOWNLOADING:
                statusText = "Downloading...";
                ongoing = true;
                break;
            case DownloadItem.STATE_PAUSED:
                statusText = "Paused";
                ongoing = false;
                break;
            case DownloadItem.STATE_FAILED:
                statusText = "Failed";
                ongoing = false;
                break;
            default:
                return;
        }

        Intent intent = new Intent(appContext, MainActivity.class);
        intent.putExtra("openDownloads", true);
        // The request code is the item's notification id so each item keeps its own PendingIntent,
        // and FLAG_IMMUTABLE is required by Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(appContext, item.notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(item.getDisplayTitle())
                .setContentText(statusText + " • " + item.getProgressText())
                .setContentIntent(pi)
                .setOngoing(ongoing)
                .setSilent(true);

        // A determinate bar out of 100 is shown when the size is known, an indeterminate one while
        // the size is unknown, and no bar for paused or failed items.
        if (item.state == DownloadItem.STATE_DOWNLOADING && item.fileSize > 0) {
            builder.setProgress(100, (int) item.getProgress(), false);
        } else if (item.state == DownloadItem.STATE_DOWNLOADING) {
            builder.setProgress(0, 0, true);
        }

        // Reusing the item's id replaces the previous notification instead of stacking a new one.
        nm.notify(item.notificationId, builder.build());
    }

    /**
     * Posts under the same id, so it replaces the ongoing progress notification; tapping it opens
     * the downloads screen and dismisses it.
     */
    private void showCompletedNotification(DownloadItem item) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        Intent intent = new Intent(appContext, MainActivity.class);
        intent.putExtra("openDownloads", true);
        PendingIntent pi = PendingIntent.getActivity(appContext, item.notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Download Complete")
                .setContentText(item.getDisplayTitle() + " • " + DownloadItem.formatSize(item.fileSize))
                .setContentIntent(pi)
                .setAutoCancel(true);

        nm.notify(item.notificationId, builder.build());
    }

    // ==== Persistence ====

    private void loadDownloads() {
        try {
            // The "[]" default gives an empty list on first run; on a parse error the items read
            // before it stay in the list and the error is only logged.
            String json = prefs.getString(KEY_DOWNLOADS, "[]");
            JSONArray array = new JSONArray(json);
            downloads.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                DownloadItem item = DownloadItem.fromJson(obj);
                // Reset downloading state to paused on restart
                if (item.state == DownloadItem.STATE_DOWNLOADING) {
                    // No worker survives a restart, so an interrupted item becomes paused and can
                    // be resumed by the user.
                    item.state = DownloadItem.STATE_PAUSED;
                }
                downloads.add(item);
                // Moves the counter past every saved id, so new items never take an existing
                // notification slot.
                if (item.notificationId >= nextNotificationId) {
                    nextNotificationId = item.notificationId + 1;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load downloads: " + e.getMessage());
        }
    }

    /**
     * Synchronized so saves from several workers and the main thread run one at a time; apply
     * writes to disk asynchronously.
     */
    private synchronized void saveDownloads() {
        try {
            JSONArray array = new JSONArray();
            for (DownloadItem item : downloads) {
                array.put(item.toJson());
            }
            prefs.edit().putString(KEY_DOWNLOADS, array.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save downloads: " + e.getMessage());
        }
    }

    /**
     * Linear scan over the list; returns null when no item has the id.
     */
    private DownloadItem findById(String downloadId) {
        for (DownloadItem item : downloads) {
            if (item.downloadId.equals(downloadId))
                return item;
        }
        return null;
    }

    // ==== Callbacks ====

    private void notifyAdded(DownloadItem item) {
        mainHandler.post(() -> {
            for (DownloadListener l : listeners)
                l.onDownloadAdded(item);
        });
    }

    private void notifyProgress(DownloadItem item) {
        // Callers already post this to the main thread.
        for (DownloadListener l : listeners)
            l.onDownloadProgress(item);
    }

    private void notifyStateChanged(DownloadItem item) {
        // Always dispatch to main thread
        mainHandler.post(() -> {
            for (DownloadListener l : listeners)
                l.onDownloadStateChanged(item);
        });
    }

    private void notifyRemoved(String downloadId) {
        // Only the id is passed, because the item is already out of the list when this runs.
        mainHandler.post(() -> {
            for (DownloadListener l : listeners)
                l.onDownloadRemoved(downloadId);
        });
    }
}
