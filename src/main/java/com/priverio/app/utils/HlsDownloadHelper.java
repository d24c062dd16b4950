/*
 * Downloads an HLS stream over HTTP and turns it into one local MP4 file, and also offers probes
 * that estimate variant sizes without downloading any media. A download first resolves a master
 * playlist to its highest-bandwidth variant. It then parses the media playlist into segment URLs
 * plus per-segment AES-128 key records, fetches the segments on a fixed thread pool into a
 * per-download temp directory of numbered files, and concatenates them in playlist order,
 * prepending the init segment for fMP4. When the master names a separate audio rendition, that
 * audio goes through the same fetch-and-concatenate path into its own intermediate file. The
 * result is remuxed into a regular MP4 with Media3 extractors and Mp4Muxer, falling back to the
 * platform MediaExtractor and MediaMuxer for TS, and a last pass rewrites the file so moov sits
 * before the media data. All network calls share one lazily built OkHttpClient, and fetched AES
 * keys stay in a static map keyed by key URL for the life of the process.
 */
package com.priverio.app.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.muxer.BufferInfo;
import androidx.media3.muxer.Mp4Muxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HLS download helper (OkHttp-based) with parallel segment download,
 * AES-128 decryption, fMP4/CMAF support, live playlist re-fetch,
 * segment resume on cancel and separate audio rendition support.
 */
public class HlsDownloadHelper {

    private static final String TAG = "HlsDownloadHelper";

    /**
     * Copy buffer of 256 KiB (262144 = 256 × 1024) used by the network and file copy loops: the
     * init and segment downloads, segment concatenation, the rename copy fallback and the
     * fast-start rewrite. Each loop allocates its own array, so parallel segment workers do not
     * share a buffer.
     */
    static final int BUFFER_SIZE = 262144;

    /** ftyp atom written at the start of every faststart-rewritten MP4. */
    private static final byte[] STANDARD_FTYP = {
        0,0,0,0x20, 'f','t','y','p', 'i','s','o','m', 0,0,2,0,
        'i','s','o','m', 'i','s','o','2', 'a','v','c','1', 'm','p','4','1'
    };

    /** Parallel download progress callback */
    public interface SegmentProgressCallback {
        /**
         * Called from segment worker threads inside the progressLock block, so calls arrive one at
         * a time but not on the caller's thread. completed includes segments found on disk from an
         * earlier run, and downloadedBytes includes their sizes. estimatedSize is passed through
         * unchanged from the download call. A resumed download reports once before any worker
         * starts.
         */
        void onSegmentProgress(int completed, int total, long downloadedBytes, long estimatedSize);
        /**
         * Polled by each segment worker before it starts, after every sleep of the live-playlist
         * retry loop and after each audio pass. Once it returns true, workers set the shared
         * cancel flag and downloadHlsToFile returns null. The temp directories are left in place,
         * so a later call with the same videoId can resume.
         */
        boolean shouldCancel();
    }

    /** Number of parallel download threads for HLS segments */
    private static final int PARALLEL_WORKERS = 16;

    /**
     * Written once under the class lock and read without it; volatile makes the fully built client
     * visible to threads that skip the synchronized block.
     */
    private static volatile OkHttpClient sharedClient;

    /**
     * Double-checked lazy initialization. The unsynchronized null test keeps later calls
     * lock-free, and the second test inside the lock stops two threads that both saw null from
     * each building a client.
     */
    private static OkHttpClient getClient() {
        if (sharedClient == null) {
            synchronized (HlsDownloadHelper.class) {
                if (sharedClient == null) {
                    // Keeps up to 40 idle connections for 5 minutes, more than the 16 parallel
                    // segment workers, so repeated segment requests to one host can reuse
                    // connections. The short connect and read timeouts make a stalled segment
                    // request fail within seconds and drop into the worker's retry loop instead of
                    // holding a thread. Name resolution goes through DnsHelper.getInstance().
                    sharedClient = new OkHttpClient.Builder()
                            .dns(DnsHelper.getInstance())
                            .connectionPool(new ConnectionPool(40, 5, TimeUnit.MINUTES))
                            .connectTimeout(8, TimeUnit.SECONDS)
                            .readTimeout(12, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
        return sharedClient;
    }

    /** Expose the shared OkHttpClient so other classes can reuse it. */
    public static OkHttpClient getSharedClient() {
        // Returns the same instance the download paths use, so callers share its connection pool
        // and DNS setup.
        return getClient();
    }

    /**
     * Returns one entry per variant of a master playlist, highest bandwidth first, or a single
     * "Auto" entry for a plain media playlist; any failure, including a thrown exception, yields
     * an empty list. Only the first variant's media playlist is fetched and measured, and the
     * others get sizes scaled from it. A master probe therefore costs two playlist fetches plus at
     * most three HEAD requests.
     */
    public static List<HlsVariant> probeAllVariants(String url, String referer) {
        try {
            OkHttpClient client = getClient();
            String content = fetchPlaylist(client, url, referer);
            if (content == null) return Collections.emptyList();

            // The variant tag anywhere in the text selects the master-playlist branch.
            if (content.contains("#EXT-X-STREAM-INF")) {
                List<HlsVariant> variants = parseMasterPlaylist(content, url);
                // Measure the first variant's media playlist, scale the others from it
                if (!variants.isEmpty()) {
                    // parseMasterPlaylist sorts by bandwidth descending, so index 0 is the
                    // highest-bandwidth variant here.
                    String firstMediaUrl = variants.get(0).url;
                    String mediaContent = fetchPlaylist(client, firstMediaUrl, referer);
                    if (mediaContent != null) {
                        HlsInfo mediaInfo = parseMediaPlaylist(mediaContent, firstMediaUrl);
                        if (mediaInfo != null && mediaInfo.segmentCount > 0) {
                            // Returns the average sampled segment size times the segment count. It
                            // returns -1 when no HEAD response carried a usable length, which
                            // sends the code to the duration-based branch.
                            long measuredSize = probeSegmentSizes(client, mediaInfo.segmentUrls, referer);
                            if (measuredSize > 0) {
                                // First (highest quality) variant gets measured size
                                variants.get(0).estimatedSize = measuredSize;
                                // Scale other variants by bandwidth ratio
                                int refBw = variants.get(0).bandwidth;
                                // A zero reference bandwidth would divide by zero, so in that case
                                // the other variants keep size 0.
                                if (refBw > 0) {
                                    for (int i = 1; i < variants.size(); i++) {
                                        HlsVariant v = variants.get(i);
                                        if (v.bandwidth > 0) {
                                            // Sizes scale linearly with declared bandwidth.
                                            // Example: 400,000,000 bytes measured for a 4,000,000
                                            // bps reference gives a 1,000,000 bps variant
                                            // 400,000,000 × 0.25 = 100,000,000 bytes. Variants
                                            // with no BANDWIDTH keep size 0.
                                            v.estimatedSize = (long) (measuredSize * ((double) v.bandwidth / refBw));
                                        }
                                    }
                                }
                            } else if (mediaInfo.totalDuration > 0) {
                                // Fallback: estimate from bandwidth × duration × overhead
                                for (HlsVariant v : variants) {
                                    if (v.bandwidth > 0) {
                                        // Bandwidth is in bits per second, so dividing by 8 gives
                                        // bytes per second, and 0.7 discounts the declared rate.
                                        // Example: 2,000,000 bps over 600 s gives 250,000 × 600 ×
                                        // 0.7 = 105,000,000 bytes.
                                        v.estimatedSize = (long) ((v.bandwidth / 8.0) * mediaInfo.totalDuration * 0.7);
                                    }
                                }
                            }
                        }
                    }
                }
                return variants;
            } else {
                // A media playlist: the single returned entry points at the given URL itself.
                HlsInfo direct = parseMediaPlaylist(content, url);
                if (direct == null) return Collections.emptyList();
                // Use HEAD probe for actual byte sizes
                long segSize = probeSegmentSizes(client, direct.segmentUrls, referer);
                // "Auto" and "unknown" mark a stream that declares no variant attributes;
                // bandwidth 0 keeps the scaling code away from it.
                HlsVariant single = new HlsVariant();
                single.url = url;
                single.quality = "Auto";
                single.resolution = "unknown";
                single.bandwidth = 0;
                // Without HEAD sizes, assumes 375,000 bytes per second (3 Mbit/s) times 0.7. A 120
                // s playlist gives 120 × 375,000 × 0.7 = 31,500,000 bytes. A zero duration leaves
                // the size at 0.
                single.estimatedSize = (segSize > 0) ? segSize :
                        (direct.totalDuration > 0 ? (long)(direct.totalDuration * 375000.0 * 0.7) : 0);
                return Collections.singletonList(single);
            }
        } catch (Exception e) {
            Log.e(TAG, "probeAllVariants failed: " + e.getMessage());
        }
        // Reached only after an exception, since both branches return earlier.
        return Collections.emptyList();
    }

    /**
     * Probe actual segment sizes by HEAD-requesting a sample of segments.
     * Returns estimated total = average segment size × total segment count.
     */
    private static long probeSegmentSizes(OkHttpClient client, List<String> segmentUrls, String referer) {
        // -1 means no measurement; callers use the result only when it is greater than zero.
        if (segmentUrls == null || segmentUrls.isEmpty()) return -1;
        int total = segmentUrls.size();
        // Sample: first, middle, last
        int[] indices;
        // Samples at most three segments: first, middle and last. With 10 segments the indices are
        // 0, 5 and 9; with 2 segments they are 0 and 1.
        if (total == 1) indices = new int[]{0};
        else if (total == 2) indices = new int[]{0, 1};
        else indices = new int[]{0, total / 2, total - 1};

        // Only samples with a positive Content-Length are summed and counted. A missing header or
        // a failed request lowers the sample count instead of pulling the average toward zero.
        long sumSize = 0;
        int sampled = 0;
        // Each sample is its own request and try block, so one failed HEAD does not stop the
        // others.
        for (int idx : indices) {
            try {
                // HEAD returns headers only, so no segment body is transferred.
                Request.Builder rb = new Request.Builder().url(segmentUrls.get(idx)).head();
                addHeaders(rb, referer);
                Response resp = client.newCall(rb.build()).execute();
                if (resp.isSuccessful()) {
                    String cl = resp.header("Content-Length");
                    if (cl != null) {
                        // A non-numeric header throws NumberFormatException, which the per-sample
                        // catch logs and skips.
                        long size = Long.parseLong(cl);
                        if (size > 0) {
                            sumSize += size;
                            sampled++;
                        }
                    }
                }
                resp.close();
            } catch (Exception e) {
                Log.w(TAG, "Segment HEAD probe failed for index " + idx + ": " + e.getMessage());
            }
        }
        // Zero usable samples gives -1 rather than an estimate of zero.
        if (sampled > 0) {
            // Example: samples of 1,000,000, 1,200,000 and 1,100,000 bytes average 1,100,000, and
            // with 300 segments the estimate is 330,000,000 bytes. Integer division drops the
            // remainder of the average.
            long avgSize = sumSize / sampled;
            return avgSize * total;
        }
        return -1;
    }

    /**
     * Returns the HlsInfo of the highest-bandwidth variant, or of the given media playlist, with
     * mediaPlaylistUrl filled in. It returns null when a fetch fails, the master has no variants
     * or anything throws.
     */
    public static HlsInfo probeHlsStream(String m3u8Url, String referer) {
        try {
            OkHttpClient client = getClient();
            String content = fetchPlaylist(client, m3u8Url, referer);
            if (content == null) return null;
            if (content.contains("#EXT-X-STREAM-INF")) {
                List<HlsVariant> variants = parseMasterPlaylist(content, m3u8Url);
                if (variants.isEmpty()) return null;
                HlsVariant best = variants.get(0);
                // The strict comparison keeps the earlier variant on a tie, so among equal
                // bandwidths the first listed after sorting wins.
                for (HlsVariant v : variants) { if (v.bandwidth > best.bandwidth) best = v; }
                // Only the chosen variant's media playlist is fetched.
                String bestContent = fetchPlaylist(client, best.url, referer);
                if (bestContent == null) return null;
                HlsInfo info = parseMediaPlaylist(bestContent, best.url);
                if (info != null) {
                    // Replaces parseMediaPlaylist's 3 Mbit/s default with the variant's declared
                    // rate times duration, without the 0.7 factor used in probeAllVariants.
                    // Example: 5,000,000 bps for 60 s gives 625,000 × 60 = 37,500,000 bytes.
                    if (info.totalDuration > 0 && best.bandwidth > 0)
                        info.estimatedSize = (long)((best.bandwidth / 8.0) * info.totalDuration);
                    // quality is the label built from the variant's RESOLUTION height.
                    info.quality = best.quality;
                    info.mediaPlaylistUrl = best.url;
                }
                return info;
            } else {
                HlsInfo info = parseMediaPlaylist(content, m3u8Url);
                // quality stays null on this path, since a media playlist declares no resolution.
                if (info != null) info.mediaPlaylistUrl = m3u8Url;
                return info;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to probe HLS: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the master playlist's variants sorted by bandwidth descending. A media playlist, a
     * failed fetch or an exception gives an empty list.
     */
    public static List<HlsVariant> getVariants(String m3u8Url, String referer) {
        try {
            String content = fetchPlaylist(getClient(), m3u8Url, referer);
            // A media playlist yields an empty list here, unlike probeAllVariants, which returns a
            // single entry for it.
            if (content != null && content.contains("#EXT-X-STREAM-INF")) {
                return parseMasterPlaylist(content, m3u8Url);
            }
        } catch (Exception e) { Log.e(TAG, "Failed to get variants: " + e.getMessage()); }
        return Collections.emptyList();
    }

    public static File downloadHlsToFile(String m3u8Url, String referer, File outputFile, SegmentProgressCallback progressCallback) throws Exception {
        // No preferred audio URL, no videoId and no size estimate. A timestamp-based id is
        // generated below, so a later call cannot resume this download.
        return downloadHlsToFile(m3u8Url, referer, null, outputFile, null, 0, progressCallback);
    }

    /**
     * Like the overload above but with a videoId. The id names the temp directories, so an
     * interrupted download can be resumed by a later call with the same id.
     */
    public static File downloadHlsToFile(String m3u8Url, String referer, File outputFile,
                                         String videoId, long estimatedSize, SegmentProgressCallback progressCallback) throws Exception {
        return downloadHlsToFile(m3u8Url, referer, null, outputFile, videoId, estimatedSize, progressCallback);
    }

    /**
     * Download HLS stream to file.
     * @param preferredAudioTrackUrl separate audio playlist URL used when m3u8Url is a media playlist;
     *                               for a master playlist the best variant's audio rendition is used.
     */
    public static File downloadHlsToFile(String m3u8Url, String referer, String preferredAudioTrackUrl,
                                          File outputFile, String videoId,
                                          long estimatedSize, SegmentProgressCallback progressCallback) throws Exception {
        // Segment temp dirs are keyed by videoId; give anonymous downloads a unique one
        if (videoId == null || videoId.isEmpty()) videoId = "dl_" + System.currentTimeMillis();
        // Returns the final MP4 when a remux succeeds, otherwise a fallback file such as the
        // renamed or raw concatenation. It returns null only when cancellation is observed.
        // Failing to fetch the first playlist, parse any segments or get any data on the first
        // pass throws.
        OkHttpClient client = getClient();
        String originalUrl = m3u8Url; // root URL, re-fetched later for fresh audio tokens
        // fetchPlaylist folds HTTP errors and exceptions into null, so the only error detail is in
        // its log.
        String mediaContent = fetchPlaylist(client, m3u8Url, referer);
        if (mediaContent == null) throw new Exception("Failed to fetch playlist");

        // Stays null when audio is muxed into the video segments. A non-null value triggers the
        // separate audio download and a two-input remux.
        String separateAudioUrl = null;
        String masterContent = mediaContent; // first response, checked later for master playlist tags
        // Used as is only when the URL is a media playlist; the master branch below overwrites it.
        if (preferredAudioTrackUrl != null && !preferredAudioTrackUrl.isEmpty()) {
            separateAudioUrl = preferredAudioTrackUrl;
        }

        // Resolve master playlist → best variant
        if (mediaContent.contains("#EXT-X-STREAM-INF")) {
            // Logs the whole master playlist text at debug level.
            Log.d(TAG, "Master playlist content:\n" + mediaContent);
            List<HlsVariant> variants = parseMasterPlaylist(mediaContent, m3u8Url);
            if (variants.isEmpty()) throw new Exception("No variants in master playlist");
            // Picks the highest-bandwidth variant. Its audio rendition URL, possibly null,
            // overrides any preferredAudioTrackUrl.
            HlsVariant best = variants.get(0);
            for (HlsVariant v : variants) { if (v.bandwidth > best.bandwidth) best = v; }
            // From here on, m3u8Url is the media playlist URL used by the live re-fetch and
            // token-refresh loops, while originalUrl still names the master for audio re-fetches.
            m3u8Url = best.url;
            separateAudioUrl = best.audioUrl;
            // A failed media playlist fetch throws; nothing has been written to disk yet.
            mediaContent = fetchPlaylist(client, m3u8Url, referer);
            if (mediaContent == null) throw new Exception("Failed to fetch media playlist");
            if (separateAudioUrl != null) {
                Log.d(TAG, "Separate audio rendition detected: " + separateAudioUrl);
            } else {
                Log.d(TAG, "Audio is muxed in video stream (no separate rendition)");
            }
        }

        // Segment URLs and their key records come back as two lists of equal length with matching
        // indexes.
        HlsInfo playlistInfo = parseMediaPlaylist(mediaContent, m3u8Url);
        if (playlistInfo == null || playlistInfo.segmentUrls.isEmpty())
            throw new Exception("No segments found in playlist");

        // ── Live playlist truncation fix ─────────────────────────────────────────
        // A playlist without #EXT-X-ENDLIST and shorter than 10 minutes may be a
        // truncated sliding window: re-fetch up to 5 times, stop early on a complete
        // VOD playlist, otherwise keep the longest playlist seen.
        if (playlistInfo.isLive && playlistInfo.totalDuration < 600f) {
            Log.w(TAG, "Playlist appears truncated (" + String.format("%.0f", playlistInfo.totalDuration)
                    + "s, no #EXT-X-ENDLIST) — re-fetching up to 5 times for complete playlist...");

            // best holds the longest playlist seen so far, and complete holds the first one
            // carrying #EXT-X-ENDLIST. A complete playlist is chosen even when an earlier live
            // fetch was longer.
            HlsInfo bestPlaylistInfo = playlistInfo;
            // Set only when a re-fetch shows the end tag.
            HlsInfo completePlaylistInfo = null;
            float bestDuration = playlistInfo.totalDuration;

            // At most five attempts, sleeping 3, 4, 5, 6 and 7 s, so up to 25 s of waiting plus
            // fetch time before the download starts.
            for (int attempt = 1; attempt <= 5; attempt++) {
                // Increasing delay: 3s, 4s, 5s, 6s, 7s
                try { Thread.sleep(2000 + (attempt * 1000)); } catch (InterruptedException e) { /* ignore */ }
                // Cancellation is checked only after each sleep, so noticing it can take up to one
                // full delay.
                if (progressCallback != null && progressCallback.shouldCancel()) {
                    break;
                }

                // Re-fetches the media playlist URL, not the master, so the same variant is kept.
                String retryContent = fetchPlaylist(client, m3u8Url, referer);
                if (retryContent != null) {
                    HlsInfo retryInfo = parseMediaPlaylist(retryContent, m3u8Url);
                    if (retryInfo != null) {
                        Log.d(TAG, "Playlist re-fetch #" + attempt + ": " + retryInfo.segmentCount
                                + " segments, " + String.format("%.0f", retryInfo.totalDuration) + "s"
                                + (retryInfo.hasEndList ? " (VOD — complete!)" : " (still live)"));

                        // Keep the longest playlist seen so far
                        if (retryInfo.totalDuration > bestDuration) {
                            bestDuration = retryInfo.totalDuration;
                            bestPlaylistInfo = retryInfo;
                        }

                        // If we got the complete VOD playlist, use it immediately
                        if (retryInfo.hasEndList) {
                            // The loop stops at the first complete playlist.
                            completePlaylistInfo = retryInfo;
                            Log.d(TAG, "Got complete VOD playlist on retry #" + attempt);
                            break;
                        }
                    }
                }
            }

            HlsInfo chosenPlaylistInfo = completePlaylistInfo != null ? completePlaylistInfo : bestPlaylistInfo;
            // Reference comparison: the playlist changes only when a re-fetch produced a longer or
            // a complete one.
            if (chosenPlaylistInfo != playlistInfo) {
                playlistInfo = chosenPlaylistInfo;
                Log.d(TAG, "Using best playlist: " + playlistInfo.segmentCount + " segments, "
                        + String.format("%.0f", playlistInfo.totalDuration) + "s"
                        + (playlistInfo.hasEndList ? " (VOD)" : " (live, best effort)"));
            }

            // Without an end tag the download still proceeds with the longest playlist found,
            // rather than failing.
            if (!playlistInfo.hasEndList) {
                Log.w(TAG, "⚠ STILL no #EXT-X-ENDLIST after retries — download may be truncated. Best: "
                        + playlistInfo.segmentCount + " segments, "
                        + String.format("%.0f", playlistInfo.totalDuration) + "s");
            }
        }
        // ── End live playlist fix ────────────────────────────────────────────────

        long effectiveEstimatedSize = estimatedSize > 0 ? estimatedSize : playlistInfo.estimatedSize;

        // ── Detect stream type ──────────────────────────────────────────────────
        boolean isFmp4 = playlistInfo.isFmp4 && playlistInfo.initSegmentUrl != null;
        // fMP4 needs both #EXT-X-MAP and a parsed init URI. A MAP tag without a quoted URI falls
        // back to the TS path.
        String segmentExt = isFmp4 ? ".mp4" : ".ts";
        // Replaces the last extension of the requested name: "clip.mp4" becomes "clip.ts" for TS
        // and stays "clip.mp4" for fMP4. A name with no dot is kept as is.
        String mainOutputFilename = outputFile.getName().replaceAll("\\.[^.]+$", segmentExt);
        // Placed in the same directory as the requested file.
        File mainOutputFile = new File(outputFile.getParent(), mainOutputFilename);

        Log.d(TAG, "HLS stream type: " + (isFmp4 ? "fMP4/CMAF" : "MPEG-TS") +
                ", segments: " + playlistInfo.segmentUrls.size() +
                (isFmp4 ? ", init: " + playlistInfo.initSegmentUrl : ""));

        // ── Download fMP4 init segment (if needed) ──────────────────────────────
        File initSegmentFile = null;
        if (isFmp4) {
            // videoId was made non-empty at the top, so this is the same ".hls_" directory that
            // downloadSegmentsParallel and tempDir use. The init segment is deleted with it after
            // concatenation.
            String initTagDir = videoId != null ? ".hls_" + videoId : ".dl_temp_" + 0;
            File initTempDir = new File(outputFile.getParent(), initTagDir);
            if (!initTempDir.exists()) initTempDir.mkdirs();
            // A non-empty file from an earlier run is reused, so a resumed download skips the init
            // fetch.
            initSegmentFile = new File(initTempDir, "init_segment.mp4");

            // Download init segment if not already cached (resume support)
            if (!initSegmentFile.exists() || initSegmentFile.length() == 0) {
                Log.d(TAG, "Downloading fMP4 init segment...");
                int maxRetries = 3;
                boolean success = false;
                // Three attempts, counted down. A 100 ms pause separates them, and none follows
                // the last.
                for (int attempt = maxRetries; attempt > 0 && !success; attempt--) {
                    try {
                        // The init URI is requested with the same Referer, Origin and User-Agent
                        // headers as the segments.
                        Request.Builder req = new Request.Builder().url(playlistInfo.initSegmentUrl);
                        addHeaders(req, referer);
                        Response resp = client.newCall(req.build()).execute();
                        // Only a 2xx response with a body is written; other codes just close the
                        // response and use up an attempt.
                        if (resp.isSuccessful() && resp.body() != null) {
                            FileOutputStream fos = new FileOutputStream(initSegmentFile);
                            InputStream is = resp.body().byteStream();
                            byte[] buf = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
                            fos.flush();
                            fos.close();
                            is.close();
                            resp.close();
                            success = true;
                            Log.d(TAG, "Init segment downloaded: " + formatSize(initSegmentFile.length()));
                        } else {
                            resp.close();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Init segment download attempt failed: " + e.getMessage());
                        // A partial init segment must not pass as cached on resume.
                        initSegmentFile.delete();
                    }
                    if (!success && attempt > 1) { try { Thread.sleep(100); } catch (InterruptedException ignored) {} }
                }
                // The download continues without an init segment. Concatenation then writes only
                // media fragments, and the fMP4 remux may fail into its fallbacks.
                if (!initSegmentFile.exists() || initSegmentFile.length() == 0) {
                    Log.e(TAG, "Failed to download fMP4 init segment — file will be unplayable");
                    // Continue anyway
                }
            } else {
                Log.d(TAG, "Init segment already cached: " + formatSize(initSegmentFile.length()));
            }
        }

        // ── Pre-fetch AES-128 encryption keys ───────────────────────────────────
        prefetchAesKeys(client, playlistInfo.segmentKeys, referer);

        // Temp dir that downloadSegmentsParallel fills with seg_NNNNNN.ts files
        String effectiveTag = videoId != null && !videoId.isEmpty() ? ".hls_" + videoId : ".dl_temp_" + videoId;
        // Same directory name as the one built inside downloadSegmentsParallel for this videoId,
        // so this method checks and deletes the files the workers wrote.
        File tempDir = new File(outputFile.getParent(), effectiveTag);

        // ── Download + verify: up to 3 passes ──────────────────────────────────
        // Each pass downloads (skipping finished segments), counts segment files,
        // and refreshes the playlist for fresh CDN tokens when some are missing.
        int maxVerifyPasses = 3;
        // The playlistInfo lists may be replaced between passes, and each pass re-checks every
        // index against the current list.
        for (int verifyPass = 0; verifyPass < maxVerifyPasses; verifyPass++) {
            // skipConcatenate is true, so segment files stay in tempDir. The returned count
            // includes segments already on disk, so later passes return a positive value even when
            // nothing new arrives.
            long passBytes = downloadSegmentsParallel(client, playlistInfo.segmentUrls, referer, mainOutputFile,
                    effectiveEstimatedSize, videoId, initSegmentFile, progressCallback, true, playlistInfo.segmentKeys);
            // Zero means the pass was cancelled, or nothing was on disk and nothing was
            // downloaded.
            if (passBytes <= 0) {
                // Cancellation returns null and leaves the temp directory for a later resume.
                if (progressCallback != null && progressCallback.shouldCancel()) return null;
                // No data at all on the first pass is an error. On a later pass the loop just
                // stops and concatenates what exists.
                if (verifyPass == 0) throw new Exception("No data downloaded");
                break;
            }

            // Count missing segment files
            int missingSegments = 0;
            int firstMissingIdx = -1;
            // A segment counts as present when its file is non-empty, while
            // downloadSegmentsParallel skips only files over 1024 bytes. A file of 1 to 1024 bytes
            // passes here but is fetched again on the next pass.
            for (int i = 0; i < playlistInfo.segmentUrls.size(); i++) {
                String tsName = String.format("seg_%06d.ts", i);
                File tsFile = new File(tempDir, tsName);
                // Checked after the pool has finished, so no worker is still writing these files.
                if (!tsFile.exists() || tsFile.length() <= 0) {
                    missingSegments++;
                    if (firstMissingIdx == -1) firstMissingIdx = i;
                }
            }

            if (missingSegments == 0) {
                Log.d(TAG, "All " + playlistInfo.segmentUrls.size() + " segments downloaded successfully (pass " + (verifyPass + 1) + ")");
                break;
            }

            // The last pass only logs the shortfall; the loop then exits and concatenation leaves
            // gaps.
            if (verifyPass < maxVerifyPasses - 1) {
                Log.w(TAG, "Pass " + (verifyPass + 1) + ": " + missingSegments + "/" + playlistInfo.segmentUrls.size() +
                        " segments missing (first: #" + firstMissingIdx + "). Re-fetching playlist for fresh CDN tokens...");

                // Short pause before re-fetching the media playlist, whose segment URLs may carry
                // refreshed access tokens.
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}

                // Re-fetch playlist to get fresh tokens
                String freshPlaylistContent = fetchPlaylist(client, m3u8Url, referer);
                // A failed re-fetch stops retrying, and concatenation proceeds with what is on
                // disk.
                if (freshPlaylistContent == null) {
                    Log.w(TAG, "Failed to re-fetch playlist for token refresh, skipping retry");
                    break;
                }
                HlsInfo freshPlaylistInfo = parseMediaPlaylist(freshPlaylistContent, m3u8Url);
                // With the same segment count, new URLs and key records replace the old ones index
                // by index, and keys are fetched again. Key URLs already in keyCache are served
                // from memory.
                if (freshPlaylistInfo != null && freshPlaylistInfo.segmentUrls.size() == playlistInfo.segmentUrls.size()) {
                    // Swap in fresh segment URLs
                    playlistInfo.segmentUrls = freshPlaylistInfo.segmentUrls;
                    playlistInfo.segmentKeys = freshPlaylistInfo.segmentKeys;
                    prefetchAesKeys(client, playlistInfo.segmentKeys, referer);
                    Log.d(TAG, "Playlist refreshed with " + freshPlaylistInfo.segmentUrls.size() + " segments (fresh tokens). Retrying " + missingSegments + " missing segments...");
                } else if (freshPlaylistInfo == null || freshPlaylistInfo.segmentUrls.size() < playlistInfo.segmentUrls.size()) {
                    Log.w(TAG, "Playlist refresh returned different segment count (" +
                            (freshPlaylistInfo != null ? freshPlaylistInfo.segmentUrls.size() : "null") + " vs " + playlistInfo.segmentUrls.size() + "), skipping retry");
                    break;
                } else {
                    // Segment count grew — use fresh list
                    playlistInfo.segmentUrls = freshPlaylistInfo.segmentUrls;
                    // The longer list replaces both lists; the next pass downloads the added
                    // indexes and checks against the new size.
                    playlistInfo.segmentKeys = freshPlaylistInfo.segmentKeys;
                    prefetchAesKeys(client, playlistInfo.segmentKeys, referer);
                    Log.d(TAG, "Playlist refreshed: " + freshPlaylistInfo.segmentUrls.size() + " segments (was " + playlistInfo.segmentUrls.size() + "). Retrying...");
                }
            } else {
                Log.w(TAG, "Final pass: still " + missingSegments + " segments missing after " + (maxVerifyPasses) + " passes");
            }
        }

        // ── Concatenate segments ────────────────────────────────────────────────
        concatenateSegments(tempDir, mainOutputFile, playlistInfo.segmentUrls.size(), initSegmentFile);
        // Removes the segment files and, for fMP4, the init segment stored in the same directory.
        deleteDir(tempDir);

        // ── Download audio ──────────────────────────────────────────────────────
        File audioOutputFile = null;

        // separateAudioUrl comes from the chosen variant of a master, or from
        // preferredAudioTrackUrl for a media playlist.
        if (separateAudioUrl != null) {
            Log.d(TAG, "Separate audio rendition detected — downloading audio...");
            Log.d(TAG, "Original audio URL: " + separateAudioUrl);

            // Re-fetch the master playlist so the audio URI carries a fresh CDN token
            String freshAudioUrl = separateAudioUrl;
            // Only a master playlist can be re-fetched for a new audio URI; for a media playlist
            // the given audio URL is used as is.
            boolean wasMaster = masterContent != null && masterContent.contains("#EXT-X-STREAM-INF");
            if (wasMaster) {
                try {
                    Log.d(TAG, "Re-fetching master playlist for fresh audio token...");
                    // originalUrl is the URL passed in, which is the master, because m3u8Url was
                    // switched to the variant.
                    String freshMaster = fetchPlaylist(client, originalUrl, referer);
                    if (freshMaster != null && freshMaster.contains("#EXT-X-STREAM-INF")) {
                        List<HlsVariant> freshVariants = parseMasterPlaylist(freshMaster, originalUrl);
                        if (!freshVariants.isEmpty()) {
                            // Same highest-bandwidth rule as the video choice, so the audio
                            // belongs to the fresh master's top variant.
                            HlsVariant freshBest = freshVariants.get(0);
                            for (HlsVariant v : freshVariants) {
                                if (v.bandwidth > freshBest.bandwidth) freshBest = v;
                            }
                            // A fresh master without an audio URI keeps the earlier URL.
                            if (freshBest.audioUrl != null) {
                                freshAudioUrl = freshBest.audioUrl;
                                Log.d(TAG, "Fresh audio URL obtained" +
                                        (separateAudioUrl.equals(freshAudioUrl) ? " (same)" : " (CHANGED)"));
                            } else {
                                Log.w(TAG, "Fresh master has no audio URL — using original");
                            }
                        }
                    } else {
                        Log.w(TAG, "Master re-fetch returned non-master content — using original audio URL");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Master re-fetch failed, using original audio URL: " + e.getMessage());
                }
            }

            // Everything from here to the remux is guarded, so an audio exception does not fail
            // the download; it only drops the audio.
            try {
                // Fetch audio playlist using the (possibly fresh) audio URL
                String audioContent = fetchPlaylist(client, freshAudioUrl, referer);
                // Requiring #EXTINF rejects a master playlist, an error page or any other
                // non-media text returned with a 2xx status.
                if (audioContent != null && audioContent.contains("#EXTINF")) {
                    HlsInfo audioInfo = parseMediaPlaylist(audioContent, freshAudioUrl);
                    if (audioInfo != null && !audioInfo.segmentUrls.isEmpty()) {
                        // For example, "clip.mp4" becomes "clip_audio.ts". This intermediate is
                        // deleted after a successful remux.
                        audioOutputFile = new File(outputFile.getParent(), outputFile.getName().replaceAll("\\.[^.]+$", "_audio.ts"));
                        // videoId is non-null here, so the audio directory is
                        // ".hls_<videoId>_audio", the same name downloadSegmentsParallel builds
                        // from audioTag.
                        String audioTag = videoId != null ? videoId + "_audio" : null;
                        String audioTagDir = audioTag != null ? ".hls_" + audioTag : ".dl_temp_audio";
                        // Must match downloadSegmentsParallel's naming so the missing-file check
                        // below looks in the directory the workers filled.
                        File audioTempDir = new File(outputFile.getParent(), audioTagDir);

                        Log.d(TAG, "Audio rendition: " + audioInfo.segmentUrls.size() + " segments, " +
                                String.format("%.0f", audioInfo.totalDuration) + "s" +
                                (audioInfo.segmentKeys != null ? ", encrypted=" +
                                        audioInfo.segmentKeys.stream().filter(k -> k != null && k.isEncrypted()).count() : ""));

                        // Pre-fetch audio AES keys
                        prefetchAesKeys(client, audioInfo.segmentKeys, referer);

                        // Download audio segments with 3-pass retry;
                        // between passes, re-fetch the audio playlist for fresh segment URLs.
                        for (int audioPass = 0; audioPass < 3; audioPass++) {
                            // downloadOnly=true: segments stay as seg_NNNNNN.ts in tempDir
                            downloadSegmentsParallel(client, audioInfo.segmentUrls, referer,
                                    audioOutputFile, 0, audioTag, null, progressCallback, true, audioInfo.segmentKeys);
                            // A cancel returns null at once; the video output and the audio temp
                            // files stay on disk.
                            if (progressCallback != null && progressCallback.shouldCancel()) return null;

                            // Check every segment file; failed ones are absent or empty
                            List<File> missingSegs = new ArrayList<>();
                            // Indexes follow the current audio list, which may have grown after a
                            // refresh.
                            for (int i = 0; i < audioInfo.segmentUrls.size(); i++) {
                                String tsName = String.format("seg_%06d.ts", i);
                                File tsFile = new File(audioTempDir, tsName);
                                // Same non-empty test as for the video segments.
                                if (!tsFile.exists() || tsFile.length() <= 0) {
                                    missingSegs.add(tsFile);
                                }
                            }

                            // Complete audio ends the pass loop early.
                            if (missingSegs.isEmpty()) {
                                Log.d(TAG, "All " + audioInfo.segmentUrls.size() + " audio segments downloaded (pass " + (audioPass + 1) + ")");
                                break; // all segments present — done
                            }

                            // Passes 0 and 1 refresh before retrying; pass 2 is the last.
                            if (audioPass < 2) {
                                Log.w(TAG, missingSegs.size() + "/" + audioInfo.segmentUrls.size() + " audio segments missing (pass " + (audioPass + 1) + "), refreshing...");
                                // Refresh audio playlist for fresh segment URLs + AES keys
                                String retryContent = fetchPlaylist(client, freshAudioUrl, referer);
                                // A refreshed list is used only if it has at least as many
                                // segments, so existing files keep their indexes.
                                if (retryContent != null && retryContent.contains("#EXTINF")) {
                                    HlsInfo retryAudioInfo = parseMediaPlaylist(retryContent, freshAudioUrl);
                                    if (retryAudioInfo != null && retryAudioInfo.segmentUrls.size() >= audioInfo.segmentUrls.size()) {
                                        // Use fresh segment URLs + keys for next pass
                                        audioInfo.segmentUrls = retryAudioInfo.segmentUrls;
                                        audioInfo.segmentKeys = retryAudioInfo.segmentKeys;
                                        prefetchAesKeys(client, audioInfo.segmentKeys, referer);
                                    }
                                } else if (wasMaster) {
                                    // Audio playlist fetch also failed — get fresh master to refresh audio URL
                                    Log.w(TAG, "Audio playlist fetch failed, re-fetching master...");
                                    // Second route: when the audio playlist URL itself fails, a
                                    // fresh master may name a new audio URI.
                                    try {
                                        String freshMaster2 = fetchPlaylist(client, originalUrl, referer);
                                        if (freshMaster2 != null && freshMaster2.contains("#EXT-X-STREAM-INF")) {
                                            List<HlsVariant> v2 = parseMasterPlaylist(freshMaster2, originalUrl);
                                            HlsVariant b2 = v2.isEmpty() ? null : v2.get(0);
                                            for (HlsVariant v : v2) { if (v.bandwidth > b2.bandwidth) b2 = v; }
                                            if (b2 != null && b2.audioUrl != null) {
                                                freshAudioUrl = b2.audioUrl;
                                                String fc = fetchPlaylist(client, freshAudioUrl, referer);
                                                if (fc != null && fc.contains("#EXTINF")) {
                                                    HlsInfo ai2 = parseMediaPlaylist(fc, freshAudioUrl);
                                                    // Same rule as above: the new list must not be
                                                    // shorter than the old one.
                                                    if (ai2 != null && ai2.segmentUrls.size() >= audioInfo.segmentUrls.size()) {
                                                        audioInfo.segmentUrls = ai2.segmentUrls;
                                                        audioInfo.segmentKeys = ai2.segmentKeys;
                                                        prefetchAesKeys(client, audioInfo.segmentKeys, referer);
                                                        Log.d(TAG, "Audio refreshed from master: " + ai2.segmentUrls.size() + " segments");
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.w(TAG, "Master re-fetch for audio failed: " + e.getMessage());
                                    }
                                }
                            } else {
                                Log.w(TAG, "Final audio pass: still " + missingSegs.size() + " segments missing");
                            }
                        }

                        // Concatenate whatever audio segments we got (intermediate, no init)
                        concatenateSegments(audioTempDir, audioOutputFile, audioInfo.segmentUrls.size(), null);
                        // Removes the audio segment files; only the concatenated intermediate
                        // remains.
                        deleteDir(audioTempDir);

                        if (audioOutputFile.exists() && audioOutputFile.length() > 0) {
                            Log.d(TAG, "Audio intermediate: " + formatSize(audioOutputFile.length()));
                        } else {
                            Log.w(TAG, "Audio intermediate file is empty — audio may be missing");
                            // A null audio file makes the remux step below take its video-only
                            // path.
                            audioOutputFile = null;
                        }
                    } else {
                        Log.w(TAG, "Audio playlist has no segments (content length: " + (audioContent != null ? audioContent.length() : 0) + ")");
                    }
                } else {
                    // Audio playlist fetch failed — try re-fetching master
                    Log.w(TAG, "Failed to fetch audio playlist" +
                            (audioContent != null ? " (got non-HLS response, length=" + audioContent.length() + ")" : " (null response)"));
                    // Recovery makes one download pass with no missing-segment retries, unlike the
                    // main audio path.
                    if (wasMaster) {
                        Log.d(TAG, "Attempting audio recovery via master re-fetch...");
                        try {
                            // A fresh master is the only source of a new audio URI on this path.
                            String freshMaster = fetchPlaylist(client, originalUrl, referer);
                            if (freshMaster != null && freshMaster.contains("#EXT-X-STREAM-INF")) {
                                List<HlsVariant> variants = parseMasterPlaylist(freshMaster, originalUrl);
                                HlsVariant best = variants.isEmpty() ? null : variants.get(0);
                                for (HlsVariant v : variants) { if (v.bandwidth > best.bandwidth) best = v; }
                                if (best != null && best.audioUrl != null) {
                                    String retryAudioUrl = best.audioUrl;
                                    Log.d(TAG, "Recovery audio URL: " + retryAudioUrl);
                                    String retryContent = fetchPlaylist(client, retryAudioUrl, referer);
                                    if (retryContent != null && retryContent.contains("#EXTINF")) {
                                        HlsInfo retryInfo = parseMediaPlaylist(retryContent, retryAudioUrl);
                                        if (retryInfo != null && !retryInfo.segmentUrls.isEmpty()) {
                                            // Same intermediate name and temp directory as the
                                            // main audio path, so segment files from an earlier
                                            // attempt are reused.
                                            audioOutputFile = new File(outputFile.getParent(), outputFile.getName().replaceAll("\\.[^.]+$", "_audio.ts"));
                                            String rTag = videoId != null ? videoId + "_audio" : null;
                                            String rTagDir = rTag != null ? ".hls_" + rTag : ".dl_temp_audio";
                                            File rTempDir = new File(outputFile.getParent(), rTagDir);
                                            prefetchAesKeys(client, retryInfo.segmentKeys, referer);
                                            // Single pass with the recovered list; a cancel
                                            // returns null.
                                            downloadSegmentsParallel(client, retryInfo.segmentUrls, referer,
                                                    audioOutputFile, 0, rTag, null, progressCallback, true, retryInfo.segmentKeys);
                                            if (progressCallback != null && progressCallback.shouldCancel()) return null;
                                            concatenateSegments(rTempDir, audioOutputFile, retryInfo.segmentUrls.size(), null);
                                            deleteDir(rTempDir);
                                            if (audioOutputFile.exists() && audioOutputFile.length() > 0) {
                                                Log.d(TAG, "Audio recovery succeeded: " + formatSize(audioOutputFile.length()));
                                            } else {
                                                Log.w(TAG, "Audio recovery produced empty file");
                                                audioOutputFile = null;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in recovery drops the audio and keeps the video-only
                            // path.
                            audioOutputFile = null;
                            Log.e(TAG, "Audio recovery failed: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Audio download failed — will proceed with video-only mux
                Log.e(TAG, "Audio download failed: " + e.getMessage(), e);
                // Covers failures anywhere in the audio path, including concatenation; the
                // downloaded video is kept.
                audioOutputFile = null;
            }
        } else {
            // No separate audio rendition, so the remux uses only the tracks inside the video
            // file.
            Log.d(TAG, "Audio is muxed in video stream (no separate audio rendition)");
        }

        // ── Remux to seekable MP4 ───────────────────────────────────────────────

        if (isFmp4) {
            // fMP4: Remux video + optional audio into single seekable MP4
            Log.d(TAG, "Remuxing fMP4 → standard MP4 for seek support..." +
                    (audioOutputFile != null ? " (+ separate audio)" : ""));
            // For example, "clip.mp4" becomes "clip_seekable.mp4". The remux writes to this name
            // because mainOutputFile already uses the final .mp4 name.
            String seekableName = outputFile.getName().replaceAll("\\.[^.]+$", "_seekable.mp4");
            File remuxedFile = new File(outputFile.getParent(), seekableName);

            // Set by one of the fMP4 remuxers below.
            boolean remuxSuccess = false;
            // Requires a non-empty audio intermediate; otherwise the video is remuxed alone.
            if (audioOutputFile != null && audioOutputFile.exists() && audioOutputFile.length() > 0) {
                // fMP4 video + separate audio TS: use fMP4+audio merge
                remuxSuccess = remuxFmp4WithAudio(mainOutputFile, audioOutputFile, remuxedFile);
                // A failed merge falls back to a video-only remux, dropping the separate audio.
                if (!remuxSuccess) {
                    // Fallback: video-only fMP4 remux
                    Log.w(TAG, "fMP4+audio remux failed, trying video-only fMP4 remux...");
                    if (remuxedFile.exists()) remuxedFile.delete();
                    remuxSuccess = remuxFmp4WithMedia3(mainOutputFile, remuxedFile);
                }
            } else {
                // fMP4 without usable separate audio is remuxed alone.
                remuxSuccess = remuxFmp4WithMedia3(mainOutputFile, remuxedFile);
            }

            // Success needs both a true result and a non-empty file.
            if (remuxSuccess && remuxedFile.exists() && remuxedFile.length() > 0) {
                // Apply faststart to move the moov atom before mdat
                Log.d(TAG, "Applying faststart to remuxed fMP4...");
                // The fast-start result is only logged; the remuxed file is kept whether or not
                // moov was moved.
                boolean fsOk = fastStartMp4(remuxedFile);
                Log.d(TAG, "faststart " + (fsOk ? "succeeded" : "skipped/failed") + " for " + remuxedFile.getName());

                remuxedFile.length();
                // Clean up fragmented video and audio TS
                mainOutputFile.delete();
                // The intermediates are removed only after the remux succeeded, so a failed remux
                // keeps its inputs.
                if (audioOutputFile != null) audioOutputFile.delete();

                // Rename to .mp4
                String mp4Filename = outputFile.getName().replaceAll("\\.[^.]+$", ".mp4");
                // For fMP4 this is the same name as mainOutputFile, which was just deleted.
                File finalFile = new File(outputFile.getParent(), mp4Filename);
                if (finalFile.exists()) finalFile.delete();
                // File.renameTo returns false instead of throwing, for example across file
                // systems; the byte copy below is the fallback.
                if (!remuxedFile.renameTo(finalFile)) {
                    Log.w(TAG, "renameTo failed, falling back to copy: " + remuxedFile.getAbsolutePath() + " → " + finalFile.getAbsolutePath());
                    try {
                        InputStream fis = new FileInputStream(remuxedFile);
                        FileOutputStream fos = new FileOutputStream(finalFile);
                        byte[] buf = new byte[BUFFER_SIZE];
                        int len;
                        while ((len = fis.read(buf)) != -1) fos.write(buf, 0, len);
                        fos.flush(); fos.close(); fis.close();
                        // The copy took the rename's place, so the _seekable file is removed.
                        remuxedFile.delete();
                    } catch (Exception copyE) {
                        // If the copy also fails, the file at the _seekable name is returned.
                        Log.e(TAG, "Copy fallback also failed: " + copyE.getMessage());
                        // Return the remuxed file at its current location
                        if (remuxedFile.exists() && remuxedFile.length() > 0) return remuxedFile;
                    }
                }
                // Final verify
                if (finalFile.exists() && finalFile.length() > 0) {
                    // Normal exit for fMP4.
                    Log.d(TAG, "fMP4 remuxed to seekable MP4: " + finalFile.getName() +
                            " (" + formatSize(finalFile.length()) + ") at: " + finalFile.getAbsolutePath());
                    return finalFile;
                }
                // Final file missing: return remuxedFile as last resort
                if (remuxedFile.exists() && remuxedFile.length() > 0) {
                    // The _seekable file is returned when the final name could not be filled.
                    Log.w(TAG, "Final file missing, returning remuxed: " + remuxedFile.getAbsolutePath());
                    return remuxedFile;
                }
                Log.e(TAG, "Both finalFile and remuxedFile missing after remux!");
                return mainOutputFile;
            } else {
                // Remux failed entirely
                if (remuxedFile.exists()) remuxedFile.delete();
                // A failed remux returns the concatenated fMP4 (init plus fragments) unchanged;
                // any audio intermediate stays on disk.
                Log.d(TAG, "fMP4 remux failed, keeping fragmented: " + mainOutputFile.getName() +
                        " (" + formatSize(mainOutputFile.length()) + ")");
                return mainOutputFile;
            }

        } else {
            // MPEG-TS: Remux video + optional audio TS into single seekable MP4
            String mp4Filename = outputFile.getName().replaceAll("\\.[^.]+$", ".mp4");
            // When the requested name has an extension, the TS intermediate has a .ts name, so the
            // MP4 can be written here without touching it.
            File finalOutputFile = new File(outputFile.getParent(), mp4Filename);

            // Becomes true once any remuxer below produces a file.
            boolean remuxOk = false;

            // Dual remux is tried only with a non-empty audio intermediate.
            if (audioOutputFile != null && audioOutputFile.exists() && audioOutputFile.length() > 0) {
                // Dual TS remux: combine video + audio TS files
                Log.d(TAG, "Dual-input TS→MP4 remux (video + separate audio)...");
                // Video tracks come from the main TS and audio tracks from the audio intermediate.
                remuxOk = remuxDualTsToMp4(mainOutputFile, audioOutputFile, finalOutputFile);
                if (!remuxOk) {
                    // Fallback: video-only remux
                    Log.w(TAG, "Dual remux failed, trying single-file remux...");
                    if (finalOutputFile.exists()) finalOutputFile.delete();
                    // Video-only fallback: the separate audio is dropped.
                    remuxOk = remuxTsWithMedia3(mainOutputFile, finalOutputFile);
                }
            } else {
                // No separate audio: the TS already carries any audio track it has.
                remuxOk = remuxTsWithMedia3(mainOutputFile, finalOutputFile);
            }

            // Fallback to MediaExtractor if Media3 fails
            if (!remuxOk) {
                Log.w(TAG, "Media3 TS→MP4 remux failed, trying MediaExtractor fallback...");
                if (finalOutputFile.exists()) finalOutputFile.delete();
                // The MediaExtractor path reads only the video file, so separate audio is not
                // included.
                remuxOk = remuxToMp4(mainOutputFile, finalOutputFile);
            }

            // As in the fMP4 branch, the fast-start result is only logged.
            if (remuxOk && finalOutputFile.exists() && finalOutputFile.length() > 0) {
                // Apply faststart to move the moov atom before mdat
                Log.d(TAG, "Applying faststart to remuxed TS→MP4...");
                boolean fsOk = fastStartMp4(finalOutputFile);
                Log.d(TAG, "faststart " + (fsOk ? "succeeded" : "skipped/failed") + " for " + finalOutputFile.getName());

                // Inputs are removed only after the MP4 exists and is non-empty.
                mainOutputFile.delete();
                if (audioOutputFile != null) audioOutputFile.delete();
                Log.d(TAG, "Remuxed to MP4: " + finalOutputFile.getName() +
                        " (" + formatSize(finalOutputFile.length()) + ")");
                return finalOutputFile;
            } else {
                // All remux attempts failed — one more Media3 attempt
                Log.w(TAG, "Remux methods failed. Retrying Media3 with fresh attempt...");
                // A second round after a 200 ms pause, calling the same remuxers again on the same
                // inputs.
                if (finalOutputFile.exists()) finalOutputFile.delete();
                try { Thread.sleep(200); } catch (InterruptedException ignored) {}

                boolean retryOk = false;
                // Only existence is checked here; remuxDualTsToMp4 itself falls back to
                // single-input when the audio file is empty.
                if (audioOutputFile != null && audioOutputFile.exists()) {
                    retryOk = remuxDualTsToMp4(mainOutputFile, audioOutputFile, finalOutputFile);
                } else {
                    // Same single-input remuxer as before.
                    retryOk = remuxTsWithMedia3(mainOutputFile, finalOutputFile);
                }

                if (retryOk && finalOutputFile.exists() && finalOutputFile.length() > 0) {
                    Log.d(TAG, "Retry succeeded! Applying faststart...");
                    boolean fsOk = fastStartMp4(finalOutputFile);
                    Log.d(TAG, "faststart " + (fsOk ? "succeeded" : "skipped/failed"));
                    mainOutputFile.delete();
                    if (audioOutputFile != null) audioOutputFile.delete();
                    return finalOutputFile;
                }

                // All attempts failed — rename to .mp4 extension anyway
                if (finalOutputFile.exists()) finalOutputFile.delete();
                // The bytes stay MPEG-TS; only the extension changes.
                Log.w(TAG, "All remux attempts failed — renaming TS to MP4 extension for compatibility");
                String renamedMp4 = outputFile.getName().replaceAll("\\.[^.]+$", ".mp4");
                File renamedFile = new File(outputFile.getParent(), renamedMp4);
                // Takes the place of the missing MP4 under the same .mp4 name.
                boolean renameOk = mainOutputFile.renameTo(renamedFile);
                // The renamed TS cannot carry the separate audio, so the audio intermediate is
                // deleted.
                if (audioOutputFile != null) audioOutputFile.delete();
                // If the rename fails, the raw .ts file is returned.
                if (renameOk && renamedFile.exists()) {
                    Log.d(TAG, "TS renamed to: " + renamedFile.getName() + " (" + formatSize(renamedFile.length()) + ") — playable but not seekable");
                    return renamedFile;
                }
                Log.e(TAG, "Even rename failed — returning raw TS: " + mainOutputFile.getName());
                return mainOutputFile;
            }
        }
    }

    /** HEAD request to get actual file size without downloading */
    public static long probeDirectFileSize(String url, String referer) {
        // Returns the Content-Length of a HEAD response, or -1 when the request fails, the status
        // is not 2xx or the header is absent.
        try {
            OkHttpClient client = getClient();
            Request.Builder req = new Request.Builder().url(url).head();
            addHeaders(req, referer);
            Response resp = client.newCall(req.build()).execute();
            if (resp.isSuccessful()) {
                String len = resp.header("Content-Length");
                resp.close();
                if (len != null) return Long.parseLong(len);
            }
            resp.close();
        } catch (Exception e) {
            Log.e(TAG, "HEAD probe failed: " + e.getMessage());
        }
        return -1;
    }

    // ── Parsing ─────────────────────────────────────────────────────────────────

    private static List<HlsVariant> parseMasterPlaylist(String content, String baseUrl) {
        // Two passes over the lines. Audio renditions are collected first, so a STREAM-INF line
        // can find its group wherever the #EXT-X-MEDIA line sits.
        List<HlsVariant> variants = new ArrayList<>();
        // Splitting on "\n" alone also handles CRLF text, because each line is trimmed before use.
        String[] lines = content.split("\n");

        // First pass: find separate audio renditions in #EXT-X-MEDIA:TYPE=AUDIO lines
        // Format: #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio",...,URI="stream_.../index.m3u8"
        Map<String, String> audioGroupUrls = new HashMap<>();  // group-id → URI
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                // Both attributes must be quoted to be picked up; patterns are compiled anew for
                // each matching line.
                Matcher groupMatcher = Pattern.compile("GROUP-ID=\"([^\"]+)\"").matcher(line);
                Matcher uriMatcher = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
                String groupId = groupMatcher.find() ? groupMatcher.group(1) : null;
                String audioUri = uriMatcher.find() ? uriMatcher.group(1) : null;
                // A group with several renditions (languages) keeps its DEFAULT one, else its first.
                if (groupId != null && audioUri != null && (!audioGroupUrls.containsKey(groupId) || line.contains("DEFAULT=YES"))) {
                    // Rendition URIs are resolved against the master's URL.
                    String resolvedAudio = resolveUrl(baseUrl, audioUri);
                    audioGroupUrls.put(groupId, resolvedAudio);
                    Log.d(TAG, "Audio rendition found: group=" + groupId + " url=" + resolvedAudio);
                } else if (groupId != null) {
                    // Audio group without URI (muxed inside video stream)
                    Log.d(TAG, "Audio rendition (muxed, no URI): group=" + groupId);
                }
            }
        }
        if (!audioGroupUrls.isEmpty()) {
            Log.d(TAG, "Master playlist has " + audioGroupUrls.size() + " separate audio rendition(s) — will download audio separately");
        }

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                HlsVariant v = new HlsVariant();
                // A missing BANDWIDTH leaves 0, which sorts last and is skipped by the
                // size-scaling code.
                Matcher bwMatcher = Pattern.compile("BANDWIDTH=(\\d+)").matcher(line);
                if (bwMatcher.find()) v.bandwidth = Integer.parseInt(bwMatcher.group(1));
                Matcher resMatcher = Pattern.compile("RESOLUTION=(\\d+x\\d+)").matcher(line);
                if (resMatcher.find()) {
                    v.resolution = resMatcher.group(1);
                    // Quality label from the height: 1920x1080 gives "1080P", 1280x720 gives
                    // "720P" and 640x270 gives "270P". An absent RESOLUTION gives "Auto" and
                    // "unknown".
                    int height = Integer.parseInt(v.resolution.split("x")[1]);
                    if (height >= 2160) v.quality = "4K";
                    else if (height >= 1080) v.quality = "1080P";
                    else if (height >= 720) v.quality = "720P";
                    else if (height >= 480) v.quality = "480P";
                    else if (height >= 360) v.quality = "360P";
                    else v.quality = height + "P";
                } else { v.quality = "Auto"; v.resolution = "unknown"; }

                // Detect AUDIO group in stream-inf
                Matcher audioGroupMatcher = Pattern.compile("AUDIO=\"([^\"]+)\"").matcher(line);
                // A group whose renditions carry no URI leaves audioUrl null, meaning the audio is
                // muxed into the video.
                if (audioGroupMatcher.find()) {
                    v.audioGroupId = audioGroupMatcher.group(1);
                    // If this audio group has a separate URI, store it
                    if (audioGroupUrls.containsKey(v.audioGroupId)) {
                        v.audioUrl = audioGroupUrls.get(v.audioGroupId);
                    }
                }

                // The variant URI must be on the very next line; a blank or tag line in between
                // drops the variant.
                if (i + 1 < lines.length) {
                    String nextLine = lines[i + 1].trim();
                    if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                        v.url = resolveUrl(baseUrl, nextLine);
                        variants.add(v);
                    }
                }
            }
        }
        // Descending bandwidth: probeAllVariants relies on index 0 being the highest.
        variants.sort((a, b) -> Integer.compare(b.bandwidth, a.bandwidth));
        for (HlsVariant v : variants) {
            Log.d(TAG, "Variant: " + v.quality + " " + v.resolution + " @ " + (v.bandwidth / 1000) + "kbps" +
                    (v.audioUrl != null ? " [SEPARATE AUDIO]" : " [MUXED]"));
        }
        return variants;
    }

    /**
     * Walks the lines once, tracking the current key and media sequence, and appends each URI line
     * as a segment together with the key in force at that point. It also sums EXTINF durations and
     * detects #EXT-X-MAP and the end tag.
     */
    private static HlsInfo parseMediaPlaylist(String content, String baseUrl) {
        HlsInfo info = new HlsInfo();
        info.segmentUrls = new ArrayList<>();
        info.segmentKeys = new ArrayList<>();
        info.totalDuration = 0;
        info.isFmp4 = false;

        String[] lines = content.split("\n");
        HlsKeyInfo currentKey = null;
        // Stays 0 when the tag is absent. Key records copy the value seen before their #EXT-X-KEY
        // line.
        int mediaSequence = 0;

        for (String line : lines) {
            line = line.trim();

            // The first segment's sequence number, from which an AES-128 IV is derived
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // A malformed number is ignored and the previous value is kept.
                try { mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim()); } catch (Exception e) {}
            }

            // Track encryption key info
            if (line.startsWith("#EXT-X-KEY:")) {
                String attrs = line.substring("#EXT-X-KEY:".length());
                // parseHlsAttribute accepts both quoted and unquoted values, for example
                // METHOD=AES-128 and URI="key.bin".
                String method = parseHlsAttribute(attrs, "METHOD");
                if ("NONE".equals(method)) {
                    Log.d(TAG, "Encryption switched to NONE");
                    currentKey = null; // No encryption
                } else if ("AES-128".equals(method)) {
                    // One record per key tag: all following segments share this instance until the
                    // next tag, so filling keyData once covers them all. A METHOD other than NONE,
                    // AES-128 or SAMPLE-AES leaves the previous key in force.
                    currentKey = new HlsKeyInfo();
                    currentKey.method = "AES-128";
                    currentKey.mediaSequence = mediaSequence;
                    currentKey.keyUri = parseHlsAttribute(attrs, "URI");
                    if (currentKey.keyUri != null) {
                        // Strips any quotes left by the unquoted fallback pattern before resolving
                        // the URI against the playlist URL.
                        currentKey.keyUri = currentKey.keyUri.replace("\"", "");
                        currentKey.keyUri = resolveUrl(baseUrl, currentKey.keyUri);
                    }
                    String ivStr = parseHlsAttribute(attrs, "IV");
                    if (ivStr != null) {
                        // Stored as 16 bytes. A missing IV leaves null, and decryptSegment then
                        // derives the IV from the sequence number.
                        currentKey.iv = parseHexIV(ivStr);
                    }
                    Log.d(TAG, "Encryption: AES-128, key URI: " + currentKey.keyUri +
                            (currentKey.iv != null ? ", explicit IV" : ", sequence-based IV"));
                } else if ("SAMPLE-AES".equals(method)) {
                    Log.w(TAG, "SAMPLE-AES encryption not supported — segments may fail");
                    currentKey = null; // Don't decrypt, let it try raw
                }
            }

            // Detect fMP4 init segment via #EXT-X-MAP
            if (line.startsWith("#EXT-X-MAP:")) {
                // The tag alone sets isFmp4. initSegmentUrl is set only for a quoted URI, and a
                // later MAP tag overwrites an earlier one.
                info.isFmp4 = true;
                Matcher uriMatcher = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
                if (uriMatcher.find()) {
                    info.initSegmentUrl = resolveUrl(baseUrl, uriMatcher.group(1));
                    Log.d(TAG, "fMP4 init segment: " + info.initSegmentUrl);
                }
            }

            // Target duration is parsed but not used
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                try { Float.parseFloat(line.substring("#EXT-X-TARGETDURATION:".length())); } catch (Exception e) {}
            }

            if (line.startsWith("#EXTINF:")) {
                try {
                    // Keeps the number before the comma: "#EXTINF:6.006,title" adds 6.006 s. An
                    // unparseable value adds nothing.
                    String durStr = line.substring("#EXTINF:".length());
                    int comma = durStr.indexOf(',');
                    if (comma > 0) durStr = durStr.substring(0, comma);
                    info.totalDuration += Float.parseFloat(durStr.trim());
                } catch (Exception e) {}
            }
            // Every non-empty line that is not a tag is taken as a segment URI and resolved
            // against the playlist URL.
            if (!line.isEmpty() && !line.startsWith("#")) {
                String segUrl = resolveUrl(baseUrl, line);
                info.segmentUrls.add(segUrl);
                // Keeps segmentKeys the same length as segmentUrls, so index i of one matches
                // index i of the other.
                info.segmentKeys.add(currentKey); // null for unencrypted, key for encrypted
            }
        }

        // Counted once here; later list replacements in downloadHlsToFile do not update it.
        info.segmentCount = info.segmentUrls.size();

        // Count encrypted segments for logging
        int encCount = 0;
        for (HlsKeyInfo k : info.segmentKeys) { if (k != null && k.isEncrypted()) encCount++; }
        if (encCount > 0) {
            Log.d(TAG, "AES-128 encrypted segments: " + encCount + "/" + info.segmentCount);
        }

        // No #EXT-X-ENDLIST anywhere = live/sliding-window playlist
        info.hasEndList = content.contains("#EXT-X-ENDLIST");
        // An empty playlist is not treated as live.
        info.isLive = !info.hasEndList && info.segmentCount > 0;

        if (info.isLive) {
            Log.w(TAG, "⚠ Playlist is LIVE/sliding-window (no #EXT-X-ENDLIST) — " + info.segmentCount +
                    " segments, " + String.format("%.0f", info.totalDuration) + "s — download may be truncated!");
        } else {
            Log.d(TAG, "Playlist is VOD (has #EXT-X-ENDLIST): " + info.segmentCount +
                    " segments, " + String.format("%.0f", info.totalDuration) + "s");
        }

        // Default estimate of 375,000 bytes per second (3 Mbit/s): 600 s gives 225,000,000 bytes.
        // probeHlsStream may overwrite it.
        if (info.totalDuration > 0 && info.estimatedSize <= 0)
            info.estimatedSize = (long)(info.totalDuration * 375000.0);

        return info;
    }

    /**
     * Tries the quoted form first, then an unquoted value up to the next comma. Example: for
     * METHOD=AES-128,URI="k", METHOD gives "AES-128" from the second pattern and URI gives "k"
     * from the first.
     */
    private static String parseHlsAttribute(String line, String attrName) {
        Matcher m = Pattern.compile(attrName + "=\"([^\"]+)\"").matcher(line);
        if (m.find()) return m.group(1);
        m = Pattern.compile(attrName + "=([^,]+)").matcher(line);
        if (m.find()) return m.group(1).trim();
        return null;
    }

    /**
     * Left-pads to 32 hex digits and reads 16 bytes. "0x1F" becomes 30 zeros then "1F", giving
     * fifteen 0x00 bytes followed by 0x1F. Digits past the 32nd are ignored.
     */
    private static byte[] parseHexIV(String hexIV) {
        if (hexIV == null) return null;
        hexIV = hexIV.trim();
        if (hexIV.startsWith("0x") || hexIV.startsWith("0X")) hexIV = hexIV.substring(2);
        while (hexIV.length() < 32) hexIV = "0" + hexIV;
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) Integer.parseInt(hexIV.substring(i * 2, i * 2 + 2), 16);
        }
        return iv;
    }

    // ── AES-128 Key Management ───────────────────────────────────────────────────

    private static final Map<String, byte[]> keyCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Cached keys are returned without a request. The cache is keyed by full URL and entries are
     * never removed, so a key URL with a new token is fetched again. A body that is not exactly 16
     * bytes throws and is not cached.
     */
    private static byte[] fetchAesKey(OkHttpClient client, String keyUrl, String referer) throws Exception {
        byte[] cached = keyCache.get(keyUrl);
        if (cached != null) return cached;

        Request.Builder req = new Request.Builder().url(keyUrl);
        addHeaders(req, referer);
        // try-with-resources closes the response on every path, including the two throws.
        try (Response resp = client.newCall(req.build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null)
                throw new Exception("Failed to fetch AES key: HTTP " + resp.code() + " from " + keyUrl);
            byte[] keyData = resp.body().bytes();
            if (keyData.length != 16)
                throw new Exception("Invalid AES key size: " + keyData.length + " bytes (expected 16)");
            keyCache.put(keyUrl, keyData);
            Log.d(TAG, "Fetched AES-128 key from " + keyUrl);
            return keyData;
        }
    }

    /**
     * Decrypts a whole segment in memory and returns the plaintext. The cipher strips the padding,
     * so the result is 1 to 16 bytes shorter than the input.
     */
    private static byte[] decryptSegment(byte[] encrypted, byte[] keyData, byte[] explicitIV, int sequenceNumber) throws Exception {
        byte[] iv;
        if (explicitIV != null) {
            // Explicit IV — use as-is
            iv = explicitIV;
        } else {
            // No explicit IV: media sequence number as 16-byte big-endian IV
            iv = new byte[16];
            // With no explicit IV, the segment's media sequence number is written big-endian into
            // the last 4 bytes and the rest are zero. For example, sequence number 5 gives fifteen
            // 0x00 bytes followed by 0x05.
            iv[12] = (byte) ((sequenceNumber >> 24) & 0xFF);
            iv[13] = (byte) ((sequenceNumber >> 16) & 0xFF);
            iv[14] = (byte) ((sequenceNumber >> 8) & 0xFF);
            iv[15] = (byte) (sequenceNumber & 0xFF);
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(keyData, "AES");
        // A wrong key or IV typically shows up as a BadPaddingException from doFinal, which the
        // segment worker treats as a failed attempt.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(encrypted);
    }

    /**
     * Fetches each distinct key URI once and stores the bytes on the records. A failed fetch is
     * logged and leaves keyData null; downloadSegment then tries the fetch again on each attempt.
     */
    private static void prefetchAesKeys(OkHttpClient client, List<HlsKeyInfo> segmentKeys, String referer) {
        if (segmentKeys == null) return;
        Set<String> fetchedUris = new HashSet<>();
        for (HlsKeyInfo key : segmentKeys) {
            if (key == null || !key.isEncrypted() || key.keyUri == null) continue;
            // Records whose URI was already fetched in this call are skipped here and filled by
            // the second loop from keyCache.
            if (fetchedUris.contains(key.keyUri)) continue; // Already fetched this key URI
            try {
                key.keyData = fetchAesKey(client, key.keyUri, referer);
                fetchedUris.add(key.keyUri);
            } catch (Exception e) {
                Log.e(TAG, "Failed to pre-fetch AES key: " + e.getMessage());
            }
        }
        // Propagate fetched keys to all segments that reference the same URI
        for (HlsKeyInfo key : segmentKeys) {
            if (key == null || !key.isEncrypted() || key.keyData != null || key.keyUri == null) continue;
            // Reads from keyCache, so a record whose URI failed to fetch stays null.
            key.keyData = keyCache.get(key.keyUri);
        }
        Log.d(TAG, "Pre-fetched " + fetchedUris.size() + " unique AES key(s)");
    }

    // ── Parallel Download Engine ─────────────────────────────────────────────────

    /**
     * Overload without per-segment encryption keys.
     */
    private static long downloadSegmentsParallel(OkHttpClient client, List<String> segUrls,
                                                  String referer, File outputFile, long estimatedSize,
                                                  String videoId, File initSegmentFile,
                                                  SegmentProgressCallback progressCallback,
                                                  boolean skipConcatenate) throws Exception {
        // Passes null keys, so every segment is saved exactly as received.
        return downloadSegmentsParallel(client, segUrls, referer, outputFile, estimatedSize,
                videoId, initSegmentFile, progressCallback, skipConcatenate, null);
    }

    /**
     * Downloads segments into a temp dir (seg_NNNNNN.ts), resuming finished ones.
     * Returns downloaded bytes, or 0 when cancelled.
     * @param segmentKeys AES-128 keys per segment (null = no encryption).
     */
    private static long downloadSegmentsParallel(OkHttpClient client, List<String> segUrls,
                                                  String referer, File outputFile, long estimatedSize,
                                                  String videoId, File initSegmentFile,
                                                  SegmentProgressCallback progressCallback,
                                                  boolean skipConcatenate,
                                                  List<HlsKeyInfo> segmentKeys) throws Exception {
        int totalSegs = segUrls.size();
        // With a videoId the directory name is stable across calls, which enables resume. Without
        // one a timestamp name is used, so nothing is resumed.
        String tempTagDir = videoId != null && !videoId.isEmpty() ? ".hls_" + videoId : ".dl_temp_" + System.currentTimeMillis();
        File tempDir = new File(outputFile.getParent(), tempTagDir);
        if (!tempDir.exists()) tempDir.mkdirs();

        // Shared by all workers: the byte total and the cancel flag are atomic, while the
        // completed count is changed only under progressLock.
        AtomicLong downloadedBytes = new AtomicLong(0);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Completed-segment count, held in an array so the worker tasks can increment it through a
        // shared reference.
        int[] segProgress = new int[]{0};
        // Guards segProgress and the progress callback together.
        final Object progressLock = new Object();
        // ── Segment-level resume: count already-downloaded segments ────────────
        int preCounted = 0;
        for (int k = 0; k < totalSegs; k++) {
            File tsCheck = new File(tempDir, String.format("seg_%06d.ts", k));
            // Files over 1024 bytes count as finished; smaller ones are downloaded again and
            // overwritten.
            if (tsCheck.exists() && tsCheck.length() > 1024) {
                downloadedBytes.addAndGet(tsCheck.length());
                preCounted++;
            }
        }
        segProgress[0] = preCounted;
        if (preCounted > 0) {
            Log.d(TAG, "Resuming HLS download: " + preCounted + "/" + totalSegs + " segments already done (" + formatSize(downloadedBytes.get()) + ")");
            // One report before any worker runs, so progress starts at the resumed count.
            if (progressCallback != null) progressCallback.onSegmentProgress(preCounted, totalSegs, downloadedBytes.get(), estimatedSize);
        }

        // Check if any segment is encrypted
        boolean hasEncryptedSegments = false;
        // Only decides the log line; decryption itself is chosen per segment.
        if (segmentKeys != null) {
            for (HlsKeyInfo k : segmentKeys) {
                if (k != null && k.isEncrypted()) { hasEncryptedSegments = true; break; }
            }
        }
        if (hasEncryptedSegments) {
            Log.d(TAG, "AES-128 decryption enabled for this download");
        }

        // Submit all segments to thread pool
        ExecutorService executor = Executors.newFixedThreadPool(PARALLEL_WORKERS);

        for (int i = 0; i < totalSegs; i++) {
            final int segIdx = i;
            final String segUrl = segUrls.get(segIdx);
            // A key list shorter than the URL list gives null, so the extra segments are treated
            // as unencrypted.
            final HlsKeyInfo segKeyInfo = (segmentKeys != null && segIdx < segmentKeys.size()) ? segmentKeys.get(segIdx) : null;
            File tsFile = new File(tempDir, String.format("seg_%06d.ts", segIdx));

            // Same 1024-byte rule as the resume count, so a counted segment is not submitted
            // again.
            if (tsFile.exists() && tsFile.length() > 1024) continue; // already done (from resume)

            // Each task gets the shared counters, the lock and the cancel flag. The index fixes
            // the file name, so completion order does not matter.
            executor.submit(new HlsSegmentTask(cancelled, progressCallback, tempDir, segIdx, segUrl, referer,
                    client, segKeyInfo, downloadedBytes, progressLock, segProgress, totalSegs, estimatedSize));
        }

        // Stops new submissions; tasks already queued still run.
        executor.shutdown();

        // Wait for all downloads with timeout
        try {
            // Waits up to 60 minutes for all segments; the method then continues with whatever
            // files exist.
            executor.awaitTermination(60, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // shutdownNow interrupts the workers, whose copy loops check the interrupt flag and
            // stop; the flag is then restored for the caller.
            executor.shutdownNow();
            cancelled.set(true);
            Thread.currentThread().interrupt();
        }

        // A cancelled pass returns 0 and keeps the temp directory for resume.
        if (cancelled.get()) return 0;

        if (skipConcatenate) {
            Log.d(TAG, "Download-only pass complete: " + segProgress[0] + "/" + totalSegs + " segments (" +
                    formatSize(downloadedBytes.get()) + "), temp dir preserved");
            // Bytes counted during this call plus the bytes found on disk at the start.
            return downloadedBytes.get();
        }

        // Concatenate segments in order into output file
        concatenateSegments(tempDir, outputFile, totalSegs, initSegmentFile);

        // Clean up temp files
        deleteDir(tempDir);
        return downloadedBytes.get();
    }

    /**
     * One segment worker of downloadSegmentsParallel, run by HlsSegmentTask: fetches segment segIdx
     * into tempDir (decrypting AES-128 in memory), with three attempts, and reports progress.
     */
    static void downloadSegment(AtomicBoolean cancelled, SegmentProgressCallback progressCallback,
                                File tempDir, int segIdx, String segUrl, String referer,
                                OkHttpClient client, HlsKeyInfo segKeyInfo, AtomicLong downloadedBytes,
                                Object progressLock, int[] segProgress, int totalSegs, long estimatedSize) {
            // Early exit for tasks that start after another worker or the caller has cancelled.
            if (cancelled.get()) return;
            if (progressCallback != null && progressCallback.shouldCancel()) {
                // Setting the shared flag makes the other workers stop at their next check.
                cancelled.set(true);
                return;
            }

            // Same naming as the resume check and concatenateSegments: six zero-padded digits, for
            // example seg_000042.ts.
            File tsSegFile = new File(tempDir, String.format("seg_%06d.ts", segIdx));
            // Three attempts. 202 responses and failures use one each, while 403, 404 and 410 end
            // the loop at once.
            int retriesLeft = 3;
            while (retriesLeft > 0 && !cancelled.get()) {
                try {
                    // A key that could not be fetched beforehand is asked for again here; without
                    // it the attempt fails, as an encrypted segment cannot be saved as it is.
                    if (segKeyInfo != null && segKeyInfo.isEncrypted() && segKeyInfo.keyData == null)
                        segKeyInfo.keyData = fetchAesKey(client, segKeyInfo.keyUri, referer);
                    // A new request is built for each attempt, with the referer headers.
                    Request.Builder req = new Request.Builder().url(segUrl);
                    addHeaders(req, referer);
                    Response resp = client.newCall(req.build()).execute();
                    int code = resp.code();

                    // Skip on permanent errors (expired CDN tokens etc.)
                    if (code == 403 || code == 404 || code == 410) {
                        // The loop ends with attempts left, so the failure branch below is skipped
                        // and this segment is not added to the completed count.
                        Log.w(TAG, "Segment " + segIdx + " → HTTP " + code + " (permanent, skipping)");
                        resp.close();
                        break; // gap — concatenateSegments skips missing files
                    }

                    // Retry on 202 (CDN preparing fragment)
                    if (code == 202) {
                        // The 500 ms wait takes the place of the 100 ms pause, because continue
                        // skips it.
                        resp.close();
                        Log.d(TAG, "Segment " + segIdx + " → HTTP 202 (CDN preparing), retrying...");
                        try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                        retriesLeft--;
                        continue;
                    }

                    // Other status codes fall through, closing the response and trying again.
                    if (resp.isSuccessful() && resp.body() != null) {
                        // An encrypted segment has its key by now: it is decrypted in memory.
                        if (segKeyInfo != null && segKeyInfo.isEncrypted() && segKeyInfo.keyData != null) {
                            // AES-128 encrypted segment — decrypt in memory
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            // The whole encrypted body is buffered because decryptSegment works on
                            // one complete byte array.
                            InputStream is = resp.body().byteStream();
                            byte[] rb = new byte[BUFFER_SIZE];
                            int n;
                            while ((n = is.read(rb)) != -1) {
                                // Checked after every read of up to 256 KiB. On cancel, nothing
                                // has been written for this segment yet.
                                if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                                    is.close(); resp.close();
                                    cancelled.set(true);
                                    return;
                                }
                                buf.write(rb, 0, n);
                            }
                            is.close();
                            resp.close();

                            byte[] encrypted = buf.toByteArray();
                            // The IV's sequence number is the playlist's media sequence plus the
                            // list index: with #EXT-X-MEDIA-SEQUENCE:100, segment index 3 uses
                            // 103. An explicit IV in the key tag takes precedence.
                            byte[] decrypted = decryptSegment(encrypted, segKeyInfo.keyData, segKeyInfo.iv, segKeyInfo.mediaSequence + segIdx);
                            // Plaintext is written in one call after decryption succeeds, so a
                            // failed decryption leaves no file.
                            FileOutputStream fos = new FileOutputStream(tsSegFile);
                            fos.write(decrypted);
                            fos.flush();
                            fos.close();
                            // Counts plaintext bytes once the segment is written, whereas
                            // unencrypted segments add bytes as they stream.
                            downloadedBytes.addAndGet(decrypted.length);
                        } else {
                            // Unencrypted segment — stream to file
                            FileOutputStream fos = new FileOutputStream(tsSegFile);
                            // Streams straight to disk, so memory stays at one buffer per worker.
                            InputStream is = resp.body().byteStream();
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                                    fos.close(); is.close(); resp.close();
                                    // The partial file is deleted so that resume cannot mistake it
                                    // for a finished segment.
                                    tsSegFile.delete();
                                    cancelled.set(true);
                                    return;
                                }
                                fos.write(buffer, 0, len);
                                downloadedBytes.addAndGet(len);
                            }
                            fos.flush();
                            fos.close();
                            is.close();
                            resp.close();
                        }

                        // Update progress
                        synchronized (progressLock) {
                            // The increment and the callback happen under one lock, so the
                            // reported counts do not go backwards.
                            segProgress[0]++;
                            if (progressCallback != null) {
                                progressCallback.onSegmentProgress(segProgress[0], totalSegs, downloadedBytes.get(), estimatedSize);
                            }
                        }
                        // Success ends the task with no further attempts.
                        return;
                    }
                    // Reached for other status codes or a missing body; the response is closed and
                    // the loop tries again.
                    resp.close();
                } catch (Exception e) {
                    // Covers network errors, key-fetch failures, decryption failures and write
                    // errors; each counts as one attempt.
                    Log.w(TAG, "Segment " + segIdx + " attempt failed: " + e.getMessage());
                    // A partial file must not pass as a fetched segment.
                    tsSegFile.delete();
                }
                // Pre-decrement: the 100 ms pause happens only when another attempt remains.
                if (--retriesLeft > 0) { try { Thread.sleep(100); } catch (InterruptedException ignored) {} }
            }
            // Reached only when all attempts are used up; a cancel or a permanent HTTP error
            // leaves attempts over and skips this.
            if (retriesLeft <= 0) {
                Log.e(TAG, "Segment " + segIdx + " PERMANENTLY FAILED — will be skipped (gap in output)");
                // Count as done so progress still reaches the total
                synchronized (progressLock) { segProgress[0]++; }
            }
    }

    /**
     * Concatenate segments from tempDir into outputFile.
     * If initSegmentFile is not null, prepend it (fMP4 init segment must come first).
     *
     * A TS segment (no init segment) whose first byte is not the TS sync byte is
     * scanned for the 0x47 (188-byte) sync pattern and leading non-TS bytes are stripped.
     * fMP4 segments are copied unchanged.
     */
    private static void concatenateSegments(File tempDir, File outputFile, int totalSegs, File initSegmentFile) throws Exception {
        // Overwrites the output rather than appending. For TS segments the head check may drop
        // leading bytes; missing segments are skipped, leaving gaps.
        FileOutputStream finalFos = new FileOutputStream(outputFile, false);
        byte[] copyBuf = new byte[BUFFER_SIZE];
        int len;

        // For fMP4: prepend init segment before media segments
        if (initSegmentFile != null && initSegmentFile.exists() && initSegmentFile.length() > 0) {
            Log.d(TAG, "Prepending fMP4 init segment (" + formatSize(initSegmentFile.length()) + ")");
            FileInputStream initFis = new FileInputStream(initSegmentFile);
            while ((len = initFis.read(copyBuf)) != -1) finalFos.write(copyBuf, 0, len);
            initFis.close();
        }

        // Copy all segments with TS sync scan+trim
        int segmentsTrimmed = 0;
        int segmentsFailed = 0;
        // Walks indexes 0 to totalSegs − 1 in order, so the output follows playlist order even
        // though workers finish in any order.
        for (int i = 0; i < totalSegs; i++) {
            File tsFile = new File(tempDir, String.format("seg_%06d.ts", i));
            // Only non-empty files are copied.
            if (tsFile.exists() && tsFile.length() > 0) {
                FileInputStream fis = new FileInputStream(tsFile);
                // Scan for TS sync (0x47 at packet boundaries: 0, 188, 376)
                byte[] head = new byte[Math.min(8192, (int) tsFile.length())];
                // A single read may return fewer bytes; the copy loop below then continues from
                // wherever the stream stands.
                int headRead = fis.read(head);
                int syncOffset = 0;
                // TS segments are re-aligned only when their first byte is not the 0x47 TS sync
                // byte and more than 376 bytes were read. Shorter or already-aligned segments, and
                // fMP4 ones, are copied unchanged.
                if (initSegmentFile == null && headRead > 376 && (head[0] & 0xFF) != 0x47) {
                    // Search for first valid sync position
                    for (int scan = 0; scan < headRead - 376; scan++) {
                        // Needs sync bytes at three positions 188 bytes apart, like a run of TS
                        // packets. Example: a 12-byte prefix before the first packet gives
                        // syncOffset 12. With no match, syncOffset stays 0 and the segment is
                        // copied whole.
                        if ((head[scan] & 0xFF) == 0x47 &&
                            (head[scan + 188] & 0xFF) == 0x47 &&
                            (head[scan + 376] & 0xFF) == 0x47) {
                            syncOffset = scan;
                            segmentsTrimmed++;
                            break;
                        }
                    }
                }
                // Write the aligned portion from head buffer
                if (syncOffset < headRead) {
                    // The rest of head is written first, then the remaining file is copied raw.
                    finalFos.write(head, syncOffset, headRead - syncOffset);
                }
                // Copy raw from current position
                while ((len = fis.read(copyBuf)) != -1) finalFos.write(copyBuf, 0, len);
                fis.close();
            } else {
                // Missing or empty files are only counted; the output simply lacks those bytes.
                segmentsFailed++;
            }
        }

        // Flushed and closed before the caller deletes the temp directory.
        finalFos.flush();
        finalFos.close();

        if (segmentsTrimmed > 0) {
            Log.d(TAG, "Stripped non-TS prefix from " + segmentsTrimmed + "/" + totalSegs + " segments");
        }
        if (segmentsFailed > 0) {
            Log.w(TAG, "WARNING: " + segmentsFailed + "/" + totalSegs + " segments failed — output may have gaps");
        }
    }

    /**
     * Deletes only the directory's direct files, then the directory itself; the segment
     * directories hold plain files only.
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) { f.delete(); }
        }
        dir.delete();
    }

    // ── Remux TS → MP4 (native Android remuxer) ─────────────────────────────────

    /**
     * Remux MPEG-TS → MP4 using native Android MediaExtractor + MediaMuxer.
     * Copies video/audio samples into a standard MP4 container.
     */
    private static boolean remuxToMp4(File inputTs, File outputMp4) {
        // Platform remux used as the last TS fallback: it copies audio and video samples from
        // MediaExtractor into MediaMuxer. It returns false when there are no tracks or no usable
        // tracks, on an exception, when no sample was written, or when the output is suspiciously
        // small.
        if (inputTs == null || !inputTs.exists() || inputTs.length() == 0) {
            Log.w(TAG, "Input file invalid for remux");
            return false;
        }

        Log.d(TAG, "Starting remux: " + inputTs.getName() + " (" + formatSize(inputTs.length()) + ")");

        // Declared outside the try so the catch can release whichever one was created.
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;

        try {
            extractor = new MediaExtractor();
            FileInputStream fis = new FileInputStream(inputTs);
            // The platform allows closing the descriptor as soon as setDataSource returns, which
            // the next line does.
            extractor.setDataSource(fis.getFD());
            fis.close();

            // Enumerate tracks
            int trackCount = extractor.getTrackCount();
            if (trackCount == 0) {
                Log.w(TAG, "No tracks found — MediaExtractor failed to parse input file");
                extractor.release();
                return false;
            }
            Log.d(TAG, "Found " + trackCount + " tracks in input file");

            // Create muxer output MP4
            muxer = new MediaMuxer(outputMp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Indexed by extractor track; audioVideoTracks marks which entries are valid.
            int[] muxerAxisToTrack = new int[trackCount];  // map extractor track index → muxer track index
            boolean[] audioVideoTracks = new boolean[trackCount];

            // Counts tracks the muxer accepted; zero means there is nothing to mux.
            int muxerTrackCount = 0;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                Log.d(TAG, "Track " + i + ": " + mimeType);

                // Only include video and audio tracks (skip subtitle/data tracks)
                if (mimeType != null &&
                        (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
                    try {
                        // Tracks are added before start(), as MediaMuxer requires.
                        int muxedTrack = muxer.addTrack(format);
                        muxerAxisToTrack[i] = muxedTrack;
                        extractor.selectTrack(i);
                        audioVideoTracks[i] = true;
                        muxerTrackCount++;
                        Log.d(TAG, "Selected track " + i + " (" + mimeType + ") → muxer track " + muxedTrack);
                    } catch (Exception e) {
                        // addTrack can fail for codecs the muxer doesn't support
                        Log.w(TAG, "Failed to add track " + i + " (" + mimeType + "): " + e.getMessage());
                        audioVideoTracks[i] = false;
                    }
                } else {
                    audioVideoTracks[i] = false;
                    Log.d(TAG, "Skipping track " + i + " (" + mimeType + ")");
                }
            }

            if (muxerTrackCount == 0) {
                Log.w(TAG, "No compatible video/audio tracks found for MP4 muxing");
                muxer.release();
                extractor.release();
                return false;
            }

            // Start muxing
            muxer.start();

            // Copy sample data from extractor to muxer
            ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024); // 2MB sample buffer
            // Reused for every sample, with offset, size, time and flags set per sample.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long writtenSamples = 0;
            long lastLogTime = System.currentTimeMillis();

            while (true) {
                // A negative size marks the end of all selected tracks.
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) {
                    // End of stream
                    break;
                }

                int trackIdx = extractor.getSampleTrackIndex();
                // Only selected tracks produce samples, so this mainly guards the array index.
                if (trackIdx >= 0 && trackIdx < trackCount && audioVideoTracks[trackIdx]) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = sampleSize;
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    // Extractor sample flags go straight into the muxer's buffer flags; the sync
                    // flag has the same value, 1, in both.
                    bufferInfo.flags = extractor.getSampleFlags();

                    try {
                        muxer.writeSampleData(muxerAxisToTrack[trackIdx], buffer, bufferInfo);
                        writtenSamples++;
                    } catch (Exception e) {
                        // Log and skip samples that fail to write
                        Log.w(TAG, "Sample write failed at PTS " + bufferInfo.presentationTimeUs +
                                ": " + e.getMessage());
                    }
                }

                // Must advance after each sample, written or not, or the loop would read the same
                // sample again.
                extractor.advance();

                // Log progress every 5 seconds
                long now = System.currentTimeMillis();
                if (now - lastLogTime > 5000) {
                    Log.d(TAG, "Remux progress: " + writtenSamples + " samples written");
                    lastLogTime = now;
                }
            }

            // Finish muxing — writes the moov atom
            muxer.stop();
            // release frees native resources after stop has finished the file.
            muxer.release();
            muxer = null;

            extractor.release();
            extractor = null;

            Log.d(TAG, "Remux complete: " + writtenSamples + " samples → " +
                    formatSize(outputMp4.length()));

            // Verify output is not trivially small (corrupt remux)
            if (outputMp4.length() < inputTs.length() * 0.3) {
                Log.w(TAG, "Remuxed MP4 is suspiciously small (" + formatSize(outputMp4.length()) +
                        " vs input " + formatSize(inputTs.length()) + "), likely corrupt");
                return false;
            }

            // Also false when no sample could be written.
            return writtenSamples > 0;

        } catch (Exception e) {
            Log.e(TAG, "Remux failed: " + e.getMessage(), e);
            // Clean up
            if (muxer != null) { try { muxer.release(); } catch (Exception ignored) {} }
            if (extractor != null) { try { extractor.release(); } catch (Exception ignored) {} }
            return false;
        }
    }

    /**
     * Combine separate video TS and audio TS files into a single MP4.
     * Video tracks come from the video TS, audio tracks from the audio TS.
     */
    private static boolean remuxDualTsToMp4(File videoTsFile, File audioTsFile, File outputMp4) {
        // Two passes into one Mp4Muxer: video samples from the video TS, then audio samples from
        // the audio TS. Closing the muxer writes the index. An empty audio input falls back to
        // single-file remux.
        if (videoTsFile == null || !videoTsFile.exists() || videoTsFile.length() == 0) {
            Log.w(TAG, "Video TS invalid for dual remux");
            return false;
        }
        if (audioTsFile == null || !audioTsFile.exists() || audioTsFile.length() == 0) {
            Log.w(TAG, "Audio TS invalid for dual remux — falling back to single-input");
            return remuxTsWithMedia3(videoTsFile, outputMp4);
        }

        Log.d(TAG, "Starting dual TS→MP4 remux: video=" + formatSize(videoTsFile.length()) +
                " audio=" + formatSize(audioTsFile.length()));

        FileOutputStream fos = null;
        // Declared outside the try so the catch can close whichever one exists.
        Mp4Muxer muxer = null;
        try {
            fos = new FileOutputStream(outputMp4);
            // Each pass adds its own tracks to this shared muxer as their formats appear.
            muxer = new Mp4Muxer.Builder(fos).build();

            // Pass 1: Extract video tracks from video TS file
            long videoSamples = extractTsTracksToMuxer(videoTsFile, muxer, "video/");
            Log.d(TAG, "Dual remux pass 1 (video): " + videoSamples + " samples");

            // Pass 2: Extract audio tracks from audio TS file
            long audioSamples = extractTsTracksToMuxer(audioTsFile, muxer, "audio/");
            Log.d(TAG, "Dual remux pass 2 (audio): " + audioSamples + " samples");

            // Finalize moov atom
            muxer.close();
            muxer = null;
            // The muxer is closed first so it finishes writing before the stream closes.
            fos.close();
            fos = null;

            Log.d(TAG, "Dual TS→MP4 complete: " + videoSamples + " video + " +
                    audioSamples + " audio samples → " + formatSize(outputMp4.length()));

            // No video samples is a failure; missing audio is only logged, and the video-only MP4
            // is kept.
            if (videoSamples == 0) {
                Log.w(TAG, "Dual remux produced 0 video samples — discarding");
                return false;
            }
            if (audioSamples == 0) {
                Log.w(TAG, "Dual remux produced 0 audio samples — audio missing but video OK");
            }

            long combinedInput = videoTsFile.length() + audioTsFile.length();
            // Below 20 % of both inputs combined is rejected: 80 MB of video plus 20 MB of audio
            // needs at least 20 MB of output.
            if (outputMp4.length() < combinedInput * 0.2) {
                Log.w(TAG, "Dual remux output too small (" + formatSize(outputMp4.length()) +
                        " vs combined " + formatSize(combinedInput) + ")");
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Dual TS→MP4 remux failed: " + e.getMessage(), e);
            if (muxer != null) { try { muxer.close(); } catch (Exception ignored) {} }
            if (fos != null) { try { fos.close(); } catch (Exception ignored) {} }
            return false;
        }
    }

    /**
     * Reads a TS file and writes the samples of tracks whose MIME type starts with
     * filterType ("video/" or "audio/") to an Mp4Muxer. Samples arriving before all
     * A/V track formats are known are buffered and flushed afterwards.
     *
     * @return number of samples successfully written
     */
    private static long extractTsTracksToMuxer(File tsFile, Mp4Muxer muxer, String filterType) throws Exception {
        // Reading starts at the first TS sync pattern, skipping any leading non-TS bytes; the
        // offset is 0 when none is found.
        final long tsStartOffset = findTsSyncOffset(tsFile);

        // Opened here and closed at the end; a seek request reopens it.
        FileDataSource fds = new FileDataSource();
        Uri tsUri = Uri.fromFile(tsFile);
        // An unset length reads to the end; open returns the byte count from the start offset.
        DataSpec spec = new DataSpec(tsUri, tsStartOffset, C.LENGTH_UNSET);
        long rawLength = fds.open(spec);
        // Absolute end offset: the extractor input takes absolute positions, so this is start plus
        // length.
        final long tsEndOffset = tsStartOffset + rawLength;

        // Parallel lists indexed by the order in which the extractor calls track(), not by TS PID.
        final List<Format> trackFormats = new ArrayList<>();
        final List<ByteArrayOutputStream> trackBuffers = new ArrayList<>();
        // Stays null until the track's format is accepted by the muxer.
        final List<Integer> trackTokens = new ArrayList<>();
        // Single-element arrays let the anonymous classes and the lambda change these values.
        final boolean[] muxerReady = {false};
        final long[] sampleCount = {0};

        // Pending samples are flushed once all A/V tracks have a format,
        // or once endTracks() arrives with at least one format.
        final boolean[] tsTracksEnded = {false};
        // expected counts every audio and video track the extractor announces, whatever the
        // filter; received counts formats handled by the filter either way.
        final int[] expectedAVTracks = {0};
        final int[] receivedAVFormats = {0};

        // Buffer for samples received before the muxer is ready
        final List<long[]> pendingSampleMeta = new ArrayList<>();
        // Sample bytes, index-aligned with pendingSampleMeta.
        final List<byte[]> pendingSampleData = new ArrayList<>();

        // Writes the buffered samples to the muxer once, in arrival order. Example: a TS with one
        // video and one audio track, filtered on "audio/", expects 2; the skipped video format and
        // the added audio format together bring the count to 2.
        Runnable tryFlushPending = () -> {
            if (muxerReady[0]) return;
            boolean allFormatsReceived = expectedAVTracks[0] > 0 && receivedAVFormats[0] >= expectedAVTracks[0];
            boolean endedWithFormats = tsTracksEnded[0] && receivedAVFormats[0] > 0;
            if (!allFormatsReceived && !endedWithFormats) return;
            muxerReady[0] = true;
            for (int i = 0; i < pendingSampleData.size(); i++) {
                long[] meta = pendingSampleMeta.get(i);
                int trackIdx = (int) meta[0];
                // Samples of tracks without a muxer token are dropped here.
                Integer tk = trackIdx < trackTokens.size() ? trackTokens.get(trackIdx) : null;
                if (tk != null) {
                    byte[] sampleBytes = pendingSampleData.get(i);
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sampleBytes.length);
                    byteBuffer.put(sampleBytes);
                    byteBuffer.flip();
                    // meta holds track index, timestamp and key-frame flag; 1 is the value of
                    // C.BUFFER_FLAG_KEY_FRAME.
                    BufferInfo info = new BufferInfo(meta[1], sampleBytes.length, (int) meta[2]);
                    try {
                        muxer.writeSampleData(tk, byteBuffer, info);
                        sampleCount[0]++;
                    } catch (Exception e) {
                        // skip
                    }
                }
            }
            pendingSampleMeta.clear();
            pendingSampleData.clear();
        };

        // Receives tracks and samples from TsExtractor. Each track gets a TrackOutput that buffers
        // bytes and hands complete samples to the muxer.
        ExtractorOutput extractorOutput = new ExtractorOutput() {
            @Override
            public TrackOutput track(int trackId, int trackType) {
                // The track's position in the parallel lists.
                final int idx = trackFormats.size();
                trackFormats.add(null);
                trackBuffers.add(new ByteArrayOutputStream());
                trackTokens.add(null);
                // Count all A/V tracks (unfiltered — needed to know when parsing is done)
                if (trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO) {
                    // Counted when the track is announced, before its format arrives.
                    expectedAVTracks[0]++;
                }
                return new TrackOutput() {
                    @Override
                    public void format(Format format) {
                        trackFormats.set(idx, format);
                        String mime = format.sampleMimeType;
                        // Only tracks whose MIME type starts with the filter go into the muxer; a
                        // failed addTrack leaves the token null.
                        if (mime != null && mime.startsWith(filterType)) {
                            try {
                                Integer tok = muxer.addTrack(format);
                                trackTokens.set(idx, tok);
                                receivedAVFormats[0]++;
                                Log.d(TAG, "extractTsToMuxer[" + filterType + "] track " + idx + ": " + mime +
                                        (format.width > 0 ? " " + format.width + "x" + format.height : "") +
                                        (format.sampleRate > 0 ? " " + format.sampleRate + "Hz" : ""));
                            } catch (Exception e) {
                                Log.w(TAG, "extractTsToMuxer addTrack failed: " + e.getMessage());
                            }
                            // Adding a format may complete the set needed for the flush.
                            tryFlushPending.run();
                        } else {
                            Log.d(TAG, "extractTsToMuxer[" + filterType + "] skipping track " + idx + ": " + mime);
                            // Filtered-out formats still count, so the flush does not wait for
                            // tracks this pass ignores.
                            receivedAVFormats[0]++;
                            tryFlushPending.run();
                        }
                    }

                    @Override
                    public int sampleData(DataReader dataReader, int length, boolean allowEndOfStream, int sampleEncryptionData) throws IOException {
                        // Appends up to length bytes from the reader to the track's buffer, 64 KiB
                        // at a time, and returns how many it got. End of input is reported only
                        // when nothing was read and the caller allows it; otherwise a short read
                        // returns the partial count.
                        ByteArrayOutputStream bs = trackBuffers.get(idx);
                        int bufSize = Math.min(length, 65536);
                        byte[] buf = new byte[bufSize];
                        int total = 0;
                        while (total < length) {
                            int toRead = Math.min(length - total, buf.length);
                            int read = dataReader.read(buf, 0, toRead);
                            if (read == C.RESULT_END_OF_INPUT) {
                                if (allowEndOfStream && total == 0) return C.RESULT_END_OF_INPUT;
                                break;
                            }
                            bs.write(buf, 0, read);
                            total += read;
                        }
                        return total;
                    }

                    @Override
                    public void sampleData(ParsableByteArray data, int length, int sampleEncryptionData) {
                        // Copies exactly length bytes from the parser's array into the track
                        // buffer.
                        ByteArrayOutputStream bs = trackBuffers.get(idx);
                        byte[] buf = new byte[length];
                        data.readBytes(buf, 0, length);
                        bs.write(buf, 0, length);
                    }

                    @Override
                    public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
                        // Called after a sample's bytes are in the buffer; under the TrackOutput
                        // contract, offset counts bytes already written after the sample's end.
                        // Example: with 1000 bytes buffered, size 600 and offset 100, the sample
                        // is bytes 300 to 899, bytes 900 to 999 are kept for the next sample, and
                        // bytes 0 to 299 are dropped.
                        Integer token = idx < trackTokens.size() ? trackTokens.get(idx) : null;
                        // Track was skipped by the filter: drop its data
                        if (token == null && trackFormats.get(idx) != null) {
                            trackBuffers.get(idx).reset();
                            return;
                        }

                        ByteArrayOutputStream bs = trackBuffers.get(idx);
                        byte[] all = bs.toByteArray();
                        int dataStart = all.length - size - offset;
                        // Inconsistent sizes drop the whole buffer along with this sample.
                        if (dataStart < 0 || dataStart + size > all.length) {
                            bs.reset();
                            return;
                        }
                        byte[] sampleBytes = new byte[size];
                        System.arraycopy(all, dataStart, sampleBytes, 0, size);
                        bs.reset();
                        if (offset > 0 && all.length > dataStart + size) {
                            bs.write(all, dataStart + size, all.length - dataStart - size);
                        }

                        boolean isSync = (flags & C.BUFFER_FLAG_KEY_FRAME) != 0;

                        // If muxer not ready yet, buffer this sample
                        if (!muxerReady[0]) {
                            // Only samples of accepted tracks are buffered; the others are
                            // discarded.
                            if (token != null) {
                                pendingSampleMeta.add(new long[]{idx, timeUs, isSync ? 1 : 0});
                                pendingSampleData.add(sampleBytes);
                            }
                            return;
                        }

                        // Tracks that got no token stop here, after their buffer was trimmed.
                        if (token == null) return;

                        // The muxer is handed a direct buffer holding a copy of the sample.
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sampleBytes.length);
                        byteBuffer.put(sampleBytes);
                        byteBuffer.flip();
                        BufferInfo info = new BufferInfo(timeUs, sampleBytes.length, isSync ? 1 : 0);
                        try {
                            muxer.writeSampleData(token, byteBuffer, info);
                            sampleCount[0]++;
                        } catch (Exception e) {
                            // skip failed sample
                        }
                    }
                };
            }

            @Override
            public void endTracks() {
                // endTracks allows a flush once at least one format has arrived, even if the
                // expected count was not reached.
                tsTracksEnded[0] = true;
                tryFlushPending.run();
            }

            @Override
            public void seekMap(SeekMap seekMap) { /* no-op */ }
        };

        // TimestampAdjuster(0) maps the first timestamp to 0, so each input file starts its own
        // timeline at zero. MODE_SINGLE_PMT handles a single program map table.
        TsExtractor extractor = new TsExtractor(
                TsExtractor.MODE_SINGLE_PMT,
                new TimestampAdjuster(0),
                new DefaultTsPayloadReaderFactory(0));
        extractor.init(extractorOutput);

        // Feeds the extractor from the data source, whose read returns C.RESULT_END_OF_INPUT at
        // the end.
        DataReader reader = new DataReader() {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return fds.read(buffer, offset, length);
            }
        };

        // Position and end are absolute file offsets.
        DefaultExtractorInput input = new DefaultExtractorInput(reader, tsStartOffset, tsEndOffset);
        PositionHolder seekPosition = new PositionHolder();

        // Reads until the extractor reports end of input; a continue result simply loops.
        while (true) {
            int result = extractor.read(input, seekPosition);
            if (result == TsExtractor.RESULT_END_OF_INPUT) {
                break;
            } else if (result == TsExtractor.RESULT_SEEK) {
                // A seek reopens the source at the requested absolute position and builds a new
                // input there.
                long seekTo = seekPosition.position;
                fds.close();
                DataSpec newSpec = new DataSpec(tsUri, seekTo, C.LENGTH_UNSET);
                fds.open(newSpec);
                input = new DefaultExtractorInput(reader, seekTo, tsEndOffset);
            }
        }

        // The muxer stays open; the caller closes it after all passes.
        extractor.release();
        fds.close();
        // Counts written samples, including flushed ones; skipped or failed samples are not
        // counted.
        return sampleCount[0];
    }

    /**
     * Remux MPEG-TS → MP4 using Media3's TsExtractor + Mp4Muxer.
     * Leading non-TS bytes are skipped before the data is fed to the extractor.
     *
     * @return true if samples were successfully written, false otherwise
     */
    private static boolean remuxTsWithMedia3(File inputTs, File outputMp4) {
        // Single-file TS remux that writes every audio and video track into a new MP4. It returns
        // true only when samples were written and the output is at least 30 % of the input; an
        // exception closes whatever was opened and returns false.
        if (inputTs == null || !inputTs.exists() || inputTs.length() == 0) {
            Log.w(TAG, "TS input file invalid for Media3 remux");
            return false;
        }

        Log.d(TAG, "Starting TS→MP4 remux with Media3 TsExtractor + Mp4Muxer: " +
                inputTs.getName() + " (" + formatSize(inputTs.length()) + ")");

        long tsStartOffset = findTsSyncOffset(inputTs);
        FileDataSource fds = null;
        Mp4Muxer muxer = null;
        FileOutputStream mp4Fos = null;

        try {
            fds = new FileDataSource();
            // Final copy so the anonymous DataReader can capture it.
            final FileDataSource dsRef = fds;
            Uri tsUri = Uri.fromFile(inputTs);
            DataSpec spec = new DataSpec(tsUri, tsStartOffset, C.LENGTH_UNSET);
            long length = fds.open(spec);
            Log.d(TAG, "FileDataSource opened: length=" + length +
                    " tsStartOffset=" + tsStartOffset);
            // `length` counts from tsStartOffset; the extractor input ends at the absolute offset
            final long tsEndOffset = tsStartOffset + length;

            mp4Fos = new FileOutputStream(outputMp4);
            muxer = new Mp4Muxer.Builder(mp4Fos).build();
            // Final copy so the inner classes can capture the muxer.
            final Mp4Muxer muxerRef = muxer;

            final List<Format> trackFormats = new ArrayList<>();
            final List<ByteArrayOutputStream> trackBuffers = new ArrayList<>();
            final List<Integer> trackTokens = new ArrayList<>();
            final boolean[] muxerReady = {false};
            final long[] sampleCount = {0};
            // Wall-clock time of the last progress log; progress lines come at most every 5 s.
            final long[] lastProgressLog = {System.currentTimeMillis()};

            // Pending samples are flushed once all A/V tracks have a format,
            // or once endTracks() arrives with at least one format.
            final boolean[] tsTracksEnded = {false};
            final int[] expectedAVTracks = {0};
            final int[] receivedAVFormats = {0};

            // Buffer for samples received before the muxer is ready
            final List<long[]> pendingSampleMeta = new ArrayList<>();
            final List<byte[]> pendingSampleData = new ArrayList<>();

            ExtractorOutput extractorOutput = new ExtractorOutput() {
                // Marks the muxer ready and writes all buffered samples, once. Here received
                // counts only audio and video formats the muxer accepted.
                private void tryFlushPending() {
                    if (muxerReady[0]) return;
                    boolean allFormatsReceived = expectedAVTracks[0] > 0 && receivedAVFormats[0] >= expectedAVTracks[0];
                    boolean endedWithFormats = tsTracksEnded[0] && receivedAVFormats[0] > 0;
                    if (!allFormatsReceived && !endedWithFormats) return;
                    muxerReady[0] = true;
                    int muxTrackCount = 0;
                    // Used only for the log line.
                    for (Integer tk : trackTokens) if (tk != null) muxTrackCount++;
                    Log.d(TAG, "TS Mp4Muxer ready: " + muxTrackCount + " A/V tracks (expected=" + expectedAVTracks[0] + " received=" + receivedAVFormats[0] + ")");
                    int flushed = 0;
                    for (int i = 0; i < pendingSampleData.size(); i++) {
                        long[] meta = pendingSampleMeta.get(i);
                        int trackIdx = (int) meta[0];
                        Integer token = trackIdx < trackTokens.size() ? trackTokens.get(trackIdx) : null;
                        if (token != null) {
                            byte[] sampleBytes = pendingSampleData.get(i);
                            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sampleBytes.length);
                            byteBuffer.put(sampleBytes);
                            byteBuffer.flip();
                            BufferInfo info = new BufferInfo(meta[1], sampleBytes.length, (int) meta[2]);
                            try {
                                muxerRef.writeSampleData(token, byteBuffer, info);
                                sampleCount[0]++;
                                flushed++;
                            } catch (Exception e) {
                                Log.w(TAG, "TS flush sample " + i + " failed: " + e.getMessage());
                            }
                        }
                    }
                    if (flushed > 0) {
                        Log.d(TAG, "TS Mp4Muxer flushed " + flushed + " pending samples");
                    }
                    pendingSampleMeta.clear();
                    pendingSampleData.clear();
                }

                @Override
                public TrackOutput track(int id, int type) {
                    final int idx = trackFormats.size();
                    trackFormats.add(null);
                    trackBuffers.add(new ByteArrayOutputStream());
                    trackTokens.add(null);
                    // Counted at announcement. The flush waits for formats of all announced audio
                    // and video tracks, unless endTracks comes first with at least one.
                    if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) {
                        expectedAVTracks[0]++;
                    }
                    Log.d(TAG, "TS track() called: idx=" + idx + " id=" + id + " type=" + type + " (V=" + C.TRACK_TYPE_VIDEO + " A=" + C.TRACK_TYPE_AUDIO + ") expectedAV=" + expectedAVTracks[0]);

                    return new TrackOutput() {
                        @Override
                        public void format(Format format) {
                            trackFormats.set(idx, format);
                            Log.d(TAG, "TS track " + idx + ": " + format.sampleMimeType +
                                    (format.width > 0 ? " " + format.width + "x" + format.height : "") +
                                    (format.sampleRate > 0 ? " " + format.sampleRate + "Hz ch=" + format.channelCount : "") +
                                    (format.initializationData != null && !format.initializationData.isEmpty()
                                            ? " csd=" + format.initializationData.size() + " entries (" + format.initializationData.get(0).length + " bytes)"
                                            : " NO_CSD"));
                            // Lazily add video/audio tracks to the muxer
                            if (format.sampleMimeType != null &&
                                    (format.sampleMimeType.startsWith("video/") || format.sampleMimeType.startsWith("audio/"))) {
                                // A format the muxer rejects leaves the token null and does not
                                // count, so that track's samples are dropped.
                                try {
                                    Integer token = muxerRef.addTrack(format);
                                    trackTokens.set(idx, token);
                                    receivedAVFormats[0]++;
                                    Log.d(TAG, "TS Mp4Muxer track added: idx=" + idx + " (" + format.sampleMimeType + ") formats=" + receivedAVFormats[0] + "/" + expectedAVTracks[0]);
                                } catch (Exception e) {
                                    Log.w(TAG, "Failed to add Mp4Muxer track " + idx + ": " + e.getMessage());
                                }
                                // Tried only after audio or video formats.
                                tryFlushPending();
                            }
                        }

                        @Override
                        public int sampleData(DataReader dataReader, int length, boolean allowEndOfStream, int sampleEncryptionData) throws IOException {
                            ByteArrayOutputStream bs = trackBuffers.get(idx);
                            int bufSize = Math.min(length, 65536);
                            byte[] buf = new byte[bufSize];
                            int total = 0;
                            while (total < length) {
                                int toRead = Math.min(length - total, buf.length);
                                int read = dataReader.read(buf, 0, toRead);
                                if (read == C.RESULT_END_OF_INPUT) {
                                    if (allowEndOfStream && total == 0) return C.RESULT_END_OF_INPUT;
                                    break;
                                }
                                bs.write(buf, 0, read);
                                total += read;
                            }
                            return total;
                        }

                        @Override
                        public void sampleData(ParsableByteArray data, int length, int sampleEncryptionData) {
                            ByteArrayOutputStream bs = trackBuffers.get(idx);
                            byte[] buf = new byte[length];
                            data.readBytes(buf, 0, length);
                            bs.write(buf, 0, length);
                        }

                        @Override
                        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                            // Same slicing as in extractTsTracksToMuxer. Here tracks without a
                            // token also reach the slicing and are dropped afterwards.
                            ByteArrayOutputStream bs = trackBuffers.get(idx);
                            byte[] all = bs.toByteArray();
                            int dataStart = all.length - size - offset;
                            if (dataStart < 0 || dataStart + size > all.length) {
                                bs.reset();
                                return;
                            }
                            byte[] sampleBytes = new byte[size];
                            System.arraycopy(all, dataStart, sampleBytes, 0, size);
                            // Reset buffer and keep bytes past the sample's data region
                            bs.reset();
                            if (offset > 0 && all.length > dataStart + size) {
                                bs.write(all, dataStart + size, all.length - dataStart - size);
                            }

                            boolean isSync = (flags & C.BUFFER_FLAG_KEY_FRAME) != 0;

                            // If muxer not ready yet, buffer this sample
                            if (!muxerReady[0]) {
                                Integer token = idx < trackTokens.size() ? trackTokens.get(idx) : null;
                                if (token != null) {
                                    pendingSampleMeta.add(new long[]{idx, timeUs, isSync ? 1 : 0, size});
                                    pendingSampleData.add(sampleBytes);
                                }
                                return;
                            }

                            Integer token = idx < trackTokens.size() ? trackTokens.get(idx) : null;
                            if (token == null) return;

                            // size equals sampleBytes.length here.
                            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
                            byteBuffer.put(sampleBytes);
                            byteBuffer.flip();
                            BufferInfo info = new BufferInfo(timeUs, size, isSync ? 1 : 0);
                            try {
                                muxerRef.writeSampleData(token, byteBuffer, info);
                                sampleCount[0]++;
                            } catch (Exception e) {
                                // skip failed sample
                            }

                            // Throttled to at most one line every 5 seconds of extraction.
                            long now = System.currentTimeMillis();
                            if (now - lastProgressLog[0] > 5000) {
                                lastProgressLog[0] = now;
                                Log.d(TAG, "TS→MP4 remux progress: " + sampleCount[0] + " samples");
                            }
                        }
                    };
                }

                @Override
                public void endTracks() {
                    tsTracksEnded[0] = true;
                    Log.d(TAG, "TS endTracks: expectedAV=" + expectedAVTracks[0] + " receivedFormats=" + receivedAVFormats[0] + " totalTracks=" + trackFormats.size());
                    tryFlushPending();
                }

                @Override
                public void seekMap(SeekMap seekMap) {
                    Log.d(TAG, "TS seekMap: " + seekMap.getClass().getSimpleName());
                }
            };

            // Same extractor setup as extractTsTracksToMuxer, over a single input.
            TsExtractor extractor = new TsExtractor(
                    TsExtractor.MODE_SINGLE_PMT,
                    new TimestampAdjuster(0),
                    new DefaultTsPayloadReaderFactory(0));
            extractor.init(extractorOutput);
            Log.d(TAG, "TsExtractor(MODE_SINGLE_PMT) + Mp4Muxer initialized, starting extraction...");

            DataReader dataReader = new DataReader() {
                @Override
                public int read(byte[] buffer, int offset, int readLength) throws IOException {
                    return dsRef.read(buffer, offset, readLength);
                }
            };

            // Absolute start and end offsets, as in extractTsTracksToMuxer.
            DefaultExtractorInput input = new DefaultExtractorInput(dataReader, tsStartOffset, tsEndOffset);
            PositionHolder seekPosition = new PositionHolder();
            int readCounter = 0;

            while (true) {
                int result = extractor.read(input, seekPosition);
                readCounter++;
                // Logs only the first three reads and every 10,000th, to keep the log small.
                if (readCounter <= 3 || readCounter % 10000 == 0) {
                    Log.d(TAG, "TsExtractor read #" + readCounter + " result=" + result + " (CONTINUE=0 END=-1 SEEK=1)");
                }

                if (result == TsExtractor.RESULT_END_OF_INPUT) {
                    Log.d(TAG, "TsExtractor finished after " + readCounter + " reads");
                    break;
                } else if (result == TsExtractor.RESULT_SEEK) {
                    // Reopens at the absolute position; the end offset stays the original absolute
                    // end.
                    long newPosition = seekPosition.position;
                    Log.d(TAG, "TsExtractor SEEK to " + newPosition);
                    fds.close();
                    DataSpec newSpec = new DataSpec(tsUri, newPosition, C.LENGTH_UNSET);
                    fds.open(newSpec);
                    input = new DefaultExtractorInput(dataReader, newPosition, tsEndOffset);
                }
            }

            // Close order: extractor first, then the muxer (which writes the index), then the
            // output stream, then the source.
            extractor.release();
            muxer.close();
            muxer = null;
            mp4Fos.close();
            mp4Fos = null;
            fds.close();
            fds = null;

            Log.d(TAG, "TS Media3 remux complete: " + sampleCount[0] + " samples → " +
                    formatSize(outputMp4.length()) + " tracks=" + trackFormats.size() +
                    " muxerReady=" + muxerReady[0]);

            // Same 30 % rule as in remuxToMp4.
            if (outputMp4.length() < inputTs.length() * 0.3) {
                Log.w(TAG, "TS remuxed MP4 too small (" + formatSize(outputMp4.length()) +
                        " vs input " + formatSize(inputTs.length()) + "), discarding");
                return false;
            }
            // Zero samples means the file holds no media, even if it passed the size check.
            return sampleCount[0] > 0;

        } catch (Exception e) {
            Log.e(TAG, "TS Media3 remux failed: " + e.getMessage(), e);
            if (muxer != null) { try { muxer.close(); } catch (Exception ignored) {} }
            if (mp4Fos != null) { try { mp4Fos.close(); } catch (Exception ignored) {} }
            if (fds != null) { try { fds.close(); } catch (Exception ignored) {} }
            return false;
        }
    }

    /** Convert a Media3 Format into a MediaFormat (mime, dimensions, audio params, bitrate, CSD). */
    private static MediaFormat toMediaFormat(Format format) {
        // Converts a Media3 Format into a MediaFormat with MIME type, size, channels, sample rate,
        // bitrate, and each initialization entry as csd-0, csd-1 and so on. Numeric fields at zero
        // or below are left out.
        MediaFormat mf = new MediaFormat();
        mf.setString(MediaFormat.KEY_MIME, format.sampleMimeType);
        if (format.width > 0) mf.setInteger(MediaFormat.KEY_WIDTH, format.width);
        if (format.height > 0) mf.setInteger(MediaFormat.KEY_HEIGHT, format.height);
        if (format.channelCount > 0) mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.channelCount);
        if (format.sampleRate > 0) mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.sampleRate);
        if (format.bitrate > 0) mf.setInteger(MediaFormat.KEY_BIT_RATE, format.bitrate);
        // Add initialization data as CSD-0, CSD-1
        if (format.initializationData != null) {
            for (int i = 0; i < format.initializationData.size(); i++) {
                mf.setByteBuffer("csd-" + i, ByteBuffer.wrap(format.initializationData.get(i)));
            }
        }
        return mf;
    }

    // ── Remux fMP4 → MP4 (Media3 FragmentedMp4Extractor + Mp4Muxer) ─────────────
    /**
     * Remux fMP4/CMAF → standard MP4 using Media3 FragmentedMp4Extractor + Mp4Muxer.
     *
     * @return true if samples were successfully written, false otherwise
     */
    private static boolean remuxFmp4WithMedia3(File fmp4File, File outputMp4) {
        // Remuxes fMP4 into a plain MP4 with all audio and video tracks. Unlike the TS paths,
        // buffered samples are flushed only after endTracks, once at least one track has a muxer
        // token.
        if (fmp4File == null || !fmp4File.exists() || fmp4File.length() == 0) {
            Log.w(TAG, "fMP4 input file invalid for Media3 remux");
            return false;
        }

        Log.d(TAG, "Starting fMP4 remux with Media3 (Mp4Muxer): " + fmp4File.getName() +
                " (" + formatSize(fmp4File.length()) + ")");

        RandomAccessFile raf = null;
        Mp4Muxer muxer = null;
        FileOutputStream mp4Fos = null;

        try {
            // Opened first so the catch can close it after any later failure.
            mp4Fos = new FileOutputStream(outputMp4);
            muxer = new Mp4Muxer.Builder(mp4Fos).build();
            final Mp4Muxer muxerRef = muxer;

            // Read sequentially by the extractor; a seek request moves the file pointer.
            raf = new RandomAccessFile(fmp4File, "r");
            final RandomAccessFile rafRef = raf;

            // RandomAccessFile.read returns -1 at end of file, the same value as
            // C.RESULT_END_OF_INPUT, so it can serve as the DataReader directly.
            DataReader dataReader = new DataReader() {
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    return rafRef.read(buffer, offset, length);
                }
            };

            // Tracks are added to the muxer as their formats arrive; samples
            // are buffered until the muxer is marked ready.
            final List<Format> trackFormats = new ArrayList<>();
            final List<Integer> trackTokens = new ArrayList<>();
            final List<ByteArrayOutputStream> trackBuffers = new ArrayList<>();
            final boolean[] muxerReady = {false};
            final boolean[] tracksEnded = {false};
            final long[] sampleCount = {0};
            final long[] lastProgressLog = {System.currentTimeMillis()};
            final int[] expectedAVTracks = {0};
            final int[] receivedAVFormats = {0};

            // Pending samples buffered before muxer is ready
            final List<long[]> pendingSampleMeta = new ArrayList<>();
            final List<byte[]> pendingSampleData = new ArrayList<>();

            // Forward-declared so ExtractorOutput can reference it
            final Runnable[] tryFlushPendingRef = new Runnable[1];
            // Waits for endTracks and at least one muxer track, then writes the buffered samples
            // once, in arrival order.
            tryFlushPendingRef[0] = () -> {
                if (muxerReady[0]) return;
                if (!tracksEnded[0]) return;
                int muxTrackCount = 0;
                for (Integer tk : trackTokens) if (tk != null) muxTrackCount++;
                // With no token yet, the samples stay buffered.
                if (muxTrackCount == 0) return; // no A/V tracks
                muxerReady[0] = true;
                Log.d(TAG, "fMP4 Mp4Muxer ready: " + muxTrackCount + " A/V tracks");

                // Flush pending samples
                for (int i = 0; i < pendingSampleMeta.size(); i++) {
                    long[] meta = pendingSampleMeta.get(i);
                    int trackIdx = (int) meta[0];
                    Integer token = trackIdx < trackTokens.size() ? trackTokens.get(trackIdx) : null;
                    if (token == null) continue;
                    byte[] sampleBytes = pendingSampleData.get(i);
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sampleBytes.length);
                    byteBuffer.put(sampleBytes);
                    byteBuffer.flip();
                    BufferInfo info = new BufferInfo(meta[1], sampleBytes.length, (int) meta[2]);
                    try {
                        muxerRef.writeSampleData(token, byteBuffer, info);
                        sampleCount[0]++;
                    } catch (Exception e) {
                        // skip failed flush sample
                    }
                }
                pendingSampleMeta.clear();
                pendingSampleData.clear();
            };

            ExtractorOutput extractorOutput = new ExtractorOutput() {
                @Override
                public TrackOutput track(int id, int type) {
                    final int idx = trackFormats.size();
                    trackFormats.add(null);
                    trackTokens.add(null);
                    // 64 KiB initial capacity; the stream grows as needed.
                    trackBuffers.add(new ByteArrayOutputStream(65536));
                    if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) {
                        expectedAVTracks[0]++;
                    }
                    Log.d(TAG, "fMP4 track() called: idx=" + idx + " id=" + id + " type=" + type + " expectedAV=" + expectedAVTracks[0]);

                    return new TrackOutput() {
                        @Override
                        public void format(Format format) {
                            trackFormats.set(idx, format);
                            Log.d(TAG, "fMP4 track " + idx + ": " + format.sampleMimeType +
                                    (format.width > 0 ? " " + format.width + "x" + format.height : "") +
                                    (format.sampleRate > 0 ? " " + format.sampleRate + "Hz" : ""));

                            // Lazily add video/audio tracks to Mp4Muxer
                            if (format.sampleMimeType != null &&
                                    (format.sampleMimeType.startsWith("video/") || format.sampleMimeType.startsWith("audio/"))) {
                                try {
                                    // A rejected format leaves the token null, and that track's
                                    // samples are dropped.
                                    Integer token = muxerRef.addTrack(format);
                                    trackTokens.set(idx, token);
                                    receivedAVFormats[0]++;
                                    Log.d(TAG, "fMP4 Muxer track added: " + idx + " (" + format.sampleMimeType + ")");
                                } catch (Exception e) {
                                    Log.w(TAG, "fMP4 Failed to add muxer track " + idx + ": " + e.getMessage());
                                }
                            }
                            // Format arriving after endTracks(): flush once all A/V formats are in
                            if (tracksEnded[0] && receivedAVFormats[0] >= expectedAVTracks[0]) {
                                // Covers formats that arrive after endTracks.
                                tryFlushPendingRef[0].run();
                            }
                        }

                        @Override
                        public int sampleData(DataReader dataReader, int length, boolean allowEndOfStream, int sampleEncryptionData) throws IOException {
                            ByteArrayOutputStream bs = trackBuffers.get(idx);
                            int bufSize = Math.min(length, 65536);
                            byte[] buf = new byte[bufSize];
                            int total = 0;
                            while (total < length) {
                                int toRead = Math.min(length - total, buf.length);
                                int read = dataReader.read(buf, 0, toRead);
                                if (read == C.RESULT_END_OF_INPUT) {
                                    if (allowEndOfStream && total == 0) return C.RESULT_END_OF_INPUT;
                                    break;
                                }
                                bs.write(buf, 0, read);
                                total += read;
                            }
                            return total;
                        }

                        @Override
                        public void sampleData(ParsableByteArray data, int length, int sampleEncryptionData) {
                            ByteArrayOutputStream bs = trackBuffers.get(idx);
                            byte[] buf = new byte[length];
                            data.readBytes(buf, 0, length);
                            bs.write(buf, 0, length);
                        }

                        @Override
                        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                            // Same slicing rule as the TS paths: the sample is the size bytes that
                            // end offset bytes before the end of the buffer.
                            ByteArrayOutputStream bs = trackBuffers.get(idx);
                            byte[] all = bs.toByteArray();
                            int dataStart = all.length - size - offset;
                            if (dataStart < 0 || dataStart + size > all.length) {
                                bs.reset();
                                return;
                            }
                            byte[] sampleBytes = new byte[size];
                            System.arraycopy(all, dataStart, sampleBytes, 0, size);
                            // Strip sample data from buffer, keep remaining bytes
                            bs.reset();
                            if (offset > 0 && all.length > dataStart + size) {
                                bs.write(all, dataStart + size, all.length - dataStart - size);
                            }

                            boolean isSync = (flags & C.BUFFER_FLAG_KEY_FRAME) != 0;

                            // If muxer not ready yet, buffer this sample
                            if (!muxerReady[0]) {
                                Integer token = idx < trackTokens.size() ? trackTokens.get(idx) : null;
                                if (token != null) {
                                    pendingSampleMeta.add(new long[]{idx, timeUs, isSync ? 1 : 0, size});
                                    pendingSampleData.add(sampleBytes);
                                }
                                return;
                            }

                            Integer token = idx < trackTokens.size() ? trackTokens.get(idx) : null;
                            if (token == null) return;

                            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
                            byteBuffer.put(sampleBytes);
                            byteBuffer.flip();
                            BufferInfo info = new BufferInfo(timeUs, size, isSync ? 1 : 0);
                            try {
                                muxerRef.writeSampleData(token, byteBuffer, info);
                                sampleCount[0]++;
                            } catch (Exception e) {
                                // skip failed sample, continue
                            }

                            long now = System.currentTimeMillis();
                            if (now - lastProgressLog[0] > 5000) {
                                lastProgressLog[0] = now;
                                Log.d(TAG, "fMP4 remux progress: " + sampleCount[0] + " samples");
                            }
                        }
                    };
                }

                @Override
                public void endTracks() {
                    tracksEnded[0] = true;
                    Log.d(TAG, "fMP4 endTracks: expectedAV=" + expectedAVTracks[0] + " receivedFormats=" + receivedAVFormats[0] + " totalTracks=" + trackFormats.size());
                    tryFlushPendingRef[0].run();
                }

                @Override
                public void seekMap(SeekMap seekMap) {
                    // Seek maps are not needed for muxing
                }
            };

            // Default flags; the track setup comes from the init segment that concatenation put at
            // the start of the file.
            FragmentedMp4Extractor extractor = new FragmentedMp4Extractor();
            extractor.init(extractorOutput);

            // The length covers the whole file, init segment included.
            DefaultExtractorInput input = new DefaultExtractorInput(dataReader, 0, fmp4File.length());
            PositionHolder seekPosition = new PositionHolder();

            // Same loop shape as the TS remux.
            while (true) {
                int result = extractor.read(input, seekPosition);
                if (result == Extractor.RESULT_END_OF_INPUT) {
                    break;
                } else if (result == Extractor.RESULT_SEEK) {
                    long newPosition = seekPosition.position;
                    // Moves the file pointer, then rebuilds the input so its position matches.
                    raf.seek(newPosition);
                    input = new DefaultExtractorInput(dataReader, newPosition, fmp4File.length());
                }
            }

            // Same close order as the TS remux.
            extractor.release();
            muxer.close();
            muxer = null;
            mp4Fos.close();
            mp4Fos = null;
            raf.close();
            raf = null;

            Log.d(TAG, "fMP4 Media3 remux complete: " + sampleCount[0] + " samples → " +
                    formatSize(outputMp4.length()));

            // Same 30 % size rule as the other single-input remuxes.
            if (outputMp4.length() < fmp4File.length() * 0.3) {
                Log.w(TAG, "fMP4 remuxed MP4 too small (" + formatSize(outputMp4.length()) +
                        " vs input " + formatSize(fmp4File.length()) + "), discarding");
                return false;
            }
            return sampleCount[0] > 0;

        } catch (Exception e) {
            Log.e(TAG, "fMP4 Media3 remux failed: " + e.getMessage(), e);
            if (muxer != null) { try { muxer.close(); } catch (Exception ignored) {} }
            if (mp4Fos != null) { try { mp4Fos.close(); } catch (Exception ignored) {} }
            if (raf != null) { try { raf.close(); } catch (Exception ignored) {} }
            return false;
        }
    }

    /**
     * Combine an fMP4 video file and a separate audio TS file into a single MP4.
     * Video samples come from the fMP4 file, audio samples from the MPEG-TS audio.
     */
    private static boolean remuxFmp4WithAudio(File fmp4VideoFile, File audioTsFile, File outputMp4) {
        // Two passes into one Mp4Muxer: video from the fMP4 file, then audio from the TS
        // intermediate. The checks match remuxDualTsToMp4: 0 audio samples is accepted, 0 video
        // samples is rejected.
        if (fmp4VideoFile == null || !fmp4VideoFile.exists() || fmp4VideoFile.length() == 0) {
            Log.w(TAG, "fMP4 video file invalid for fMP4+audio remux");
            return false;
        }
        if (audioTsFile == null || !audioTsFile.exists() || audioTsFile.length() == 0) {
            Log.w(TAG, "Audio TS file invalid for fMP4+audio remux — falling back to video-only");
            // An unusable audio file falls back to video-only.
            return remuxFmp4WithMedia3(fmp4VideoFile, outputMp4);
        }

        Log.d(TAG, "Starting fMP4+audio remux: video=" + formatSize(fmp4VideoFile.length()) +
                " audio=" + formatSize(audioTsFile.length()));

        FileOutputStream fos = null;
        Mp4Muxer muxer = null;
        try {
            fos = new FileOutputStream(outputMp4);
            // The output stream and the muxer are also closed on failure.
            muxer = new Mp4Muxer.Builder(fos).build();

            // Pass 1: Extract video tracks from fMP4 file
            long videoSamples = extractFmp4TracksToMuxer(fmp4VideoFile, muxer, "video/");
            Log.d(TAG, "fMP4+audio pass 1 (video): " + videoSamples + " samples");

            // Pass 2: Extract audio tracks from audio TS file
            long audioSamples = extractTsTracksToMuxer(audioTsFile, muxer, "audio/");
            Log.d(TAG, "fMP4+audio pass 2 (audio): " + audioSamples + " samples");

            // Finalize moov atom
            muxer.close();
            muxer = null;
            fos.close();
            fos = null;

            Log.d(TAG, "fMP4+audio complete: " + videoSamples + " video + " +
                    audioSamples + " audio samples → " + formatSize(outputMp4.length()));

            // Same discard rule as the dual TS path.
            if (videoSamples == 0) {
                Log.w(TAG, "fMP4+audio produced 0 video samples — discarding");
                return false;
            }
            if (audioSamples == 0) {
                Log.w(TAG, "fMP4+audio produced 0 audio samples — video-only but OK");
            }

            long combinedInput = fmp4VideoFile.length() + audioTsFile.length();
            // Same 20 % combined-size rule: 150 MB of video plus 30 MB of audio needs at least 36
            // MB of output.
            if (outputMp4.length() < combinedInput * 0.2) {
                Log.w(TAG, "fMP4+audio output too small (" + formatSize(outputMp4.length()) +
                        " vs combined " + formatSize(combinedInput) + ")");
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "fMP4+audio remux failed: " + e.getMessage(), e);
            if (muxer != null) { try { muxer.close(); } catch (Exception ignored) {} }
            if (fos != null) { try { fos.close(); } catch (Exception ignored) {} }
            return false;
        }
    }

    /** Extract tracks matching filterType from an fMP4 file into an Mp4Muxer. Mirrors extractTsTracksToMuxer. */
    private static long extractFmp4TracksToMuxer(File fmp4File, Mp4Muxer muxer, String filterType) throws Exception {
        // Same structure as extractTsTracksToMuxer, but with FragmentedMp4Extractor reading from
        // offset 0 and the filter applied per format. The muxer is left open for the next pass.
        FileDataSource fds = new FileDataSource();
        Uri fileUri = Uri.fromFile(fmp4File);
        DataSpec spec = new DataSpec(fileUri);
        // Byte count of the whole file, used as the input length.
        long length = fds.open(spec);

        final List<Format> trackFormats = new ArrayList<>();
        final List<ByteArrayOutputStream> trackBuffers = new ArrayList<>();
        final List<Integer> trackTokens = new ArrayList<>();
        final boolean[] muxerReady = {false};
        final boolean[] tracksEnded = {false};
        final long[] sampleCount = {0};
        final int[] expectedTracks = {0};
        // Formats seen for announced tracks, whether added or filtered.
        final int[] receivedFormats = {0};

        final List<long[]> pendingMeta = new ArrayList<>();
        final List<byte[]> pendingData = new ArrayList<>();

        // Flushes once: either when every announced audio and video track has had a format,
        // filtered or not, or at endTracks with at least one. Samples of tracks with no token are
        // dropped.
        Runnable tryFlush = new Runnable() {
            @Override
            public void run() {
                if (muxerReady[0]) return;
                // Flush if all expected tracks received, OR if endTracks() was called
                boolean allReceived = expectedTracks[0] > 0 && receivedFormats[0] >= expectedTracks[0];
                boolean ended = tracksEnded[0] && receivedFormats[0] > 0;
                if (!allReceived && !ended) return;
                muxerReady[0] = true;
                for (int i = 0; i < pendingData.size(); i++) {
                    long[] meta = pendingMeta.get(i);
                    int trackIdx = (int) meta[0];
                    // Guards against an index past the lists.
                    if (trackIdx >= trackTokens.size()) continue;
                    Integer token = trackTokens.get(trackIdx);
                    if (token == null) continue;
                    byte[] sampleBytes = pendingData.get(i);
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sampleBytes.length);
                    byteBuffer.put(sampleBytes);
                    byteBuffer.flip();
                    BufferInfo info = new BufferInfo(meta[1], sampleBytes.length, (int) meta[2]);
                    try {
                        muxer.writeSampleData(token, byteBuffer, info);
                        sampleCount[0]++;
                    } catch (Exception e) {/* skip */}
                }
                pendingMeta.clear();
                pendingData.clear();
            }
        };

        ExtractorOutput extractorOutput = new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                final int idx = trackFormats.size();
                trackFormats.add(null);
                trackBuffers.add(new ByteArrayOutputStream());
                trackTokens.add(null);
                if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) {
                    expectedTracks[0]++;
                }
                return new TrackOutput() {
                    @Override
                    public void format(Format format) {
                        trackFormats.set(idx, format);
                        String mime = format.sampleMimeType;
                        if (mime != null && mime.startsWith(filterType)) {
                            try {
                                Integer token = muxer.addTrack(format);
                                trackTokens.set(idx, token);
                                receivedFormats[0]++;
                                Log.d(TAG, "extractFmp4ToMuxer[" + filterType + "] track " + idx + ": " + mime +
                                        (format.width > 0 ? " " + format.width + "x" + format.height : "") +
                                        (format.sampleRate > 0 ? " " + format.sampleRate + "Hz" : ""));
                            } catch (Exception e) {
                                Log.w(TAG, "extractFmp4ToMuxer addTrack failed: " + e.getMessage());
                            }
                            tryFlush.run();
                        } else {
                            // Formats outside the filter still count toward the flush condition.
                            receivedFormats[0]++;
                            tryFlush.run();
                        }
                    }

                    @Override
                    public int sampleData(DataReader dataReader, int length,
                                          boolean allowEndOfStream, int sampleEncryptionData)
                            throws IOException {
                        ByteArrayOutputStream bs = trackBuffers.get(idx);
                        int bufSize = Math.min(length, 65536);
                        byte[] buf = new byte[bufSize];
                        int total = 0;
                        while (total < length) {
                            int toRead = Math.min(length - total, buf.length);
                            int read = dataReader.read(buf, 0, toRead);
                            if (read == C.RESULT_END_OF_INPUT) {
                                if (allowEndOfStream && total == 0) return C.RESULT_END_OF_INPUT;
                                break;
                            }
                            bs.write(buf, 0, read);
                            total += read;
                        }
                        return total;
                    }

                    @Override
                    public void sampleData(ParsableByteArray data,
                                           int length, int sampleEncryptionData) {
                        ByteArrayOutputStream bs = trackBuffers.get(idx);
                        byte[] buf = new byte[length];
                        data.readBytes(buf, 0, length);
                        bs.write(buf, 0, length);
                    }

                    @Override
                    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                        // Filtered tracks have a format but no token; their buffer is emptied at
                        // each sample so it does not grow.
                        Integer token = idx < trackTokens.size() ? trackTokens.get(idx) : null;
                        // Track was skipped by the filter: drop its data
                        if (token == null && trackFormats.get(idx) != null) {
                            trackBuffers.get(idx).reset();
                            return;
                        }

                        ByteArrayOutputStream bs = trackBuffers.get(idx);
                        byte[] all = bs.toByteArray();
                        // offset counts bytes written after the sample's data, as in the TS
                        // variant.
                        int dataStart = all.length - size - offset;
                        if (dataStart < 0 || dataStart + size > all.length) {
                            bs.reset();
                            return;
                        }
                        byte[] sampleBytes = new byte[size];
                        System.arraycopy(all, dataStart, sampleBytes, 0, size);
                        bs.reset();
                        if (offset > 0 && all.length > dataStart + size) {
                            bs.write(all, dataStart + size, all.length - dataStart - size);
                        }

                        boolean isSync = (flags & C.BUFFER_FLAG_KEY_FRAME) != 0;

                        if (!muxerReady[0]) {
                            if (token != null) {
                                // Three fields: track index, timestamp and key-frame flag.
                                pendingMeta.add(new long[]{idx, timeUs, isSync ? 1 : 0});
                                pendingData.add(sampleBytes);
                            }
                            return;
                        }

                        if (token == null) return;

                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
                        byteBuffer.put(sampleBytes);
                        byteBuffer.flip();
                        BufferInfo info = new BufferInfo(timeUs, size, isSync ? 1 : 0);
                        try {
                            muxer.writeSampleData(token, byteBuffer, info);
                            sampleCount[0]++;
                        } catch (Exception e) {/* skip */}
                    }
                };
            }

            @Override
            public void endTracks() {
                tracksEnded[0] = true;
                tryFlush.run();
            }

            @Override
            public void seekMap(SeekMap seekMap) { /* no-op */ }
        };

        // Parses moof and mdat fragments using the moov from the init segment at the start of the
        // file.
        FragmentedMp4Extractor extractor = new FragmentedMp4Extractor();
        extractor.init(extractorOutput);

        DataReader dataReader = new DataReader() {
            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return fds.read(buffer, offset, readLength);
            }
        };

        // Starts at offset 0 with the whole file's length.
        DefaultExtractorInput input = new DefaultExtractorInput(dataReader, 0, length);
        PositionHolder seekPosition = new PositionHolder();

        while (true) {
            int result = extractor.read(input, seekPosition);
            if (result == Extractor.RESULT_END_OF_INPUT) {
                break;
            } else if (result == Extractor.RESULT_SEEK) {
                // Reopens the source at the requested position; the length stays the whole-file
                // size.
                long newPosition = seekPosition.position;
                fds.close();
                fds.open(new DataSpec(fileUri, newPosition, C.LENGTH_UNSET));
                input = new DefaultExtractorInput(dataReader, newPosition, length);
            }
        }

        extractor.release();
        fds.close();
        return sampleCount[0];
    }

    // ── Moov Fast-Start ─────────────────────────────────────────────────────────
    // Moves the moov atom before the mdat atom so the reader can seek without
    // scanning the whole file for sample tables.

    /**
     * Rewrite MP4 with STANDARD_FTYP + moov at the front (fast-start layout).
     *
     * @return true if rewrite succeeded (or moov already in correct position)
     */
    private static boolean fastStartMp4(File mp4File) {
        // Rewrites the file as STANDARD_FTYP, then moov with shifted chunk offsets, then the
        // original bytes from ftyp's end to moov's start, then anything after moov. It returns
        // true without writing when moov already precedes mdat, and false when moov is missing or
        // over 64 MiB, the size check fails, or anything throws. The temp file replaces the
        // original only after its size matches.
        if (mp4File == null || !mp4File.exists() || mp4File.length() == 0) return false;

        long fileLength = mp4File.length();
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(mp4File, "r");

            // Step 1: Scan all top-level atoms to find ftyp end, moov and mdat
            long ftypEnd = 0;
            long moovStart = -1, moovSize = -1;
            long mdatStart = -1;
            // Start of the current top-level box.
            long pos = 0;

            // Walks top-level boxes by size. A box header needs 8 bytes, so scanning stops within
            // the last 8 bytes.
            while (pos < fileLength - 8) {
                raf.seek(pos);
                // Masking keeps 32-bit sizes above 2^31 positive.
                long boxSize = raf.readInt() & 0xFFFFFFFFL; // unsigned
                byte[] typeBytes = new byte[4];
                raf.readFully(typeBytes);
                // Box types are four ASCII characters.
                String boxType = new String(typeBytes, "US-ASCII");

                long actualBoxSize = boxSize;
                // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the
                // end of the file.
                if (boxSize == 1) {
                    // 64-bit extended size
                    actualBoxSize = raf.readLong();
                } else if (boxSize == 0) {
                    // Box extends to end of file
                    actualBoxSize = fileLength - pos;
                }

                // A size below the 8-byte header is not a valid box, so scanning stops there.
                if (actualBoxSize < 8) break;

                if ("ftyp".equals(boxType)) {
                    // A later box of the same type overwrites these positions, so the last one
                    // found is used.
                    ftypEnd = pos + actualBoxSize;
                } else if ("moov".equals(boxType)) {
                    moovStart = pos;
                    moovSize = actualBoxSize;
                } else if ("mdat".equals(boxType)) {
                    mdatStart = pos;
                }

                // The next box starts right after this one, using the real size.
                pos += actualBoxSize;
            }

            // Without moov there are no offsets to patch.
            if (moovStart < 0 || moovSize < 0) {
                Log.w(TAG, "faststart: moov atom not found");
                raf.close();
                return false;
            }

            // When no mdat was found (mdatStart is -1), the rewrite still goes ahead.
            if (mdatStart >= 0 && moovStart < mdatStart) {
                // moov already before mdat — no fix needed
                Log.d(TAG, "faststart: moov already before mdat, skipping");
                raf.close();
                return true;
            }

            // Safety: don't process files with absurdly large moov (> 64MB)
            if (moovSize > 64L * 1024 * 1024) {
                Log.w(TAG, "faststart: moov too large (" + formatSize(moovSize) + "), skipping");
                raf.close();
                return false;
            }

            Log.d(TAG, "faststart: relocating moov (" + formatSize(moovSize) + ") from offset " +
                    moovStart + " to offset " + ftypEnd + " (file: " + formatSize(fileLength) + ")");

            // Step 2: Read entire moov atom into memory
            int moovLen = (int) moovSize;
            // Bounded by the 64 MiB check above, so the int cast holds.
            byte[] moovBytes = new byte[moovLen];
            raf.seek(moovStart);
            // Reads the full moov box, header included.
            raf.readFully(moovBytes);

            // Clone moov for modification
            byte[] moovClone = moovBytes.clone();
            long boxPos = 0;
            // An extended size header is 16 bytes and a normal one 8; the children start after it.
            long firstBoxSize = readBE32(moovClone, 0);
            if (firstBoxSize == 1 && moovClone.length >= 16) {
                boxPos = 16;
            } else {
                boxPos = 8;
            }

            // Zero the offsets of ctts entries whose sample count is 0
            fixCttsZeroCounts(moovClone, (int) boxPos, moovClone.length);

            long newMoovSize = moovClone.length;
            // fixCttsZeroCounts edits in place, so the clone keeps its length and this difference
            // is 0.
            long deltaFromMoov = newMoovSize - moovLen;

            // Step 3: The original ftyp is replaced by STANDARD_FTYP
            long ftypDelta = STANDARD_FTYP.length - ftypEnd;
            // Example: an original ftyp of 28 bytes gives 32 − 28 = 4. With no ftyp, ftypEnd is 0
            // and all 32 bytes are added.
            if (ftypDelta != 0) {
                Log.d(TAG, "faststart: ftyp brand replaced (" + ftypEnd + " → " + STANDARD_FTYP.length + " bytes, delta=" + ftypDelta + ")");
            }

            // Patch all chunk offset atoms (stco/co64) in moov clone.
            // Shift = new moov size + ftyp delta (chunk offsets are absolute).
            long totalDelta = newMoovSize + ftypDelta;
            // Chunk offsets are absolute, and the bytes between ftyp and moov, mdat among them,
            // move by the moov size plus the ftyp change. Example: ftyp 32 bytes, mdat at 32, moov
            // of 5,000 bytes at the end: an offset of 40 becomes 40 + 5,000 + 0 = 5,040.
            patchMoovChunkOffsets(moovClone, totalDelta);
            moovBytes = moovClone; // use patched clone from here on

            // Start of whatever followed moov; it is copied after the middle region.
            long tailStart = moovStart + moovSize;

            // Step 4: Write to temp file
            File tempFile = new File(mp4File.getParent(), mp4File.getName() + ".faststart.tmp");
            // Written beside the original so that a rename can replace it.
            FileOutputStream fos = new FileOutputStream(tempFile);
            byte[] copyBuf = new byte[BUFFER_SIZE];

            // Write ftyp
            fos.write(STANDARD_FTYP);

            // Write moov atom
            fos.write(moovBytes);

            // Copy middle region: bytes between ftyp end and moov start
            raf.seek(ftypEnd);
            // Covers the region from the old ftyp's end up to moov, mdat included.
            long middleLen = moovStart - ftypEnd;
            while (middleLen > 0) {
                int toRead = (int) Math.min(middleLen, BUFFER_SIZE);
                raf.readFully(copyBuf, 0, toRead);
                fos.write(copyBuf, 0, toRead);
                middleLen -= toRead;
            }

            // Copy tail region: anything after moov in the original
            if (tailStart < fileLength) {
                // Bytes after moov keep their order and follow the middle region.
                raf.seek(tailStart);
                long tailLen = fileLength - tailStart;
                while (tailLen > 0) {
                    int toRead = (int) Math.min(tailLen, BUFFER_SIZE);
                    raf.readFully(copyBuf, 0, toRead);
                    fos.write(copyBuf, 0, toRead);
                    tailLen -= toRead;
                }
            }

            fos.flush();
            // The temp file is closed before its length is checked.
            fos.close();
            raf.close();
            raf = null;

            // Step 5: Replace original with fast-started version
            long expectedSize = fileLength + deltaFromMoov + ftypDelta;
            // The expected size is the original length plus the ftyp change, since moov only
            // moved. A mismatch deletes the temp file and keeps the original.
            if (tempFile.length() != expectedSize) {
                Log.e(TAG, "faststart: size mismatch after rewrite (" +
                        tempFile.length() + " vs expected " + expectedSize + ")");
                tempFile.delete();
                return false;
            }

            // A failed delete is only logged; the rename or the copy may still overwrite the file.
            if (!mp4File.delete()) {
                Log.w(TAG, "faststart: failed to delete original, trying overwrite");
            }
            // If renaming fails, the temp file is copied over the original and the size is checked
            // again.
            if (!tempFile.renameTo(mp4File)) {
                Log.w(TAG, "faststart: rename failed, using copy fallback");
                InputStream is = new FileInputStream(tempFile);
                FileOutputStream os = new FileOutputStream(mp4File);
                long copied;
                while ((copied = is.read(copyBuf)) > 0) os.write(copyBuf, 0, (int) copied);
                os.flush(); os.close(); is.close();
                tempFile.delete();
                // The copy is checked against the same expected size.
                if (mp4File.exists() && mp4File.length() == expectedSize) {
                    Log.d(TAG, "faststart: moov relocated (copy fallback) → " + mp4File.getName());
                    return true;
                }
                Log.e(TAG, "faststart: copy fallback resulted in wrong size");
                return false;
            }

            Log.d(TAG, "faststart: moov relocated successfully → " + mp4File.getName());
            return true;

        } catch (Exception e) {
            Log.e(TAG, "faststart failed: " + e.getMessage(), e);
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Fix ctts zero-count entries and add an edit list (edts/elst) to every trak
     * that lacks one. Returns the rewritten moov, or the input on failure.
     */
    private static byte[] fixMoovForPlayback(byte[] moov) {
        // Rebuilds moov: reads timescale and duration from mvhd, zeroes ctts offsets whose count
        // is zero, and inserts an edit list after tkhd in each trak that has none. Any exception
        // returns the input unchanged.
        try {
            int headerSize = (readBE32(moov, 0) == 1 && moov.length >= 16) ? 16 : 8;

            // Read movie timescale and duration from mvhd
            int movieTimescale = 1000;
            long movieDuration = 0;
            int pos = headerSize;
            // Only moov's top-level children are scanned for mvhd.
            while (pos < moov.length - 8) {
                long boxSize = readBE32(moov, pos);
                String type = boxTypeStr(moov, pos);
                if (boxSize < 8 || pos + boxSize > moov.length) break;
                if ("mvhd".equals(type)) {
                    // A version 0 mvhd has 32-bit creation and modification times, which puts
                    // timescale at +20 and duration at +24. Version 1 uses 64-bit times, which
                    // puts them at +28 and +32.
                    if ((moov[pos + 8] & 0xFF) == 0) {
                        movieTimescale = (int) readBE32(moov, pos + 20);
                        movieDuration = readBE32(moov, pos + 24);
                    } else {
                        movieTimescale = (int) readBE32(moov, pos + 28);
                        movieDuration = readBE64(moov, pos + 32);
                    }
                    break;
                }
                pos += (int) boxSize;
            }
            // A zero or negative timescale falls back to 1000.
            if (movieTimescale <= 0) movieTimescale = 1000;
            Log.d(TAG, "fixMoov: mvhd timescale=" + movieTimescale + " duration=" + movieDuration);

            fixCttsZeroCounts(moov, headerSize, moov.length);

            // 256 bytes of slack for the added edit lists.
            ByteArrayOutputStream out = new ByteArrayOutputStream(moov.length + 256);
            out.write(moov, 0, headerSize);
            int addedBytes = 0;
            pos = headerSize;
            while (pos < moov.length - 8) {
                long boxSize = readBE32(moov, pos);
                String type = boxTypeStr(moov, pos);
                if (boxSize < 8) break;
                long boxEnd = pos + boxSize;
                if (boxEnd > moov.length) break;

                if ("trak".equals(type)) {
                    int childStart = pos + 8;
                    // A trak that already has edts is copied unchanged.
                    if (findChildBox(moov, childStart, (int) boxEnd, "edts") >= 0) {
                        out.write(moov, pos, (int) boxSize);
                    } else {
                        int trakSize = (int) boxSize;
                        byte[] edts = buildEdtsForTrak(moov, pos, trakSize, movieTimescale, movieDuration);
                        if (edts != null && edts.length > 0) {
                            int trakEnd = pos + trakSize;
                            // Insert edts right after tkhd
                            int insertAt = findChildBoxEnd(moov, childStart, trakEnd, "tkhd");
                            // Without tkhd, edts goes first among the children.
                            if (insertAt < 0) insertAt = childStart;
                            // The trak size grows by the edts length; the type and the children
                            // before and after tkhd are copied around the new box.
                            writeBE32Bytes(out, trakSize + edts.length);
                            out.write(moov, pos + 4, 4);
                            out.write(moov, childStart, insertAt - childStart);
                            out.write(edts);
                            out.write(moov, insertAt, trakEnd - insertAt);
                            addedBytes += edts.length;
                        } else {
                            out.write(moov, pos, trakSize);
                        }
                    }
                } else {
                    out.write(moov, pos, (int) boxSize);
                }
                pos += (int) boxSize;
            }

            byte[] result = out.toByteArray();
            if (headerSize == 8) {
                // The outer moov size field is rewritten to the new length; for an extended header
                // the 64-bit size at +8 is updated.
                writeBE32(result, 0, result.length);
            } else {
                writeBE64(result, 8, result.length);
            }
            if (addedBytes > 0) {
                Log.d(TAG, "fixMoov: added " + addedBytes + " bytes of edit lists, new moov size: " + result.length +
                        " (was " + moov.length + ")");
                return result;
            }
            Log.d(TAG, "fixMoov: no edit lists needed");
            return result;
        } catch (Exception e) {
            Log.w(TAG, "fixMoov: failed (" + e.getMessage() + "), using original moov", e);
            return moov;
        }
    }

    /**
     * Build an edts box for a trak. Video tracks with a composition offset get an
     * empty edit followed by the media edit; other tracks get a single media edit.
     * Returns null when the trak has no usable mdia/mdhd.
     */
    private static byte[] buildEdtsForTrak(byte[] data, int trakStart, int trakSize, int movieTimescale, long movieDuration) {
        // Reads the handler type and media timescale from mdia. A missing mdia or mdhd, or a zero
        // timescale, returns null and the trak is left as is.
        int mdia = findChildBox(data, trakStart + 8, trakStart + trakSize, "mdia");
        if (mdia < 0) return null;
        // mdia's 32-bit size bounds the search for hdlr, mdhd and minf.
        long mdiaSize = readBE32(data, mdia);
        if (mdiaSize < 8) return null;
        int mdiaEnd = (int) mdiaSize + mdia;
        int mdiaChildren = mdia + 8;

        int hdlr = findChildBox(data, mdiaChildren, mdiaEnd, "hdlr");
        String handler;
        if (hdlr >= 0 && readBE32(data, hdlr) >= 20) {
            // hdlr carries the handler type after version/flags and pre_defined, 16 bytes in.
            handler = new String(data, hdlr + 16, 4);
        } else {
            handler = null;
        }

        int mdhd = findChildBox(data, mdiaChildren, mdiaEnd, "mdhd");
        int mediaTimescale;
        long mediaDuration;
        if (mdhd >= 0) {
            // Same version 0 and version 1 offsets as mvhd.
            if ((data[mdhd + 8] & 0xFF) == 0) {
                mediaTimescale = (int) readBE32(data, mdhd + 20);
                mediaDuration = readBE32(data, mdhd + 24);
            } else {
                mediaTimescale = (int) readBE32(data, mdhd + 28);
                mediaDuration = readBE64(data, mdhd + 32);
            }
        } else {
            mediaTimescale = 0;
            mediaDuration = 0;
        }
        if (mediaTimescale <= 0) return null;

        // First non-empty ctts entry's offset (video only)
        long firstCttsOffset = 0;
        // Only video traks get the composition-offset handling.
        if ("vide".equals(handler)) {
            int minf = findChildBox(data, mdiaChildren, mdiaEnd, "minf");
            if (minf >= 0) {
                int stbl = findChildBox(data, minf + 8, (int) readBE32(data, minf) + minf, "stbl");
                if (stbl >= 0) {
                    int stblEnd = (int) readBE32(data, stbl) + stbl;
                    int ctts = findChildBox(data, stbl + 8, stblEnd, "ctts");
                    if (ctts >= 0) {
                        // Entries start after the 16 bytes of header and entry count; each one is
                        // a sample count and an offset.
                        int entryCount = (int) readBE32(data, ctts + 12);
                        for (int i = 0; i < entryCount; i++) {
                            int entry = ctts + 16 + i * 8;
                            // Stops at stbl's end, so a count larger than the table is capped.
                            if (entry + 8 > stblEnd) break;
                            if (readBE32(data, entry) > 0) {
                                firstCttsOffset = readBE32(data, entry + 4);
                                break;
                            }
                        }
                    }
                }
            }
        }

        Log.d(TAG, "fixMoov: trak handler=" + handler + " mdhdTimescale=" + mediaTimescale + " mdhdDuration=" + mediaDuration
                + " firstCttsOffset=" + firstCttsOffset);

        if ("vide".equals(handler) && firstCttsOffset > 0) {
            // Empty edit duration in movie timescale, rounded
            long emptyDuration = (movieTimescale * firstCttsOffset + mediaTimescale / 2) / mediaTimescale;
            // The empty edit's length is taken out of the media edit so that both add up to the
            // movie duration.
            if (movieDuration > emptyDuration) movieDuration -= emptyDuration;
            // 8 bytes of edts header, 8 of elst header, 4 of version/flags, 4 of count and two
            // 12-byte entries make 48.
            byte[] edts = new byte[48];
            writeBE32(edts, 0, 48);
            edts[4] = 'e'; edts[5] = 'd'; edts[6] = 't'; edts[7] = 's';
            writeBE32(edts, 8, 40);
            edts[12] = 'e'; edts[13] = 'l'; edts[14] = 's'; edts[15] = 't';
            edts[16] = 0; // version 0
            writeBE32(edts, 20, 2);                      // entry count
            writeBE32(edts, 24, (int) emptyDuration);    // empty edit
            // Media time -1 marks the first entry as an empty edit; 65536 is rate 1.0 in 16.16
            // fixed point.
            writeBE32(edts, 28, -1);
            writeBE32(edts, 32, 65536);
            writeBE32(edts, 36, (int) movieDuration);    // media edit
            // The media edit starts at the first composition offset, in media timescale.
            writeBE32(edts, 40, (int) firstCttsOffset);
            writeBE32(edts, 44, 65536);
            Log.d(TAG, "fixMoov: video edts: emptyDur=" + emptyDuration + " mediaDur=" + movieDuration + " mediaTime=" + firstCttsOffset);
            return edts;
        }

        // 8 + 8 + 4 + 4 plus one 12-byte entry make 36; the single edit has media time 0 and rate
        // 1.0.
        byte[] edts = new byte[36];
        writeBE32(edts, 0, 36);
        edts[4] = 'e'; edts[5] = 'd'; edts[6] = 't'; edts[7] = 's';
        writeBE32(edts, 8, 28);
        edts[12] = 'e'; edts[13] = 'l'; edts[14] = 's'; edts[15] = 't';
        edts[16] = 0; // version 0
        writeBE32(edts, 20, 1);                  // entry count
        writeBE32(edts, 24, (int) movieDuration);
        writeBE32(edts, 28, 0);
        writeBE32(edts, 32, 65536);
        Log.d(TAG, "fixMoov: " + handler + " edts: mediaDur=" + movieDuration);
        return edts;
    }

    /** Find the first child box of the given type in [offset, end); returns its start or -1. */
    private static int findChildBox(byte[] data, int offset, int end, String type) {
        // Walks siblings using each box's 32-bit size field; a size under 8 or a box running past
        // end stops the walk.
        int pos = offset;
        while (pos < end - 8) {
            long boxSize = readBE32(data, pos);
            String boxType = boxTypeStr(data, pos);
            if (boxSize < 8 || pos + boxSize > end) break;
            if (type.equals(boxType)) return pos;
            pos += (int) boxSize;
        }
        return -1;
    }

    /** End offset of the first child box of the given type, or -1. */
    private static int findChildBoxEnd(byte[] data, int offset, int end, String type) {
        // Returns start plus size, the offset right after that child.
        int start = findChildBox(data, offset, end, type);
        if (start < 0) return -1;
        long boxSize = readBE32(data, start);
        if (boxSize >= 8 && start + boxSize <= end) return start + (int) boxSize;
        return -1;
    }

    /**
     * The 4 bytes that follow the size field.
     */
    private static String boxTypeStr(byte[] data, int offset) {
        return new String(data, offset + 4, 4);
    }

    /**
     * Appends a big-endian int to the stream.
     */
    private static void writeBE32Bytes(ByteArrayOutputStream out, int value) {
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Walk a box tree and zero the sample_offset of every ctts entry whose
     * sample_count is 0.
     */
    private static void fixCttsZeroCounts(byte[] data, int offset, int end) {
        // Recurses into the container types listed in isContainerBox, handling 64-bit and to-end
        // sizes as the fast-start scan does.
        int pos = offset;
        while (pos < end - 8) {
            long boxSize = readBE32(data, pos);
            String type = boxTypeStr(data, pos);
            int headerSize = 8;
            // A 64-bit size needs 16 bytes of header within range.
            if (boxSize == 1 && pos + 16 <= end) {
                boxSize = readBE64(data, pos + 8);
                headerSize = 16;
            } else if (boxSize == 0) {
                // Size 0 runs to the end of the enclosing range.
                boxSize = end - pos;
            }
            if (boxSize < 8 || pos + boxSize > end) break;

            if ("ctts".equals(type)) {
                int entryCountOffset = pos + 12;  // after size(4) + type(4) + version/flags(4)
                int entryCount = (int) readBE32(data, entryCountOffset);
                int entryStart = pos + 16;

                for (int i = 0; i < entryCount; i++) {
                    int entryOffset = entryStart + i * 8;  // sample_count(4) + sample_offset(4)
                    // Stops at the box's end even if entry_count claims more entries.
                    if (entryOffset + 8 > pos + boxSize) break;
                    int sampleCount = (int) readBE32(data, entryOffset);
                    if (sampleCount == 0) {
                        writeBE32(data, entryOffset + 4, 0);
                        Log.d(TAG, "fixCtts: zeroed offset for count=0 entry at index " + i);
                    }
                }
            } else if (isContainerBox(type)) {
                // Children start after the 8-byte or 16-byte header.
                fixCttsZeroCounts(data, pos + headerSize, pos + (int) boxSize);
            }
            pos += (int) boxSize;
        }
    }

    /**
     * Patch all chunk offset tables (stco and co64) inside the moov clone
     * by delta. Chunk offsets are absolute file positions, so the delta must
     * cover both the moov moving to the front and the ftyp size change.
     */
    private static void patchMoovChunkOffsets(byte[] moovBytes, long delta) {
        // Skips moov's own header (8 or 16 bytes) and patches every stco and co64 box below it.
        int boxStart = 0;
        long boxSize = readBE32(moovBytes, boxStart);
        if (boxSize == 1 && moovBytes.length >= 16) {
            boxStart = 16;
        } else {
            boxStart = 8;
        }
        patchBoxTree(moovBytes, boxStart, moovBytes.length, delta);
    }

    /** Walk a box tree recursively and patch stco/co64 boxes in-place. */
    private static void patchBoxTree(byte[] data, int offset, int end, long delta) {
        // Same walk as fixCttsZeroCounts, dispatching on stco, co64 and container types.
        int pos = offset;
        while (pos < end - 8) {
            long boxSize = readBE32(data, pos);
            String type = new String(data, pos + 4, 4);
            int headerSize = 8;

            if (boxSize == 1 && pos + 16 <= end) {
                boxSize = readBE64(data, pos + 8);
                headerSize = 16;
            } else if (boxSize == 0) {
                boxSize = end - pos;
            }
            if (boxSize < 8 || pos + boxSize > end) break;

            if ("stco".equals(type)) {
                patchStco(data, pos, (int) boxSize, delta);
            } else if ("co64".equals(type)) {
                patchCo64(data, pos, (int) boxSize, delta);
            } else if (isContainerBox(type)) {
                // Recurses with the child range only.
                patchBoxTree(data, pos + headerSize, pos + (int) boxSize, delta);
            }

            pos += (int) boxSize;
        }
    }

    /** Patch a stco box: add delta to each 32-bit chunk offset. */
    private static void patchStco(byte[] data, int boxStart, int boxLen, long delta) {
        // stco layout: 8 (header) + 4 (version+flags) + 4 (entry_count) + N*4 (offsets)
        int entryCountOff = boxStart + 12;
        // The entry table begins after 16 bytes of header, version/flags and count.
        int entriesStart = boxStart + 16;
        int boxEnd = boxStart + boxLen;
        if (entriesStart > boxEnd) return;
        int entryCount = (int) readBE32(data, entryCountOff);
        // A count that would overrun the box leaves the box untouched.
        if (entriesStart + entryCount * 4L > boxEnd) return;

        for (int i = 0; i < entryCount; i++) {
            int off = entriesStart + i * 4;
            long oldVal = readBE32(data, off);
            long newVal = oldVal + delta;
            if (newVal > 0xFFFFFFFFL) {
                // Cannot change the atom type in place: log and truncate to 32 bits
                Log.w(TAG, "faststart: stco overflow at entry " + i + " (would need co64)");
            }
            // Example: an offset of 48 with delta 5,032 is written back as 5,080.
            writeBE32(data, off, (int) newVal);
        }
        Log.d(TAG, "faststart: patched " + entryCount + " stco entries");
    }

    /** Patch a co64 box: add delta to each 64-bit chunk offset. */
    private static void patchCo64(byte[] data, int boxStart, int boxLen, long delta) {
        // co64 layout: 8 (header) + 4 (version+flags) + 4 (entry_count) + N*8 (offsets)
        int entryCountOff = boxStart + 12;
        // Same layout as stco, but with 8-byte entries.
        int entriesStart = boxStart + 16;
        int boxEnd = boxStart + boxLen;
        if (entriesStart > boxEnd) return;
        int entryCount = (int) readBE32(data, entryCountOff);
        if (entriesStart + entryCount * 8L > boxEnd) return;

        for (int i = 0; i < entryCount; i++) {
            int off = entriesStart + i * 8;
            long oldVal = readBE64(data, off);
            writeBE64(data, off, oldVal + delta);
        }
        Log.d(TAG, "faststart: patched " + entryCount + " co64 entries");
    }

    /** Check if a 4-char box type is a known container that holds child boxes. */
    private static boolean isContainerBox(String type) {
        // Only these types are descended into by the ctts and chunk-offset walks; any other box is
        // skipped whole.
        switch (type) {
            case "moov": case "trak": case "mdia": case "minf":
            case "stbl": case "dinf": case "edts": case "udta":
            case "mvex": case "schi": case "sinf": case "meta":
                return true;
            default:
                return false;
        }
    }

    // ── Big-endian helpers (for MP4 box parsing) ──────────────────────────────────

    private static long readBE32(byte[] buf, int offset) {
        // Returns the value as an unsigned long, so 0xFFFFFFFF reads as 4,294,967,295.
        return ((long) (buf[offset] & 0xFF) << 24) |
               ((long) (buf[offset + 1] & 0xFF) << 16) |
               ((long) (buf[offset + 2] & 0xFF) << 8) |
               ((long) (buf[offset + 3] & 0xFF));
    }

    /**
     * Writes the low 32 bits big-endian; a negative value such as -1 becomes 0xFFFFFFFF.
     */
    private static void writeBE32(byte[] buf, int offset, int value) {
        buf[offset] = (byte) ((value >> 24) & 0xFF);
        buf[offset + 1] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Big-endian 64-bit read; values with the top bit set come back negative.
     */
    private static long readBE64(byte[] buf, int offset) {
        return ((long) (buf[offset] & 0xFF) << 56) |
               ((long) (buf[offset + 1] & 0xFF) << 48) |
               ((long) (buf[offset + 2] & 0xFF) << 40) |
               ((long) (buf[offset + 3] & 0xFF) << 32) |
               ((long) (buf[offset + 4] & 0xFF) << 24) |
               ((long) (buf[offset + 5] & 0xFF) << 16) |
               ((long) (buf[offset + 6] & 0xFF) << 8) |
               ((long) (buf[offset + 7] & 0xFF));
    }

    /**
     * Big-endian 64-bit write, the inverse of readBE64.
     */
    private static void writeBE64(byte[] buf, int offset, long value) {
        buf[offset] = (byte) ((value >> 56) & 0xFF);
        buf[offset + 1] = (byte) ((value >> 48) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 40) & 0xFF);
        buf[offset + 3] = (byte) ((value >> 32) & 0xFF);
        buf[offset + 4] = (byte) ((value >> 24) & 0xFF);
        buf[offset + 5] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 6] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 7] = (byte) (value & 0xFF);
    }

    // ── HTTP helpers ─────────────────────────────────────────────────────────────

    private static void addHeaders(Request.Builder builder, String referer) {
        // Referer and Origin are added only when a referer is given; Origin keeps the referer's
        // scheme and host and drops path and query.
        if (referer != null && !referer.isEmpty()) {
            builder.header("Referer", referer);
            // Origin = scheme://host of the referer
            builder.header("Origin", referer.replaceAll("(https?://[^/]+).*", "$1"));
        }
        // The same fixed desktop browser User-Agent goes on every request this class makes.
        builder.header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
    }

    /**
     * Returns the body text of a 2xx response, or null for any other status, a missing body or an
     * exception.
     */
    private static String fetchPlaylist(OkHttpClient client, String url, String referer) {
        try {
            Request.Builder req = new Request.Builder().url(url);
            addHeaders(req, referer);
            req.header("Accept", "*/*");
            Response resp = client.newCall(req.build()).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                String body = resp.body().string();
                resp.close();
                return body;
            }
            resp.close();
        } catch (Exception e) {
            Log.e(TAG, "Fetch playlist failed: " + e.getMessage());
        }
        return null;
    }

    private static String resolveUrl(String baseUrl, String relative) {
        // Absolute http and https URIs are returned unchanged.
        if (relative.startsWith("http://") || relative.startsWith("https://")) return relative;
        try {
            // Standard relative resolution: a base path ending "/hls/master.m3u8" with
            // "v1/index.m3u8" gives "/hls/v1/index.m3u8", and a leading "/" replaces the whole
            // path.
            return new URI(baseUrl).resolve(relative).toString();
        } catch (Exception e) {
            // Manual fallback for URLs java.net.URI rejects
            if (relative.startsWith("/")) {
                // Fallback when the base does not parse as a URI: a root-relative path is joined
                // to the scheme and host, and anything else to the base's directory.
                int schemeEnd = baseUrl.indexOf("://");
                if (schemeEnd > 0) {
                    int pathStart = baseUrl.indexOf('/', schemeEnd + 3);
                    if (pathStart > 0) return baseUrl.substring(0, pathStart) + relative;
                }
            }
            int lastSlash = baseUrl.lastIndexOf('/');
            // With no slash in the base, the relative string is returned unchanged.
            if (lastSlash > 0) return baseUrl.substring(0, lastSlash + 1) + relative;
            return relative;
        }
    }

    // ── Remux Helper Methods ───────────────────────────────────────────────────

    /**
     * Scan the first 8192 bytes for MPEG-TS sync bytes (0x47 at offset, offset+188, offset+376).
     * Returns the byte offset where TS data starts, or 0 if no valid sync is found.
     */
    private static long findTsSyncOffset(File tsFile) {
        // 564 bytes is three 188-byte packets, the least that can hold all three sync positions.
        if (tsFile == null || !tsFile.exists() || tsFile.length() < 564) return 0;
        try {
            FileInputStream fis = new FileInputStream(tsFile);
            byte[] probe = new byte[8192];
            // A single read of up to 8 KiB.
            int readLen = fis.read(probe);
            fis.close();
            // A short read falls back to offset 0.
            if (readLen < 564) return 0;

            // Finds the first offset whose byte, and the bytes 188 and 376 later, are all 0x47.
            for (int offset = 0; offset < readLen - 376; offset++) {
                if ((probe[offset] & 0xFF) == 0x47 &&
                        (probe[offset + 188] & 0xFF) == 0x47 &&
                        (probe[offset + 376] & 0xFF) == 0x47) {
                    if (offset > 0) {
                        Log.d(TAG, "TS sync found at offset " + offset +
                                " (skipping " + offset + " bytes of non-TS prefix, first=0x" +
                                String.format("%02x", probe[0] & 0xFF) + ")");
                    }
                    return offset;
                }
            }
            Log.w(TAG, "No TS sync found in first " + readLen + " bytes of " + tsFile.getName());
            // 0 is returned both when data starts at offset 0 and when no pattern is found, so
            // callers then treat the whole file as TS.
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "TS sync scan error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * One variant from a master playlist; estimatedSize is filled in only by probeAllVariants.
     */
    public static class HlsVariant {
        public String url, quality, resolution;
        public int bandwidth;
        public long estimatedSize;
        public String audioGroupId;  // AUDIO group-id from the stream-inf line (null = none)
        public String audioUrl;      // URI of the separate audio rendition (null = muxed in video)

        @Override
        public String toString() {
            // Prints whole kbps, so 2,500,000 bps shows as 2500 kbps.
            return quality + " (" + resolution + ") @ " + (bandwidth / 1000) + " kbps";
        }
    }

    /**
     * Holds AES-128 encryption info for an HLS segment.
     * Per-segment keys can change via EXT-X-KEY tags in the playlist.
     */
    public static class HlsKeyInfo {
        public String method;       // "AES-128" for encrypted segments
        public String keyUri;       // URL of the key file
        /**
         * A null IV means decryptSegment derives it from the segment's media sequence number:
         * mediaSequence plus the segment's list index.
         */
        public byte[] iv;           // 16-byte IV (null = use media sequence number)
        public int mediaSequence;   // EXT-X-MEDIA-SEQUENCE of the playlist: its first segment's number
        public byte[] keyData;      // Downloaded 16-byte AES key (null until fetched)

        /**
         * Only AES-128 counts as encrypted; SAMPLE-AES playlists get no record at all.
         */
        public boolean isEncrypted() {
            return "AES-128".equals(method);
        }
    }

    /**
     * A parsed media playlist. segmentUrls and segmentKeys are index-aligned, and
     * downloadHlsToFile replaces both together when it refreshes a playlist.
     */
    public static class HlsInfo {
        /**
         * Set once by parseMediaPlaylist and not updated when the lists are swapped.
         */
        public int segmentCount;
        public float totalDuration;
        public long estimatedSize;
        public String mediaPlaylistUrl, quality;
        public List<String> segmentUrls;
        public List<HlsKeyInfo> segmentKeys;  // Per-segment encryption info (null entry = unencrypted)
        public boolean isFmp4;              // fMP4/CMAF stream detected
        public String initSegmentUrl;       // fMP4 init segment — null for MPEG-TS
        public boolean isLive;              // true if playlist has no #EXT-X-ENDLIST (sliding window)
        public boolean hasEndList;          // true if playlist explicitly has #EXT-X-ENDLIST

        /**
         * Formatted with formatSize.
         */
        public String getFormattedSize() { return formatSize(estimatedSize); }
        public String getFormattedDuration() {
            // For example, 125.7 s gives "2m 5s"; under a minute only seconds are shown.
            int min = (int)(totalDuration / 60);
            int sec = (int)(totalDuration % 60);
            return min > 0 ? min + "m " + sec + "s" : sec + "s";
        }
    }

    /**
     * Binary units: 1,572,864 bytes gives "1.5 MB". String.format uses the default locale, so the
     * decimal separator can differ.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // For example, 1536 bytes gives "1.5 KB".
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 × 1024 × 1024 is 1,073,741,824, which fits in an int, so the comparison does not
        // overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
