package com.priverio.app.api;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

/**
 * Runnable that passes its seven captured values, in constructor order, to
 * StreamExtractor._lambda$extractVidzee$17. The latch is handed over for that method to use.
 */
public final /* synthetic */ class StreamExtractor$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ OkHttpClient f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ List f$5;
    public final /* synthetic */ CountDownLatch f$6;

    public /* synthetic */ StreamExtractor$$ExternalSyntheticLambda0(String str, int i, String str2, OkHttpClient okHttpClient, String str3, List list, CountDownLatch countDownLatch) {
        this.f$0 = str;
        this.f$1 = i;
        this.f$2 = str2;
        this.f$3 = okHttpClient;
        this.f$4 = str3;
        this.f$5 = list;
        this.f$6 = countDownLatch;
    }

    /**
     * Nothing is done here apart from forwarding, so changing the field order breaks the call.
     */
    public final void run() {
        StreamExtractor._lambda$extractVidzee$17(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
