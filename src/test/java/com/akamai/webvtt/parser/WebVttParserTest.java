/*
 * Tests WebVttParser and CueTextElement on inline text: cue timings, setting defaults and bad
 * values, skipped blocks, and the markup kept in cue text.
 */
package com.akamai.webvtt.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.webvtt.captioner.CueTextElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebVttParserTest {

    @Test
    public void readsTimingsSettingsAndPayloadsSkippingNotesAndBadCues() {
        // Five blocks follow the header. The NOTE is skipped and "intro" is a cue identifier. The
        // cue whose end reads 00:5.000 has a one-digit seconds field and is dropped, which leaves
        // three cues. CRLF and LF line ends are mixed, and the last cue has no closing newline.
        List<WebVttCue> cues = WebVttParser.parse("WEBVTT - a title\r\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\r\n\r\n"
                + "NOTE a comment\nover two lines\n\n"
                + "intro\n01:02:03.004 --> 01:02:05.000 line:-2 position:30% size:62.5% align:start\nA\nB\n\n"
                + "00:05.000 --> 00:5.000\nbad timing\n\n"
                + "00:06.000 --> 00:07.500 line:25%,end align:right size:big\nC\n\n\n"
                + "00:08.000 --> 00:09.000\nD");
        assertEquals(3, cues.size());

        WebVttCue first = cues.get(0);
        // 1 h 2 min 3.004 s = 3600000 + 120000 + 3004 = 3723004 ms.
        assertEquals(3723004, first.getCueTimings().getStartTime().getMilliseconds());
        assertEquals(3725000, first.getCueTimings().getEndTime().getMilliseconds());
        assertEquals("A\nB", first.getText());
        WebVttCueSettings settings = first.getCueSettings();
        // 62.5% is cut down to 62.
        assertEquals(62, settings.getSize());
        assertEquals(30, settings.getTextPosition());
        assertEquals(WebVttCueSettings.Alignment.START, settings.getAlignment());
        assertEquals(-2, settings.getLinePosition().getPosition());
        assertTrue(settings.getLinePosition().isSnapToLine());
        assertFalse(settings.getLinePosition().isAuto());

        settings = cues.get(1).getCueSettings();
        assertEquals("C", cues.get(1).getText());
        // A percentage line is not snapped to lines, and ",end" leaves the number as it is. Right
        // alignment maps to END, and the invalid size:big falls back to 100.
        assertEquals(25, settings.getLinePosition().getPosition());
        assertFalse(settings.getLinePosition().isSnapToLine());
        assertEquals(WebVttCueSettings.Alignment.END, settings.getAlignment());
        assertEquals(100, settings.getSize());

        settings = cues.get(2).getCueSettings();
        // A cue without settings gets an auto line with position 100, text position 50 and middle
        // alignment.
        assertTrue(settings.getLinePosition().isAuto());
        assertEquals(100, settings.getLinePosition().getPosition());
        assertEquals(50, settings.getTextPosition());
        assertEquals(WebVttCueSettings.Alignment.MIDDLE, settings.getAlignment());

        // Without a WEBVTT header, nothing is read.
        assertEquals(0, WebVttParser.parse("00:01.000 --> 00:02.000\nno header").size());
    }

    @Test
    public void cueTextKeepsBoldItalicUnderlineAndReadsEscapes() {
        // getText drops the voice, class and timestamp tags and decodes escapes once, so &amp;amp;
        // becomes &amp;. toHtml keeps only b, i and u, escapes < and quotes again, and turns the
        // newline into <br>.
        CueTextElement text = new CueTextElement("<v Bob><b.loud>1 &lt; 2</b> &amp;amp; <c.red>x</c>\n<i>y</i> <u>z</u> <00:00:01.500>\"q\"</v>");
        assertEquals("1 < 2 &amp; x\ny z \"q\"", text.getText());
        assertEquals("<b>1 &lt; 2</b> &amp;amp; x<br><i>y</i> <u>z</u> &quot;q&quot;", text.toHtml());
    }
}
