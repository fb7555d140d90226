/*
 * Holds a cue's start and end; Captioner treats the start as inclusive and the end as exclusive.
 */
package com.akamai.webvtt.parser;

public class WebVttCueTimings {
    private final WebVttTimestamp mStartTime;
    private final WebVttTimestamp mEndTime;

    public WebVttCueTimings(WebVttTimestamp startTime, WebVttTimestamp endTime) {
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public WebVttTimestamp getStartTime() {
        return mStartTime;
    }

    public WebVttTimestamp getEndTime() {
        return mEndTime;
    }
}
