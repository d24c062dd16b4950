/*
 * Describes one playable stream option by name, quality, URL and type, with an optional referer, a
 * separate audio URL and subtitle tracks.
 */
package com.priverio.app.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StreamSource implements Serializable {
    public String name;
    public String quality;
    public String streamUrl;
    public String streamType;
    public String referer;
    public String audioUrl;
    public List<Subtitle> subtitles;

    public StreamSource(String name, String quality, String streamUrl, String streamType) {
        this.name = name;
        this.quality = quality;
        this.streamUrl = streamUrl;
        this.streamType = streamType;
        // The subtitle list starts empty rather than null, so tracks can be added directly.
        this.subtitles = new ArrayList<>();
    }

    /**
     * One subtitle track, kept as a URL with its lang and label strings.
     */
    public static class Subtitle implements Serializable {
        public String url;
        public String lang;
        public String label;

        public Subtitle(String url, String lang, String label) {
            this.url = url; 
            this.lang = lang; 
            this.label = label;
        }
    }
}
