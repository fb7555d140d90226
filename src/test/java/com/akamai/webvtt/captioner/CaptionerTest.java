/*
 * Tests Captioner directly on files in a temporary folder. The cases are reading subtitle
 * renditions from an HLS master playlist, choosing a language, and polling a live subtitle
 * playlist. textAt asks for the cues at a position and reads the first text element of the first
 * cue. Loading happens in the background, so cue checks go through waitFor.
 */
package com.akamai.webvtt.captioner;

import static com.akamai.example.PlayerExample.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class CaptionerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Captioner captioner = new Captioner();

    private File write(String path, String content) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * "01-02" becomes "00:01.000 --> 00:02.000": the dash turns into ".000 --> 00:", then "00:"
     * goes in front and ".000" at the end.
     */
    private static String vtt(String startToEnd, String text) {
        return "WEBVTT\n\n00:" + startToEnd.replace("-", ".000 --> 00:") + ".000\n" + text + "\n";
    }

    private String textAt(long ms) {
        return captioner.getTextForPosition(ms).isEmpty() ? "" : captioner.getTextForPosition(ms).get(0).getTextElements().get(0).getText();
    }

    @Test
    public void masterPlaylistRenditionsResolveAgainstItsUrlAndTheDefaultIsSelected() throws Exception {
        write("subs/fr.vtt", vtt("01-02", "Bonjour"));
        write("de.vtt", vtt("01-02", "Hallo"));
        // The audio rendition is skipped. The relative ../de.vtt resolves against the master's
        // folder to the file in the root, while fr uses an absolute file URL.
        File master = write("hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Audio\",LANGUAGE=\"en\",URI=\"audio.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Deutsch, DE\",LANGUAGE=\"de\",URI=\"../de.vtt\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Français\",DEFAULT=YES,LANGUAGE=\"fr\",URI=\""
                + new File(folder.getRoot(), "subs/fr.vtt").toURI() + "\"\n");
        assertTrue(captioner.processMainList(master.toURI().toString()));
        // Languages come in playlist order, not with the default first.
        assertEquals(asList("de", "fr"), captioner.getLanguages());

        captioner.selectDefaultLanguage();
        assertEquals("fr", captioner.getCurrentLanguage());
        assertTrue(waitFor(() -> textAt(1500).equals("Bonjour"), 5000));
        captioner.selectLanguage("de");
        assertTrue(waitFor(() -> textAt(1500).equals("Hallo"), 5000));
        // A cue from 1 s to 2 s is gone at exactly 2000 ms.
        assertEquals("", textAt(2000));

        // A playlist with no subtitle media gives false, and so does a file that cannot be read.
        assertFalse(captioner.processMainList(write("plain.m3u8", "#EXTM3U\nvideo.m3u8\n").toURI().toString()));
        assertFalse(captioner.processMainList(new File(folder.getRoot(), "missing.m3u8").toURI().toString()));
    }

    @Test
    public void liveSubtitlesPlaylistIsReadAgainUntilStopped() throws Exception {
        write("live/0.vtt", vtt("01-02", "zero"));
        write("live/1.vtt", vtt("03-04", "one"));
        write("live/2.vtt", vtt("05-06", "two"));
        // The target duration of 1 s sets how soon the playlist is read again.
        File playlist = write("live/subs.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\n0.vtt\n");
        ExtXSubtitlesMedia media = new ExtXSubtitlesMedia();
        media.setLanguage("en");
        media.setUri(playlist.toURI().toString());
        captioner.loadVTTUrl(media);
        assertTrue(waitFor(() -> textAt(1500).equals("zero"), 5000));

        // Appended later, 1.vtt is found on a later read.
        Files.write(playlist.toPath(), "#EXTINF:1,\n1.vtt\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertTrue(waitFor(() -> textAt(3500).equals("one"), 5000));
        // After stop, 2.vtt is never fetched, even given 2.5 s, while cues already loaded stay.
        captioner.stop();
        Files.write(playlist.toPath(), "#EXTINF:1,\n2.vtt\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Thread.sleep(2500);
        assertEquals("", textAt(5500));
        assertEquals("zero", textAt(1500));
    }
}
