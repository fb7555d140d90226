/*
 * Reads a cue's settings string into a size, a text position, an alignment and a line position.
 * Defaults are size 100, position 50, middle alignment and AUTO line. Settings are read left to
 * right, so a setting that appears twice keeps its last readable value.
 */
package com.akamai.webvtt.parser;

/**
 * The settings after a cue's timings, such as "line:-2 position:30% size:60% align:start". A setting
 * that can't be read keeps its default.
 */
public class WebVttCueSettings {
    public enum Alignment { START, MIDDLE, END }

    private int mSize = 100;
    private int mTextPosition = 50;
    private Alignment mAlignment = Alignment.MIDDLE;
    private WebVttLinePosition mLinePosition = WebVttLinePosition.AUTO;

    public WebVttCueSettings(String settings) {
        // An empty string splits to a single "" that the colon check skips.
        for (String setting : settings.trim().split("\\s+")) {
            int colon = setting.indexOf(':');
            // A token with no colon, or with a colon first such as ":5", is skipped.
            if (colon <= 0) {
                continue;
            }
            String name = setting.substring(0, colon);
            // line and position may carry an alignment after a comma, which is not used here
            String value = setting.substring(colon + 1).split(",")[0];
            try {
                if (name.equals("line")) {
                    boolean percent = value.endsWith("%");
                    // "line:-2" gives position -2 as a line number, and "line:90%" gives 90 as a
                    // percentage.
                    mLinePosition = new WebVttLinePosition(number(value), !percent, false);
                } else if (name.equals("position")) {
                    // Position and size need a '%': "size:60" throws here and the default stays.
                    mTextPosition = percentage(value);
                } else if (name.equals("size")) {
                    mSize = percentage(value);
                } else if (name.equals("align")) {
                    // Any other align value leaves the earlier alignment in place.
                    if (value.equals("start") || value.equals("left")) {
                        mAlignment = Alignment.START;
                    } else if (value.equals("end") || value.equals("right")) {
                        mAlignment = Alignment.END;
                    } else if (value.equals("center") || value.equals("middle")) {
                        mAlignment = Alignment.MIDDLE;
                    }
                }
            } catch (NumberFormatException e) {
                // the default stays
            }
        }
    }

    private static int percentage(String value) {
        if (!value.endsWith("%")) {
            throw new NumberFormatException(value);
        }
        return number(value);
    }

    private static int number(String value) {
        // The value is parsed as a float and cut toward zero: "33.9%" gives 33 and "-2.5" gives
        // -2.
        return (int) Float.parseFloat(value.endsWith("%") ? value.substring(0, value.length() - 1) : value);
    }

    public int getSize() {
        return mSize;
    }

    public int getTextPosition() {
        return mTextPosition;
    }

    public Alignment getAlignment() {
        return mAlignment;
    }

    public WebVttLinePosition getLinePosition() {
        return mLinePosition;
    }
}
