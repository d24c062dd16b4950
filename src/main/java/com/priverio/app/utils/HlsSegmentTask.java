package com.priverio.app.utils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

/**
 * Runnable that holds thirteen captured values in order and passes them unchanged to
 * HlsDownloadHelper._lambda$downloadSegmentsParallel$2.
 */
public final class HlsSegmentTask implements Runnable {
    public final AtomicBoolean f$0;
    public final HlsDownloadHelper.SegmentProgressCallback f$1;
    public final File f$2;
    public final int f$3;
    public final String f$4;
    public final String f$5;
    public final okhttp3.OkHttpClient f$6;
    public final HlsDownloadHelper.HlsKeyInfo f$7;
    public final AtomicLong f$8;
    public final Object f$9;
    public final int[] f$10;
    public final int f$11;
    public final long f$12;

    /**
     * Argument order must match the field order f$0 to f$12, because run forwards the fields
     * positionally.
     */
    public HlsSegmentTask(AtomicBoolean atomicBoolean, HlsDownloadHelper.SegmentProgressCallback segmentProgressCallback, File file, int i, String str, String str2, OkHttpClient okHttpClient, HlsDownloadHelper.HlsKeyInfo hlsKeyInfo, AtomicLong atomicLong, Object obj, int[] iArr, int i2, long j) {
        this.f$0 = atomicBoolean;
        this.f$1 = segmentProgressCallback;
        this.f$2 = file;
        this.f$3 = i;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = okHttpClient;
        this.f$7 = hlsKeyInfo;
        this.f$8 = atomicLong;
        this.f$9 = obj;
        this.f$10 = iArr;
        this.f$11 = i2;
        this.f$12 = j;
    }

    @Override
    public final void run() {
        // Fields shared between tasks, such as the AtomicBoolean, AtomicLong, Object and int[],
        // are references, so every task sees the same instances.
        HlsDownloadHelper._lambda$downloadSegmentsParallel$2(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
