/*
 * Holds one extracted caption: its start offset, its rows and the segment it came from. The
 * segment URL is set after construction, and the other fields are fixed.
 */
package com.akamai.ccextractor;

import java.util.List;

/**
 * The caption rows shown from a time within a segment on. An empty list of rows clears the screen.
 */
public class Subtitle {
    private final int mStartTimeMS;
    private final List<String> mText;
    /**
     * Stays "" until SetSegmentUrl is called; subtitles read by Serialization keep this value.
     */
    private String mSegmentUrl = "";

    public Subtitle(int startTimeMS, List<String> text) {
        mStartTimeMS = startTimeMS;
        mText = text;
    }

    /** Milliseconds from the segment's start. */
    public int GetStartTimeMS() {
        return mStartTimeMS;
    }

    public List<String> GetText() {
        return mText;
    }

    public String GetSegmentUrl() {
        return mSegmentUrl;
    }

    public void SetSegmentUrl(String segmentUrl) {
        mSegmentUrl = segmentUrl;
    }
}
