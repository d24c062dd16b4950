/*
 * Holds the arguments for one VidPlus server lookup and, when call runs, passes them unchanged to
 * StreamExtractor.fetchVidPlusServer and returns the list of sources it gives back.
 */
package com.priverio.app.api;

import com.priverio.app.models.StreamSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Callable that asks one VidPlus server through StreamExtractor.fetchVidPlusServer and returns
 * its sources.
 */
public final class VidPlusServerCall implements Callable<List<StreamSource>> {
    public final int tmdbId;
    public final int season;
    public final int episode;
    public final int server;
    public final String type;
    public final Map<String, String> headers;

    public VidPlusServerCall(int tmdbId, int season, int episode, int server, String type, Map<String, String> headers) {
        this.tmdbId = tmdbId;
        this.season = season;
        this.episode = episode;
        this.server = server;
        this.type = type;
        this.headers = headers;
    }

    /**
     * Any exception from fetchVidPlusServer propagates out of call unchanged; when run by an
     * executor, it surfaces from Future.get wrapped in an ExecutionException.
     */
    public final List<StreamSource> call() throws Exception {
        return StreamExtractor.fetchVidPlusServer(this.tmdbId, this.season, this.episode, this.server, this.type, this.headers);
    }
}
