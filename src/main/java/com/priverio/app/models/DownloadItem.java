/*
 * Holds one download's metadata, source stream and progress as a plain mutable record, with
 * helpers that turn byte counts into percentages and readable sizes. The state field takes one of
 * the STATE_ codes, and getStateText maps it to a label. toJson and fromJson form a round trip:
 * optional text fields are written as empty strings when null and read back as null, so an item
 * survives storage as a JSONObject.
 */
package com.priverio.app.models;

import java.io.Serializable;

import org.json.JSONObject;

public class DownloadItem implements Serializable {
    public String downloadId;
    public int tmdbId;
    public String mediaType;
    public String title;
    public String episodeTitle;
    public int season;
    public int episode;
    public String posterPath;
    public String streamUrl;
    public String streamType;
    public String referer;
    public String quality;
    public String serverName;
    public String audioUrl;
    public String fileName;
    public String filePath;
    public long fileSize;
    public long downloadedBytes;
    public int state; // 0=QUEUED, 1=DOWNLOADING, 2=PAUSED, 3=COMPLETED, 4=FAILED
    public long timestamp;
    public int notificationId;

    /**
     * These codes are the numbers toJson stores under "state", so changing a value changes how
     * saved items are read back.
     */
    public static final int STATE_QUEUED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public DownloadItem() {
        this.state = STATE_QUEUED;
        this.timestamp = System.currentTimeMillis();
    }

    public float getProgress() {
        // An unknown or zero total size yields 0 rather than dividing by zero.
        if (fileSize <= 0) return 0;
        // Casting to float before dividing avoids integer division; 512 of 2048 bytes gives 25.0,
        // a percentage rather than a fraction.
        return (float) downloadedBytes / fileSize * 100f;
    }

    public String getProgressText() {
        // With no known total but some bytes received, only the downloaded amount is shown, e.g.
        // 1536 bytes gives "1.5 KB".
        if (fileSize <= 0 && downloadedBytes > 0) {
            return formatSize(downloadedBytes);
        }
        if (fileSize <= 0) return "0 B";
        return formatSize(downloadedBytes) + " / " + formatSize(fileSize);
    }

    public String getStateText() {
        switch (state) {
            case STATE_QUEUED: return "Queued";
            case STATE_DOWNLOADING: return "Downloading";
            case STATE_PAUSED: return "Paused";
            case STATE_COMPLETED: return "Completed";
            case STATE_FAILED: return "Failed";
            // Any number outside the five STATE_ codes, such as one read from JSON, falls through
            // to this label.
            default: return "Unknown";
        }
    }

    public String getDisplayTitle() {
        // A null or empty episode title leaves just the title.
        if (episodeTitle != null && !episodeTitle.isEmpty()) {
            return title + " - " + episodeTitle;
        }
        return title;
    }

    /**
     * Uses binary units in steps of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives
     * "5.0 MB", and gigabytes get two decimals.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    // Convert to JSON
    public JSONObject toJson() {
        // org.json put can raise JSONException, so any failure yields an empty object instead of a
        // partial one.
        try {
            JSONObject json = new JSONObject();
            json.put("downloadId", downloadId);
            json.put("tmdbId", tmdbId);
            json.put("mediaType", mediaType);
            json.put("title", title);
            json.put("episodeTitle", episodeTitle != null ? episodeTitle : "");
            json.put("season", season);
            json.put("episode", episode);
            json.put("posterPath", posterPath != null ? posterPath : "");
            json.put("streamUrl", streamUrl);
            json.put("streamType", streamType);
            json.put("referer", referer != null ? referer : "");
            json.put("quality", quality);
            json.put("serverName", serverName);
            // audioUrl is left out entirely when null, unlike the other optional fields that
            // become empty strings; fromJson treats both forms as null.
            if (audioUrl != null) json.put("audioUrl", audioUrl);
            json.put("fileName", fileName);
            json.put("filePath", filePath != null ? filePath : "");
            json.put("fileSize", fileSize);
            json.put("downloadedBytes", downloadedBytes);
            json.put("state", state);
            json.put("timestamp", timestamp);
            json.put("notificationId", notificationId);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static DownloadItem fromJson(JSONObject json) {
        DownloadItem item = new DownloadItem();
        // Missing keys fall back to defaults: mediaType "movie", streamType "mp4", state queued,
        // and zero for numbers.
        item.downloadId = json.optString("downloadId");
        item.tmdbId = json.optInt("tmdbId");
        item.mediaType = json.optString("mediaType", "movie");
        item.title = json.optString("title", "");
        item.episodeTitle = json.optString("episodeTitle", "");
        // Empty strings are mapped back to null here and for posterPath, referer, audioUrl and
        // filePath, undoing the empty-string form written by toJson.
        if (item.episodeTitle.isEmpty()) item.episodeTitle = null;
        item.season = json.optInt("season");
        item.episode = json.optInt("episode");
        item.posterPath = json.optString("posterPath", "");
        if (item.posterPath.isEmpty()) item.posterPath = null;
        item.streamUrl = json.optString("streamUrl", "");
        item.streamType = json.optString("streamType", "mp4");
        item.referer = json.optString("referer", "");
        if (item.referer.isEmpty()) item.referer = null;
        item.quality = json.optString("quality", "");
        item.serverName = json.optString("serverName", "");
        item.audioUrl = json.optString("audioUrl", "");
        if (item.audioUrl.isEmpty()) item.audioUrl = null;
        item.fileName = json.optString("fileName", "");
        item.filePath = json.optString("filePath", "");
        if (item.filePath.isEmpty()) item.filePath = null;
        item.fileSize = json.optLong("fileSize", 0);
        item.downloadedBytes = json.optLong("downloadedBytes", 0);
        item.state = json.optInt("state", STATE_QUEUED);
        // A missing timestamp becomes 0, replacing the creation time the constructor set.
        item.timestamp = json.optLong("timestamp", 0);
        item.notificationId = json.optInt("notificationId", 0);
        return item;
    }
}
