package com.priverio.app.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SRT (SubRip) and basic WebVTT subtitle formats into a time-indexed
 * list of cues.
 */
public class SubtitleParser {

    /** A single subtitle cue with start/end times in milliseconds. */
    public static class Cue {
        public final long startMs;
        public final long endMs;
        public final String text;

        public Cue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    // Matches SRT timestamp: "00:01:23,456" or "0:01:23,456"
    private static final Pattern SRT_TS = Pattern.compile(
            "(\\d{1,2}):(\\d{2}):(\\d{2})[,\\.](\\d{3})");

    // Matches WebVTT timestamp: "00:01:23.456" or "01:23.456" or "00:01:23.456"
    private static final Pattern VTT_TS = Pattern.compile(
            "(?:(\\d{1,2}):)?(\\d{2}):(\\d{2})[,\\.](\\d{3})");

    // Arrow separating start and end: "-->" surrounded by optional spaces
    private static final Pattern ARROW = Pattern.compile("\\s*-->\\s*");

    /**
     * Parse the given subtitle content. Auto-detects WebVTT vs SRT based
     * on the first line. Returns the cues in file order.
     *
     * @param content Raw subtitle file contents (SRT or VTT)
     * @return List of cues, or empty list if parsing fails
     */
    public static List<Cue> parse(String content) {
        // Returns a new mutable list; nothing here ever returns null.
        if (content == null || content.isEmpty()) return new ArrayList<>();

        // Strip BOM if present
        if (content.charAt(0) == '\uFEFF') {
            // Must happen before the WEBVTT check, or a leading BOM would hide the header.
            content = content.substring(1);
        }

        // Strip HTML-style tags
        content = content.replaceAll("<[^>]+>", "");

        List<Cue> result = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            String line;
            boolean isVtt = false;

            // Check the first line to detect WebVTT
            String firstLine = reader.readLine();
            if (firstLine != null && firstLine.trim().startsWith("WEBVTT")) {
                isVtt = true;
                // Skip to end of header (blank line)
                while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                    // consume header block
                }
            }
            // For SRT the first line was consumed by the detection read, so the reader is rebuilt
            // to parse it again.
            if (!isVtt) {
                // Not WebVTT: start again from the first line
                reader = new BufferedReader(new StringReader(content));
            }

            // Now parse cues
            StringBuilder cueText = new StringBuilder();
            long startMs = -1;
            long endMs = -1;
            boolean inCue = false;

            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    // Blank line = end of previous cue
                    if (startMs >= 0 && cueText.length() > 0) {
                        result.add(new Cue(startMs, endMs, cueText.toString().trim()));
                    }
                    cueText.setLength(0);
                    inCue = false;
                    startMs = -1;
                    endMs = -1;
                    continue;
                }

                if (trimmed.contains("-->")) {
                    // Timestamp line — begin new cue
                    String[] parts = ARROW.split(trimmed, 2);
                    if (parts.length == 2) {
                        // Remove any trailing settings text after the end timestamp
                        String endPart = parts[1].split("\\s")[0];
                        startMs = parseTimestamp(parts[0].trim());
                        endMs = parseTimestamp(endPart.trim());
                        inCue = true;
                    }
                    continue;
                }

                // Text lines before any timestamp are ignored, which includes SRT index numbers
                // that come before the arrow line.
                if (inCue || startMs >= 0) {
                    // Skip numeric cue index lines (when not in a known cue yet)
                    if (startMs < 0 && trimmed.matches("\\d+")) {
                        continue;
                    }
                    if (cueText.length() > 0) cueText.append("\n");
                    cueText.append(trimmed);
                }
            }

            // Flush last cue
            if (startMs >= 0 && cueText.length() > 0) {
                result.add(new Cue(startMs, endMs, cueText.toString().trim()));
            }
        } catch (Exception e) {
            Log.e("SubtitleParser", "Parse error: " + e.getMessage());
        }

        Log.d("SubtitleParser", "Parsed " + result.size() + " cues");
        return result;
    }

    /** Convert SRT/VTT timestamp string to milliseconds. */
    private static long parseTimestamp(String ts) {
        Matcher srtMatcher = SRT_TS.matcher(ts);
        if (srtMatcher.find()) {
            int h = Integer.parseInt(srtMatcher.group(1));
            int m = Integer.parseInt(srtMatcher.group(2));
            int s = Integer.parseInt(srtMatcher.group(3));
            int ms = Integer.parseInt(srtMatcher.group(4));
            // Example: "01:02:03,456" gives 3600000 + 120000 + 3000 + 456 = 3723456 ms.
            return h * 3600000L + m * 60000L + s * 1000L + ms;
        }
        // Try WebVTT short form: "01:23.456" or long: "00:01:23.456"
        Matcher vttMatcher = VTT_TS.matcher(ts);
        if (vttMatcher.find()) {
            // Reached only when the SRT pattern fails, for example "01:23.456". A missing hour
            // counts as 0, giving 83456 ms.
            int h = vttMatcher.group(1) != null ? Integer.parseInt(vttMatcher.group(1)) : 0;
            int m = Integer.parseInt(vttMatcher.group(2));
            int s = Integer.parseInt(vttMatcher.group(3));
            int ms = Integer.parseInt(vttMatcher.group(4));
            return h * 3600000L + m * 60000L + s * 1000L + ms;
        }
        // An unparseable timestamp yields 0 instead of failing, so the cue still starts at 0 ms.
        return 0;
    }
}
