/*
 * Holds one parsed cue's timings, settings and payload, all fixed at construction, as WebVttParser
 * builds them.
 */
package com.akamai.webvtt.parser;

public class WebVttCue {
    private final WebVttCueTimings mCueTimings;
    private final WebVttCueSettings mCueSettings;
    private final String mText;

    public WebVttCue(WebVttCueTimings cueTimings, WebVttCueSettings cueSettings, String text) {
        mCueTimings = cueTimings;
        mCueSettings = cueSettings;
        mText = text;
    }

    public WebVttCueTimings getCueTimings() {
        return mCueTimings;
    }

    public WebVttCueSettings getCueSettings() {
        return mCueSettings;
    }

    /** The cue's payload, its lines joined by '\n', with its tags and escapes as written. */
    public String getText() {
        return mText;
    }
}
