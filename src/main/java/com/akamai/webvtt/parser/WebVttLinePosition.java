/*
 * Holds a cue's line setting as a number, whether it counts in lines, and whether the cue had
 * none.
 */
package com.akamai.webvtt.parser;

/**
 * A cue's line setting: a line number (line:N, negative counts from the bottom), a percentage
 * (line:N%), or auto when the cue has none, which reports 100%, the bottom.
 */
public class WebVttLinePosition {
    /**
     * One shared instance for every cue without a line setting; it counts as a percentage.
     */
    public static final WebVttLinePosition AUTO = new WebVttLinePosition(100, false, true);

    private final int mPosition;
    /**
     * True for a line number, false for a percentage.
     */
    private final boolean mSnapToLine;
    private final boolean mAuto;

    public WebVttLinePosition(int position, boolean snapToLine, boolean auto) {
        mPosition = position;
        mSnapToLine = snapToLine;
        mAuto = auto;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isSnapToLine() {
        return mSnapToLine;
    }

    public boolean isAuto() {
        return mAuto;
    }
}
