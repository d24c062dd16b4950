package com.priverio.app.api;

import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

/**
 * Runnable that passes six captured values, including a String array and a latch, to
 * StreamExtractor._lambda$extractP2PFromHtml$18.
 */
public final /* synthetic */ class StreamExtractor$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ OkHttpClient f$3;
    public final /* synthetic */ String[] f$4;
    public final /* synthetic */ CountDownLatch f$5;

    public /* synthetic */ StreamExtractor$$ExternalSyntheticLambda10(String str, String str2, String str3, OkHttpClient okHttpClient, String[] strArr, CountDownLatch countDownLatch) {
        this.f$0 = str;
        this.f$1 = str2;
        this.f$2 = str3;
        this.f$3 = okHttpClient;
        this.f$4 = strArr;
        this.f$5 = countDownLatch;
    }

    /**
     * The argument order must match the constructor's order exactly.
     */
    public final void run() {
        StreamExtractor._lambda$extractP2PFromHtml$18(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
