package com.priverio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priverio.app.api.StreamExtractor;
import com.priverio.app.models.StreamSource;
import com.priverio.stubs.Stubs;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class StreamExtractorTest extends AppTest {

    private static List<String> names(List<StreamSource> sources) {
        List<String> out = new ArrayList<>();
        for (StreamSource s : sources) out.add(s.name + " " + s.streamType);
        return out;
    }

    @Test
    public void aFilmGetsEveryProvidersSourcesEachAnswering() throws Exception {
        List<StreamSource> sources = StreamExtractor.extractStreams(1001, "movie", 0, 0);
        assertEquals(List.of("Vidzee 1 HLS hls", "Vidzee 2 MP4 mp4", "AutoEmbed 1 hls", "VidPlus 1 hls", "VidPlus 2 mp4", "P2P hls"),
                names(sources));
        OkHttpClient client = new OkHttpClient();
        for (StreamSource s : sources) {
            assertTrue(s.streamUrl.startsWith(Stubs.providers.url() + "/media/"));
            try (Response r = client.newCall(new Request.Builder().url(s.streamUrl).header("Referer", s.referer).build()).execute()) {
                assertEquals(s.streamUrl, 200, r.code());
            }
        }
        assertEquals("eng", sources.get(0).subtitles.get(0).lang);
        assertTrue(sources.get(0).subtitles.get(0).url.endsWith("/media/sample.srt"));
    }

    @Test
    public void anEpisodeGetsSourcesOnlyWhenItExists() {
        assertEquals(6, StreamExtractor.extractStreams(2001, "tv", 2, 2).size());
        assertTrue(StreamExtractor.extractStreams(2001, "tv", 2, 3).isEmpty());
        assertTrue(StreamExtractor.extractStreams(424242, "movie", 0, 0).isEmpty());
    }

    @Test
    public void aFailingProviderLeavesTheOthersAndAStoppedOneGivesNothingInTime() {
        Stubs.providers.failing.add("vidzee");
        try {
            assertEquals(List.of("AutoEmbed 1 hls", "VidPlus 1 hls", "VidPlus 2 mp4", "P2P hls"),
                    names(StreamExtractor.extractStreams(1001, "movie", 0, 0)));
        } finally {
            Stubs.providers.failing.clear();
        }
        Stubs.providers.down = true;
        try {
            long start = System.currentTimeMillis();
            assertTrue(StreamExtractor.extractStreams(1001, "movie", 0, 0).isEmpty());
            assertTrue(System.currentTimeMillis() - start < 16000);
        } finally {
            Stubs.providers.down = false;
        }
    }
}
