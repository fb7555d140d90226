/*
 * Tests the caption view of the example player. The cases are languages from an HLS master
 * playlist, external WebVTT files, the layout of several cues, live and seek handling, text looks
 * and animation, and text shown directly. Each test gets a fresh activity and PlayerApp from the
 * field initialisers and reads what is on screen through shownText. As the expected strings show,
 * shownText puts " / " between lines of one cue and " | " between separate boxes. Captions load in
 * the background, so checks on loaded cues go through showsAt or waitFor rather than a single
 * look.
 */
package com.akamai.captioning;

import static com.akamai.example.PlayerExample.idle;
import static com.akamai.example.PlayerExample.shownText;
import static com.akamai.example.PlayerExample.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.akamai.example.PlayerExample.PlayerApp;
import com.akamai.media.VideoPlayerViewNativeBasic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptionComponentTest {
    /**
     * The path is relative to the working directory the tests run in.
     */
    private static final String SAMPLE = "src/example/resources/sample/";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PlayerApp app = new PlayerApp(activity);
    private final CaptionComponent captions = app.captions;

    /**
     * This gives a file: URL, so the loaders read the samples from disk.
     */
    private static String url(String sampleFile) {
        return new File(SAMPLE + sampleFile).toURI().toString();
    }

    /** Sends position updates until the text shows (the captions load in the background). */
    private boolean showsAt(long positionMs, String text) {
        // The position is set again on every try, because an update sent before the cues have
        // loaded shows nothing. The method gives false after five seconds.
        return waitFor(() -> {
            app.player.setPosition(positionMs);
            idle(10);
            return text.equals(shownText(captions));
        }, 5000);
    }

    /**
     * Cue boxes are groups whose first child is the TextView. The method gives null when no such
     * box is shown.
     */
    private TextView firstTextView() {
        for (int i = 0; i < captions.getChildCount(); i++) {
            View child = captions.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof TextView) {
                return (TextView) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void playlistLoadsTheDefaultLanguageAndShowsItsCuesAtEachPosition() {
        app.player.play(url("master.m3u8"));
        assertTrue(waitFor(() -> "en".equals(captions.getCurrentLanguage()), 5000));
        // Languages come in playlist order, and getIndexByLanguage gives the index in this list,
        // or -1 for a language the list lacks.
        assertEquals(asList("en", "es"), captions.getAvailableLanguages());
        assertEquals(1, captions.getIndexByLanguage("es"));
        assertEquals(-1, captions.getIndexByLanguage("de"));
        assertTrue(showsAt(1500, "Hello, world!"));
        // 3.5 s falls between cues, so the box empties.
        assertTrue(showsAt(3500, ""));
        assertTrue(showsAt(7000, "Two lines, / one cue."));

        captions.switchToLanguage("es");
        assertEquals("es", captions.getCurrentLanguage());
        assertTrue(showsAt(1500, "¡Hola, mundo!"));
    }

    @Test
    public void externalVttIsTheOnlyLanguageAndNativeBasicModeLoadsNone() throws Exception {
        // Loaded before play, the external file replaces the playlist's languages, and only "ext"
        // is offered afterwards.
        captions.loadExternalVTTResource("English", "ext", url("subs/en-0.vtt"));
        app.player.play(url("master.m3u8"));
        assertTrue(showsAt(4200, "Top of the picture"));
        assertEquals(asList("ext"), captions.getAvailableLanguages());

        // A second component on VideoPlayerViewNativeBasic finds no caption languages in the same
        // playlist. The sleep gives any background load time to finish before the check.
        CaptionComponent nativeCaptions = new CaptionComponent(activity);
        VideoPlayerViewNativeBasic nativePlayer = new VideoPlayerViewNativeBasic(activity);
        nativeCaptions.setVideoPlayerView(nativePlayer);
        nativePlayer.play(url("master.m3u8"));
        Thread.sleep(500);
        idle(10);
        assertEquals(asList(), nativeCaptions.getAvailableLanguages());
    }

    @Test
    public void cuesShownTogetherTakeTheirOwnLines() {
        captions.loadExternalVTTResource("English", "ext", getClass().getResource("/two-cues.vtt").toString());
        app.player.play(url("master.m3u8"));
        // Two cues at the same time come out as two boxes.
        assertTrue(showsAt(1500, "Top | Bottom"));
        View top = (View) firstTextView().getParent();
        View bottom = captions.getChildAt(captions.getChildCount() - 1);
        // The first box sits in the upper half and the last child in the lower half, so the two
        // cues do not overlap.
        assertTrue(top.getBottom() < app.player.getHeight() / 2);
        assertTrue(bottom.getTop() > app.player.getHeight() / 2);
    }

    @Test
    public void liveUsesTheDvrPositionAndSeekResyncs() {
        app.player.play(url("master.m3u8"));
        // With live on, position 0 already shows the first cue, so the lookup does not go by the
        // raw position alone.
        app.player.setLive(true, 2);
        assertTrue(showsAt(0, "Hello, world!"));

        app.player.setLive(false, 0);
        // After the seek, the cue at 2.5 s shows without any position update, and event 11 does
        // not clear it.
        app.player.seekTo(2500);
        idle(10);
        assertEquals("Hello, world!", shownText(captions));
        app.player.sendEvent(11);
        idle(10);
        assertEquals("Hello, world!", shownText(captions));
    }

    @Test
    public void looksApplyToTheShownCues() {
        app.player.play(url("master.m3u8"));
        assertTrue(showsAt(1500, "Hello, world!"));
        captions.setTextColor(Color.YELLOW);
        captions.setCaptionTextStyle(CaptionComponent.CAPTION_TEXT_OUTLINE_STYLE);
        idle(50);
        assertEquals(Color.YELLOW, firstTextView().getCurrentTextColor());
        // The outline style draws its outline as a text shadow of radius 6.
        assertEquals(6f, firstTextView().getShadowRadius(), 0f);

        captions.setCaptionAnimationMode(CaptionComponent.CAPTION_ANIMATION_PAINT_ON);
        // Switching to paint-on clears the box and types the cue in again, and it is complete
        // after a second.
        assertEquals("", shownText(captions));
        idle(1000);
        assertEquals("Hello, world!", shownText(captions));
        app.player.setPosition(7000);
        idle(1500);
        assertEquals("Two lines, / one cue.", shownText(captions));
        // The two-line cue is kept inside the player's height.
        assertTrue(((View) firstTextView().getParent()).getBottom() <= app.player.getHeight());
        assertEquals(2, captions.getChildCount()); // the text and one window rectangle

        captions.enableCaptioning(false);
        // Turning captions off hides the view, and the last cue's text stays in it even after the
        // format and position change.
        assertEquals(View.GONE, captions.getVisibility());
        captions.setCaptionFormat(CaptionComponent.CAPTION_FORMAT_CEA608);
        app.player.setPosition(1500);
        idle(10);
        assertEquals("Two lines, / one cue.", shownText(captions));
    }

    @Test
    public void captionTextShowsAndClearsAfterItsTime() {
        // Tags are dropped from the shown text, and the text clears once its 1000 ms have passed.
        captions.showCaptionText("<i>Breaking</i> news", 1000);
        assertEquals("Breaking news", shownText(captions));
        idle(1100);
        assertEquals("", shownText(captions));

        // Without a duration, the text stays until clearCaptionText is called.
        captions.showCaptionText("Until cleared");
        idle(5000);
        assertEquals("Until cleared", shownText(captions));
        captions.clearCaptionText();
        assertEquals("", shownText(captions));
    }

    @Test
    public void animatedCaptionTextTypesItsLastLineInPaintOnMode() {
        // In paint-on mode the first line shows at once and the last line is typed in, complete by
        // 500 ms. All text is cleared after the 2000 ms.
        captions.showAnimatedCaptionText(asList("FIRST", "SECOND"), 2000, CaptionComponent.CAPTION_ANIMATION_PAINT_ON);
        assertEquals("FIRST", shownText(captions));
        idle(500);
        assertEquals("FIRST | SECOND", shownText(captions));
        idle(1600);
        assertEquals("", shownText(captions));
    }
}
