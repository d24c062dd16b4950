package com.priverio.app.api;

import com.priverio.app.models.StreamSource;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

/**
 * Runnable that asks one Vidzee server through StreamExtractor.fetchVidzeeServer, which adds the
 * sources to the shared list and counts the latch down.
 */
public final class VidzeeServerTask implements Runnable {
    /**
     * out and latch are shared between tasks. This class never adds to out or counts latch down
     * itself; that rests entirely with fetchVidzeeServer.
     */
    public final String base;
    public final int server;
    public final String idQuery;
    public final OkHttpClient client;
    public final String referer;
    public final List<StreamSource> out;
    public final CountDownLatch latch;

    public VidzeeServerTask(String base, int server, String idQuery, OkHttpClient client, String referer, List<StreamSource> out, CountDownLatch latch) {
        this.base = base;
        this.server = server;
        this.idQuery = idQuery;
        this.client = client;
        this.referer = referer;
        this.out = out;
        this.latch = latch;
    }

    /**
     * Nothing is done here apart from forwarding the fields.
     */
    public final void run() {
        // If fetchVidzeeServer returned without counting down, a thread awaiting the latch would
        // wait for good.
        StreamExtractor.fetchVidzeeServer(this.base, this.server, this.idQuery, this.client, this.referer, this.out, this.latch);
    }
}
