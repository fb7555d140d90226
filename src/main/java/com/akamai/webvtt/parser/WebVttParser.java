/*
 * Splits WebVTT text into blocks at blank lines and turns each cue block into a WebVttCue.
 */
package com.akamai.webvtt.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebVttParser {
    /**
     * Group 3 takes everything after the end time, the settings included.
     */
    private static final Pattern TIMING_LINE = Pattern.compile("\\s*(\\S+)\\s+-->\\s+(\\S+)(.*)");

    /**
     * Reads a WebVTT file's cues in file order. The header, NOTE, STYLE and REGION blocks are
     * skipped, and a cue whose timing line can't be read is skipped alone. A text without the
     * WEBVTT header has no cues.
     */
    public static List<WebVttCue> parse(String content) {
        List<WebVttCue> cues = new ArrayList<WebVttCue>();
        // A byte order mark is dropped and line endings become '\n'; a line holding only spaces or
        // tabs still counts as blank.
        String[] blocks = content.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n[ \t]*\n");
        if (!blocks[0].startsWith("WEBVTT")) {
            return cues;
        }
        for (int b = 1; b < blocks.length; b++) {
            // Extra blank lines leave leading newlines on a block; they are stripped so the id or
            // timing line comes first.
            String[] lines = blocks[b].replaceFirst("^\n+", "").split("\n");
            // a cue may start with an id line
            int timingLine = lines[0].contains("-->") ? 0 : (lines.length > 1 && lines[1].contains("-->") ? 1 : -1);
            Matcher m = timingLine < 0 ? null : TIMING_LINE.matcher(lines[timingLine]);
            if (m == null || !m.matches()) {
                continue;
            }
            try {
                WebVttCueTimings timings = new WebVttCueTimings(WebVttTimestamp.parse(m.group(1)), WebVttTimestamp.parse(m.group(2)));
                StringBuilder text = new StringBuilder();
                for (int i = timingLine + 1; i < lines.length; i++) {
                    // Text lines are joined with '\n'; a cue with no text lines gets "".
                    text.append(i > timingLine + 1 ? "\n" : "").append(lines[i]);
                }
                cues.add(new WebVttCue(timings, new WebVttCueSettings(m.group(3)), text.toString()));
            } catch (IllegalArgumentException e) {
                // a malformed timing line skips this cue only
            }
        }
        return cues;
    }
}
