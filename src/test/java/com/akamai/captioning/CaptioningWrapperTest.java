/*
 * Feeds MPEG-TS segments built by TsSegment into the player and checks which CEA-608 captions show
 * for a segment URL and an offset into it. Each check sends one segment position and reads the
 * screen after a short idle. Frames in build are 500 ms apart, so the offset picks which frames
 * have taken effect.
 */
package com.akamai.captioning;

import static com.akamai.captioning.TsSegment.*;
import static com.akamai.example.PlayerExample.idle;
import static com.akamai.example.PlayerExample.shownText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.akamai.example.PlayerExample.PlayerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptioningWrapperTest {
    private final PlayerApp app = new PlayerApp(Robolectric.buildActivity(Activity.class).setup().get());

    /**
     * Reports a position inside a named segment, waits briefly and returns what is shown.
     */
    private String shownAt(String segmentUrl, int offsetMs) {
        app.player.sendSegmentPosition(segmentUrl, offsetMs);
        idle(10);
        return shownText(app.captions);
    }

    @Test
    public void popOnCaptionsShowAtTheirOffsetsAndSeekDropsThem() {
        // Frame 0 loads HELLO and WORLD on two rows without showing them, and frame 1 at 500 ms
        // shows them with EOC. Frame 2 at 1000 ms loads AGAIN, and frame 3 at 1500 ms swaps it in.
        app.player.sendSegment("seg1.ts", build(500,
                frame(control(RCL), control(ENM), control(PAC_ROW_15), text("HELLO"), control(PAC_ROW_15), text("WORLD")),
                frame(control(EOC)),
                frame(control(RCL), control(ENM), control(PAC_ROW_15), text("AGAIN")),
                frame(control(EOC))));
        assertEquals("", shownAt("seg1.ts", 400));
        assertEquals("HELLO | WORLD", shownAt("seg1.ts", 600));
        // An offset into a segment that has not been sent shows nothing.
        assertEquals("", shownAt("seg2.ts", 1600));
        assertEquals("AGAIN", shownAt("seg1.ts", 1600));

        app.player.sendSegment("seg2.ts", build(500, frame(), frame(control(RCL), text("LATER"), control(EOC))));
        app.player.seekTo(0);
        idle(10);
        // seg2 would show LATER from 500 ms, but after the seek its data is gone, so 1100 ms shows
        // nothing.
        assertEquals("", shownAt("seg2.ts", 1100));
    }

    @Test
    public void rollUpShowsRowsAtEachCarriageReturnAndDoubledCodesCountOnce() {
        // Each control code is sent twice but acts once, and the backspace removes the X, so CR at
        // 0 ms puts up LINE1. At 600 ms two rows show, and by 1100 ms the oldest row has rolled
        // out of the two-row window.
        app.player.sendSegment("seg1.ts", build(500,
                frame(control(RU2), text("LINE1X"), control(BS), control(CR)),
                frame(text("LINE2"), control(CR)),
                frame(text("LINE3"), control(CR))));
        assertEquals("LINE1", shownAt("seg1.ts", 100));
        assertEquals("LINE1 | LINE2", shownAt("seg1.ts", 600));
        assertEquals("LINE2 | LINE3", shownAt("seg1.ts", 1100));
    }

    @Test
    public void webVttFormatIgnoresSegmentPositions() {
        app.captions.setCaptionFormat(CaptionComponent.CAPTION_FORMAT_WEBVTT);
        app.player.sendSegment("seg1.ts", build(500, frame(control(RCL), text("HELLO"), control(EOC))));
        // Segment captions are ignored once WebVTT is the chosen format.
        assertEquals("", shownAt("seg1.ts", 600));
    }
}
