/*
 * Holds one AutoEmbed server's request, so StreamExtractor's askServers can submit it to a pool.
 * call forwards every field unchanged to fetchAutoEmbedServer.
 */
package com.priverio.app.api;

import com.priverio.app.models.StreamSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Callable that asks one AutoEmbed server through StreamExtractor.fetchAutoEmbedServer and returns
 * its sources.
 */
public final class AutoEmbedServerCall implements Callable<List<StreamSource>> {
    public final String base;
    public final int tmdbId;
    public final int season;
    public final int episode;
    public final int server;
    public final String type;
    public final Map<String, String> headers;

    public AutoEmbedServerCall(String base, int tmdbId, int season, int episode, int server, String type, Map<String, String> headers) {
        this.base = base;
        this.tmdbId = tmdbId;
        this.season = season;
        this.episode = episode;
        this.server = server;
        this.type = type;
        this.headers = headers;
    }

    /**
     * Any exception from the fetch propagates out of call, so the Future's get reports that server
     * as failed while the other server's sources still count.
     */
    public final List<StreamSource> call() throws Exception {
        return StreamExtractor.fetchAutoEmbedServer(this.base, this.tmdbId, this.season, this.episode, this.server, this.type, this.headers);
    }
}
