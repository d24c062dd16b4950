/*
 * Runs the download manager end to end: downloads are enqueued or restored from saved preferences,
 * fetched from Stubs.providers, and their finished files are checked by reading them back. probe
 * reads an output file with media3's Mp4Extractor to get its track types and duration, and boxes
 * walks its top-level MP4 boxes directly. enqueue, finished and resume wrap the manager, and
 * resume must clear the item from the inherited ended set before restarting it, so the next wait
 * sees a new end. Tests that raise Stubs.providers.slowMs, ignore Range or add failures restore
 * them in finally blocks, so later tests start with normal responses.
 */
package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.DataReader;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import android.net.Uri;

import com.priverio.app.models.DownloadItem;
import com.priverio.app.models.StreamSource;
import com.priverio.app.utils.CineDownloadManager;
import com.priverio.stubs.Stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class DownloadTest extends AppTest {

    /** What media3's Mp4Extractor reads from a file: each track's MIME type, and the duration. */
    static String probe(File file) throws IOException {
        // Formats are collected as the extractor announces each track, then sorted before
        // returning so the result does not depend on track order.
        List<String> mimes = new ArrayList<>();
        // A one-element array lets the anonymous ExtractorOutput write the duration; it stays
        // C.TIME_UNSET until the extractor delivers a SeekMap.
        long[] durationUs = {C.TIME_UNSET};
        Mp4Extractor extractor = new Mp4Extractor();
        extractor.init(new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) {
                return new TrackOutput() {
                    @Override public void format(Format format) { mimes.add(format.sampleMimeType); }
                    // Sample bytes are read into a throwaway buffer and dropped. Returning the
                    // count actually read, which may be less than length, lets the extractor call
                    // again for the rest.
                    @Override public int sampleData(DataReader input, int length, boolean allowEnd, int part) throws IOException {
                        byte[] skip = new byte[length];
                        return input.read(skip, 0, length);
                    }
                    @Override public void sampleData(ParsableByteArray data, int length, int part) { data.skipBytes(length); }
                    @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {}
                };
            }
            @Override public void endTracks() {}
            @Override public void seekMap(SeekMap seekMap) { durationUs[0] = seekMap.getDurationUs(); }
        });
        FileDataSource source = new FileDataSource();
        // open returns the file's byte length, which bounds the extractor input so it knows where
        // the file ends.
        long length = source.open(new DataSpec(Uri.fromFile(file)));
        DefaultExtractorInput input = new DefaultExtractorInput(source, 0, length);
        PositionHolder pos = new PositionHolder();
        int result = Extractor.RESULT_CONTINUE;
        // Because && binds tighter than ||, reading goes on while fewer than two formats have been
        // seen and input remains, or while the duration is still unknown. The break below ends the
        // loop at end of input in either case.
        while (result != Extractor.RESULT_END_OF_INPUT && mimes.size() < 2 || durationUs[0] == C.TIME_UNSET) {
            result = extractor.read(input, pos);
            // On a seek request the file is reopened at pos.position with an open length. The new
            // input starts its position count there, so the offsets the extractor sees stay
            // absolute.
            if (result == Extractor.RESULT_SEEK) {
                source.close();
                length = source.open(new DataSpec(Uri.fromFile(file), pos.position, C.LENGTH_UNSET));
                input = new DefaultExtractorInput(source, pos.position, length == C.LENGTH_UNSET ? C.LENGTH_UNSET : pos.position + length);
            }
            if (result == Extractor.RESULT_END_OF_INPUT) break;
        }
        source.close();
        java.util.Collections.sort(mimes);
        // The duration is rounded to tenths of a second. For example, 2,023,000 µs / 100000 =
        // 20.23, which rounds to 20, and 20 / 10 gives 2.0, so the result reads "[audio/mp4a-latm,
        // video/avc] 2.0s".
        return mimes + " " + Math.round(durationUs[0] / 100000.0) / 10.0 + "s";
    }

    /** The order of the top-level boxes: moov must come before mdat for streaming. */
    static String boxes(File file) throws IOException {
        StringBuilder out = new StringBuilder();
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            long at = 0;
            // Each box header is a 4-byte big-endian size followed by a 4-byte type, so the walk
            // needs at least 8 bytes left to read one.
            while (at + 8 <= f.length()) {
                f.seek(at);
                // Masking reads the size as an unsigned 32-bit value, so sizes at or above 2^31 do
                // not turn negative.
                long size = f.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                f.readFully(type);
                // A size of 1 means the real size follows the type as a 64-bit value.
                if (size == 1) size = f.readLong();
                out.append(new String(type)).append(' ');
                // A size below 8, such as 0, cannot move the walk forward, so the type is recorded
                // and the walk stops there.
                if (size < 8) break;
                // For example, a 32-byte ftyp at offset 0 moves the walk to 32, where the next box
                // type is read.
                at += size;
            }
        }
        return out.toString().trim();
    }

    /**
     * persisted() nulls CineDownloadManager's static instance field before tests call this again,
     * so the items read back come from the next instance that downloads() yields.
     */
    private static CineDownloadManager manager() {
        return downloads();
    }

    /**
     * Builds a 720p source whose URLs point under /media/ on Stubs.providers. A null audio path
     * leaves audioUrl null.
     */
    static StreamSource source(String name, String path, String type, String audio) {
        StreamSource s = new StreamSource(name, "720p", Stubs.providers.url() + "/media/" + path, type);
        s.audioUrl = audio != null ? Stubs.providers.url() + "/media/" + audio : null;
        return s;
    }

    /**
     * Every item uses tmdb id 1001 and type movie, with only the title varying by name. The item
     * at index 0 of getDownloads() is returned as the one just added.
     */
    static DownloadItem enqueue(String name, String path, String type, String audio) {
        manager().enqueueDownload(1001, "movie", "Harbor " + name, null, 0, 0, "/m1001.jpg", source(name, path, type, audio), 0);
        return manager().getDownloads().get(0);
    }

    /** Waits for the manager to report the item completed or failed. */
    static void finished(DownloadItem item) {
        // The wait ends when the item is in the ended set. It does not check whether the end was a
        // completion or a failure; callers assert that themselves.
        waitFor(() -> ended.contains(item));
    }

    /** Resumes a paused or failed download, to be waited for again. */
    private static void resume(DownloadItem item) {
        // The item must be removed first. Otherwise it would still be in ended from its earlier
        // run, and finished() would return at once.
        ended.remove(item);
        manager().resumeDownload(item.downloadId);
    }

    /** Stores downloads as a previous run of the app left them, for a new manager to load. */
    private static void persisted(DownloadItem... items) throws Exception {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (DownloadItem i : items) arr.put(i.toJson());
        // commit() writes synchronously, so the stored JSON is in place before a new manager reads
        // these preferences.
        context().getSharedPreferences("cine_downloads", 0).edit().putString("download_items", arr.toString()).commit();
        // Nulling the static instance field by reflection moves the next manager() call past the
        // manager already loaded, so the stored items are read as on a fresh start.
        java.lang.reflect.Field f = CineDownloadManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds an item as a previous run would have saved it. downloadedBytes and state are the
     * saved values and may disagree with the file on disk, as the resume test needs.
     */
    private static DownloadItem stored(String id, String path, String type, File file, long done, int state) {
        DownloadItem item = new DownloadItem();
        item.downloadId = id;
        item.tmdbId = 1001;
        item.mediaType = "movie";
        item.title = "Harbor " + id;
        item.streamUrl = Stubs.providers.url() + "/media/" + path;
        item.streamType = type;
        item.quality = "720p";
        item.fileName = file.getName();
        item.filePath = file.getAbsolutePath();
        item.downloadedBytes = done;
        item.state = state;
        item.notificationId = 7000;
        return item;
    }

    private static File dir() {
        // Downloads are checked under a PriveRio folder in the public Downloads directory. mkdirs
        // lets a test write files there before any download has created the folder.
        File d = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "PriveRio");
        d.mkdirs();
        return d;
    }

    @Test
    public void eachKindOfDownloadIsAPlayableMp4WithBothTracks() throws Exception {
        // Each row gives a name, a path under /media/, a stream type and an optional audio
        // playlist. By their paths, the rows cover a plain MP4, segment playlists, a master
        // playlist, an aes playlist, fmp4 segments with and without a free box, and video with
        // separate audio.
        String[][] kinds = {{"direct", "plain.mp4", "mp4", null}, {"ts", "high/index.m3u8", "hls", null},
                {"master", "master.m3u8", "hls", null}, {"aes", "aes/index.m3u8", "hls", null},
                {"fmp4", "fmp4/index.m3u8", "hls", null}, {"fmp4 with a free box", "fmp4/free.m3u8", "hls", null}, {"separate audio", "low/index.m3u8", "hls", "audio/index.m3u8"}};
        for (String[] k : kinds) {
            DownloadItem item = enqueue(k[0], k[1], k[2], k[3]);
            finished(item);
            File f = new File(item.filePath);
            assertEquals(k[0], "Completed", item.getStateText());
            // fileSize must equal the bytes on disk, so a completed item reports the real file
            // size.
            assertEquals(k[0], f.length(), item.fileSize);
            // The top-level box order must begin with ftyp then moov; the failure message shows
            // the whole order.
            assertTrue(k[0] + ": " + boxes(f), boxes(f).startsWith("ftyp moov"));
            // Every kind must end as the same two-second file with one AAC audio and one AVC video
            // track, however it was fetched.
            assertEquals(k[0], "[audio/mp4a-latm, video/avc] 2.0s", probe(f));
        }
        // Segment folders carry a .hls_ prefix, as the HLS resume test sets up, so none may remain
        // once every HLS download has completed.
        for (String name : dir().list()) assertTrue(name, !name.startsWith(".hls_")); // segments cleaned up
        org.robolectric.shadows.ShadowNotificationManager nm = org.robolectric.Shadows.shadowOf(
                (android.app.NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // The item at index 0 of getDownloads() supplies the notification id checked here.
        int id = manager().getDownloads().get(0).notificationId;
        // The title is waited for rather than read once, since finished() only shows that the item
        // ended.
        waitFor(() -> "Download Complete".equals(nm.getNotification(id).extras.getString(android.app.Notification.EXTRA_TITLE)));
        android.app.Notification done = nm.getNotification(id);
        // The content intent must carry the openDownloads extra, which LaunchTest shows opening
        // the downloads screen.
        android.content.Intent open = org.robolectric.Shadows.shadowOf(done.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("openDownloads", false));
    }

    @Test
    public void aDirectDownloadResumesByRangeOrStartsOverAndRunningOnesComeBackPaused() throws Exception {
        // plain.mp4 is read straight from the stubs directory so that finished files can be
        // compared byte for byte.
        byte[] whole = java.nio.file.Files.readAllBytes(new File("stubs/media/plain.mp4").toPath());
        File ranged = new File(dir(), "ranged.mp4"), full = new File(dir(), "full.mp4");
        // ranged holds the real first 10000 bytes while its record says 8000. The finished file
        // matches only if the manager resumes from a point consistent with the bytes it keeps.
        java.nio.file.Files.write(ranged.toPath(), java.util.Arrays.copyOf(whole, 10000));
        // full holds 10000 zero bytes. With Range ignored below, the server sends the whole file
        // again, so the check passes only if the manager starts over instead of keeping the zeros.
        java.nio.file.Files.write(full.toPath(), new byte[10000]);
        // The ranged one was last saved at 8000 bytes, before the app stopped with 10000 on disk.
        persisted(stored("ranged", "plain.mp4", "mp4", ranged, 8000, DownloadItem.STATE_DOWNLOADING),
                stored("full", "plain.mp4", "mp4", full, 10000, DownloadItem.STATE_PAUSED));
        // This list comes from the new manager, which must have loaded both stored items.
        List<DownloadItem> loaded = manager().getDownloads();
        assertEquals(DownloadItem.STATE_PAUSED, loaded.get(0).state); // it was running when the app stopped

        for (DownloadItem item : loaded) {
            // Range support is turned off only while the full item runs, and the finally block
            // restores it even if the wait throws.
            Stubs.providers.ignoreRange = item.downloadId.equals("full"); // a server without Range support
            try {
                resume(item);
                finished(item);
            } finally {
                Stubs.providers.ignoreRange = false;
            }
            assertEquals("Completed", item.getStateText());
            // Both files must equal plain.mp4 exactly, whichever way each one resumed.
            assertTrue(item.downloadId, java.util.Arrays.equals(whole, java.nio.file.Files.readAllBytes(new File(item.filePath).toPath())));
        }
    }

    @Test
    public void anHlsDownloadPausesAndResumesKeepingItsFetchedSegments() throws Exception {
        File out = new File(dir(), "kept.mp4");
        // Segments of an HLS download are kept in a hidden .hls_ folder named after the output
        // file. Here seg_000000.ts is filled with the real seg0.ts, as if the first segment had
        // already been fetched.
        File segments = new File(dir(), ".hls_kept");
        segments.mkdirs();
        java.nio.file.Files.copy(new File("stubs/media/high/seg0.ts").toPath(), new File(segments, "seg_000000.ts").toPath());
        persisted(stored("kept", "high/index.m3u8", "hls", out, 14288, DownloadItem.STATE_PAUSED));
        // Clearing the request log lets the checks below tell which segments this run fetched.
        Stubs.providers.mediaRequests.clear();
        DownloadItem item = manager().getDownloads().get(0);
        resume(item);
        finished(item);
        assertEquals("Completed", item.getStateText());
        assertTrue(Stubs.providers.mediaRequests.contains("/media/high/seg1.ts"));
        // seg0 must not be requested again, because the segment file kept in the folder is reused.
        assertTrue(!Stubs.providers.mediaRequests.contains("/media/high/seg0.ts"));
        assertEquals("[audio/mp4a-latm, video/avc] 2.0s", probe(new File(item.filePath)));

        // Slowed responses keep the playlist request in flight long enough to pause the download
        // mid-run.
        Stubs.providers.slowMs = 300;
        try {
            DownloadItem live = enqueue("live", "aes/index.m3u8", "hls", null);
            // Pausing only after the playlist has been requested ensures a worker is running when
            // pauseDownload is called.
            waitFor(() -> Stubs.providers.mediaRequests.contains("/media/aes/index.m3u8"));
            manager().pauseDownload(live.downloadId);
            // The state must read Paused right after the call, before the slowed worker returns.
            assertEquals("Paused", live.getStateText());
            Stubs.providers.slowMs = 0;
            resume(live);
            finished(live);
            assertEquals("Completed", live.getStateText());
            // The paused worker, still finishing its last request, must not undo the result.
            settle(1500);
            // The state is read again after the settle, so a late write from the old worker would
            // show up here.
            assertEquals("Completed", manager().getDownloads().get(0).getStateText());
        } finally {
            Stubs.providers.slowMs = 0;
        }
    }

    @Test
    public void twoRunAtOnceTheRestQueueAndDeleteAndClearRemoveFiles() throws Exception {
        // Slowed responses keep the first downloads unfinished while the third is enqueued, so the
        // state check sees all three before any ends.
        Stubs.providers.slowMs = 200;
        List<DownloadItem> items = new ArrayList<>();
        try {
            for (String n : new String[]{"one", "two", "three"}) items.add(enqueue(n, "plain.mp4", "mp4", null));
            // The expected states are 1 for the first two items and 0 for the third, which waits
            // until a running one ends.
            assertEquals(List.of(1, 1, 0), List.of(items.get(0).state, items.get(1).state, items.get(2).state));
        } finally {
            Stubs.providers.slowMs = 0;
        }
        // All three complete, and their files are the only entries the directory checks below
        // allow.
        for (DownloadItem i : items) finished(i);

        // Deleting an HLS download while its video or its audio pass runs leaves neither a file nor a notification.
        android.app.NotificationManager nm = (android.app.NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // One pass deletes while a video segment is being fetched and the other while an audio
        // segment is, covering both passes of a separate-audio download.
        for (String running : new String[]{"/media/low/seg0.ts", "/media/audio/seg1.ts"}) {
            Stubs.providers.mediaRequests.clear();
            Stubs.providers.slowMs = 150;
            // A separate-audio HLS item fetches video and audio segments, and each request is
            // recorded in mediaRequests.
            DownloadItem hls = enqueue("segments", "low/index.m3u8", "hls", "audio/index.m3u8");
            try {
                waitFor(() -> Stubs.providers.mediaRequests.contains(running));
                manager().deleteDownload(hls.downloadId);
            } finally {
                Stubs.providers.slowMs = 0;
            }
            settle(1500); // the cancelled worker has returned
            // No notification may remain for the deleted item, including one posted by the worker
            // after the delete.
            assertEquals(running, null, shadowOf(nm).getNotification(hls.notificationId));
            // Only the three completed files may remain: no partial output and no segment folder.
            assertEquals(running + ": " + java.util.Arrays.toString(dir().list()), 3, dir().list().length);
        }
        // File names follow the titles with the space replaced, as the Harbor_ prefixes show.
        for (String name : dir().list()) assertTrue(name, name.startsWith("Harbor_one") || name.startsWith("Harbor_two") || name.startsWith("Harbor_three"));
        assertEquals(3, manager().getDownloads().size());
        // deleteCompleted must remove both the items and their files.
        manager().deleteCompleted();
        assertTrue(manager().getDownloads().isEmpty());
        for (DownloadItem i : items) assertTrue(!new File(i.filePath).exists());
    }

    @Test
    public void aFailedDownloadShowsFailedAndResumes() {
        // Requests fail while the failing set holds media. Clearing it in finally lets the resume
        // below and later tests fetch normally.
        Stubs.providers.failing.add("media");
        DownloadItem item;
        try {
            item = enqueue("broken", "plain.mp4", "mp4", null);
            finished(item);
            assertEquals("Failed", item.getStateText());
        } finally {
            Stubs.providers.failing.clear();
        }
        // A Failed item restarts on resume and must complete now that media is served again.
        resume(item);
        finished(item);
        assertEquals("Completed", item.getStateText());
    }

    @Test
    public void theDownloadsScreenShowsRowsAndActsOnThem() throws Exception {
        signIn();
        // openDownloads makes the activity start on the downloads screen, where the empty state
        // shows because nothing has been downloaded yet.
        android.content.Intent in = new android.content.Intent(context(), MainActivity.class).putExtra("openDownloads", true);
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, in).setup().get();
        android.widget.TextView storage = main.findViewById(R.id.dl_storage_info);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.dl_empty_state).getVisibility());
        // The storage text has the form "Downloads: size • Free: free / total", and with nothing
        // downloaded the size is 0 B.
        assertTrue(storage.getText().toString(), storage.getText().toString().matches("Downloads: 0 B • Free: .+ / .+"));

        // Slow responses keep the HLS download in Downloading long enough to read its row and
        // pause it.
        Stubs.providers.slowMs = 400;
        DownloadItem item;
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.dl_recycler);
        try {
            item = enqueue("screen", "high/index.m3u8", "hls", null);
            // Waits until the adapter holds the item and the laid-out list has produced its row.
            waitFor(() -> list.getAdapter().getItemCount() == 1 && row(list) != null);
            assertEquals("Downloading", text(row(list), R.id.dl_status));
            assertEquals("Harbor screen", text(row(list), R.id.dl_title));
            assertEquals("720p", text(row(list), R.id.dl_quality));
            row(list).findViewById(R.id.dl_pause_resume).performClick(); // pause
            waitFor(() -> "Paused".equals(text(row(list), R.id.dl_status)));
        } finally {
            Stubs.providers.slowMs = 0;
        }
        row(list).findViewById(R.id.dl_pause_resume).performClick(); // resume
        finished(item);
        assertEquals("Completed", text(row(list), R.id.dl_status));
        File file = new File(item.filePath);
        // A completed row shows the file size as both the done and the total figure, each
        // formatted by DownloadItem.formatSize.
        assertEquals(DownloadItem.formatSize(file.length()) + " / " + DownloadItem.formatSize(file.length()), text(row(list), R.id.dl_size));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.dl_clear_completed).getVisibility());
        // The storage text now counts the completed file's size.
        assertTrue(storage.getText().toString().startsWith("Downloads: " + DownloadItem.formatSize(file.length())));

        // A tap on a completed row opens PlayerActivity on the file through the localFile extra.
        row(list).performClick();
        android.content.Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), play.getStringExtra("localFile"));

        // Long press: the file options. An installed video player receives the file through the FileProvider.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(context(), "com.priverio.app.fileprovider", file);
        assertEquals("content", uri.getScheme());
        android.content.ComponentName player = new android.content.ComponentName("org.example.player", "org.example.player.Play");
        android.content.IntentFilter videos = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        videos.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        videos.addDataType("video/*");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(player, videos);
        // The started intent wraps the real one in EXTRA_INTENT, as a chooser does. The inner
        // intent must carry the content URI and a read grant.
        android.content.Intent external = option(main, list, "Open with external player").getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(uri, external.getData());
        assertTrue((external.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.content.Intent share = option(main, list, "Share file").getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
        // File location starts no activity; it shows the file's absolute path in a toast instead.
        option(main, list, "File location");
        assertEquals(file.getAbsolutePath(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Deleting from the row removes the item from the adapter and the file from disk, and the
        // empty state returns.
        row(list).findViewById(R.id.dl_delete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(!file.exists());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.dl_empty_state).getVisibility());
    }

    /** Long-presses the row, picks an option of the dialog, and returns what it started, if anything. */
    private static android.content.Intent option(MainActivity main, androidx.recyclerview.widget.RecyclerView list, String option) {
        // The long press must open the options dialog, and tapping an option must close it.
        row(list).performLongClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(clickText(dialog.getWindow().getDecorView(), option));
        assertTrue(!dialog.isShowing());
        // Returns null when the option started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static android.view.View row(androidx.recyclerview.widget.RecyclerView list) {
        // The list is laid out again on each call so that child 0 reflects the adapter's current
        // content.
        layOut(list, 1000);
        return list.getChildAt(0);
    }

    private static String text(android.view.View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches the view tree depth first and clicks the first TextView whose text contains the
     * wanted text. The result is what performClick returns, so a click reported as unhandled lets
     * the search continue with later siblings.
     */
    private static boolean clickText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
