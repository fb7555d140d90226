/*
 * Reads a WebVTT timestamp into milliseconds and holds it.
 */
package com.akamai.webvtt.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebVttTimestamp {
    /**
     * Minutes and seconds must be 00–59 and the fraction exactly three digits; the hours part is
     * optional and has any number of digits.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("(?:(\\d+):)?([0-5]\\d):([0-5]\\d)\\.(\\d{3})");

    private final long mMilliseconds;

    public WebVttTimestamp(long milliseconds) {
        mMilliseconds = milliseconds;
    }

    /** Reads hh:mm:ss.ttt or mm:ss.ttt; anything else throws IllegalArgumentException. */
    public static WebVttTimestamp parse(String text) {
        Matcher m = TIMESTAMP.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad WebVTT timestamp: " + text);
        }
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        // "01:02:03.004" gives ((1×60+2)×60+3)×1000+4 = 3723004, and "02:03.004" gives 123004.
        return new WebVttTimestamp(((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(m.group(4)));
    }

    public long getMilliseconds() {
        return mMilliseconds;
    }
}
