package com.priverio.app.api;

import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

/**
 * Runnable that reads one P2P embed page through StreamExtractor.fetchP2PPage, which puts the
 * stream address it finds into found[0] and counts the latch down.
 */
public final class P2PPageTask implements Runnable {
    public final String pageUrl;
    public final String referer;
    public final String pattern;
    public final OkHttpClient client;
    public final String[] found;
    public final CountDownLatch latch;

    public P2PPageTask(String pageUrl, String referer, String pattern, OkHttpClient client, String[] found, CountDownLatch latch) {
        this.pageUrl = pageUrl;
        this.referer = referer;
        this.pattern = pattern;
        this.client = client;
        this.found = found;
        this.latch = latch;
    }

    /**
     * Nothing is done here apart from forwarding the fields.
     */
    public final void run() {
        StreamExtractor.fetchP2PPage(this.pageUrl, this.referer, this.pattern, this.client, this.found, this.latch);
    }
}
