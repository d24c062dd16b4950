/*
 * Holds everything needed to download one HLS segment so the download can be run as a Runnable,
 * for example on a thread pool. run passes every field, in the same order, to
 * HlsDownloadHelper.downloadSegment. The cancel flag, byte counter, lock object and progress array
 * are kept by reference, so tasks built with the same objects see each other's updates through
 * them.
 */
package com.priverio.app.utils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

/**
 * Runnable that holds one segment's values and passes them unchanged to
 * HlsDownloadHelper.downloadSegment.
 */
public final class HlsSegmentTask implements Runnable {
    public final AtomicBoolean cancelled;
    public final HlsDownloadHelper.SegmentProgressCallback progressCallback;
    public final File tempDir;
    public final int segIdx;
    public final String segUrl;
    public final String referer;
    public final OkHttpClient client;
    public final HlsDownloadHelper.HlsKeyInfo segKeyInfo;
    public final AtomicLong downloadedBytes;
    public final Object progressLock;
    /**
     * A mutable array held by reference; any writes from downloadSegment are visible to every
     * holder of the same array.
     */
    public final int[] segProgress;
    public final int totalSegs;
    public final long estimatedSize;

    public HlsSegmentTask(AtomicBoolean cancelled, HlsDownloadHelper.SegmentProgressCallback progressCallback, File tempDir, int segIdx, String segUrl, String referer, OkHttpClient client, HlsDownloadHelper.HlsKeyInfo segKeyInfo, AtomicLong downloadedBytes, Object progressLock, int[] segProgress, int totalSegs, long estimatedSize) {
        this.cancelled = cancelled;
        this.progressCallback = progressCallback;
        this.tempDir = tempDir;
        this.segIdx = segIdx;
        this.segUrl = segUrl;
        this.referer = referer;
        this.client = client;
        this.segKeyInfo = segKeyInfo;
        this.downloadedBytes = downloadedBytes;
        this.progressLock = progressLock;
        this.segProgress = segProgress;
        this.totalSegs = totalSegs;
        this.estimatedSize = estimatedSize;
    }

    @Override
    public final void run() {
        // Argument order must match the downloadSegment signature exactly: segUrl and referer are
        // both String, and segIdx and totalSegs are both int, so swapping either pair would still
        // compile.
        HlsDownloadHelper.downloadSegment(this.cancelled, this.progressCallback, this.tempDir, this.segIdx, this.segUrl, this.referer, this.client, this.segKeyInfo, this.downloadedBytes, this.progressLock, this.segProgress, this.totalSegs, this.estimatedSize);
    }
}
