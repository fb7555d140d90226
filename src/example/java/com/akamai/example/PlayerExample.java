/*
 * Runs a player screen under Robolectric from JUnit and prints what the ad plug-in reports and
 * what the caption views show. PlayerApp builds the screen, and run then feeds it an ad tag, an
 * external WebVTT file, a playlist and a TS segment, each only when its system property is set.
 * Two helpers drive the main looper in different ways. idle moves Robolectric's clock forward,
 * while waitFor spends real time, so that background loader threads can finish. Printed results
 * therefore depend on this order of steps and on those waits.
 */
package com.akamai.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.akamai.ads.AdsComponent;
import com.akamai.ads.IAdsComponentListener;
import com.akamai.captioning.CaptionComponent;
import com.akamai.captioning.CaptioningWrapper;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerViewSoftware;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The player app's part: an Activity with the player, the caption plug-ins and the ad plug-in, run
 * under Robolectric. Its inputs are system properties, each optional: adtag (ad tag URL), playlist
 * (master playlist URL or path) with positions (ms, comma-separated), vtt (WebVTT URL or path), and
 * ts (TS segment path) with offsets (ms, comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Runs the test class outside a JUnit runner, prints each failure's stack trace and exits with
     * 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(PlayerExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its lifecycle to resumed, so setContentView inside
        // PlayerApp acts on a live activity.
        PlayerApp app = new PlayerApp(Robolectric.buildActivity(Activity.class).setup().get());
        VideoPlayerViewSoftware player = app.player;
        CaptionComponent captions = app.captions;
        AdsComponent ads = app.ads;
        // The listener is set before any ad URL or playback, so every ad event from then on is
        // printed.
        ads.setEventsListener(new PrintingAdsListener());

        String adTag = System.getProperty("adtag");
        if (adTag != null) {
            ads.setAdsUrl(adTag);
        }
        String vtt = System.getProperty("vtt");
        if (vtt != null) {
            // url() turns a local path into a file URI, so the property may hold either a path or
            // a URL.
            captions.loadExternalVTTResource("External", "external", url(vtt));
        }
        // With no playlist property, url("") returns the empty string unchanged, and that is what
        // play receives.
        player.play(url(System.getProperty("playlist", "")));
        if (adTag != null) {
            playAd(ads, player);
        }
        System.out.println("content playing: " + player.isContentPlaying());

        if (System.getProperty("playlist") != null || vtt != null) {
            // Waits up to 3 s of real time for a language to be selected; a timeout is ignored and
            // the printing goes on.
            waitFor(() -> captions.getCurrentLanguage() != null, 3000);
            System.out.println("languages: " + captions.getAvailableLanguages() + ", current: " + captions.getCurrentLanguage());
            // An empty property splits to a single "" that the length check skips; "1000, 2500"
            // yields 1000 and 2500 after trimming. Text that is not a number throws and fails the
            // test.
            for (String position : System.getProperty("positions", "").split(",")) {
                if (position.trim().length() > 0) {
                    long ms = Long.parseLong(position.trim());
                    // as a playing player does, the position is sent again while the captions load in the background
                    waitFor(() -> {
                        player.setPosition(ms);
                        idle(50);
                        // Any shown caption text ends the wait; after 1000 ms the line prints with
                        // empty brackets.
                        return shownText(captions).length() > 0;
                    }, 1000);
                    System.out.println("at " + position.trim() + " ms: [" + shownText(captions) + "]");
                }
            }
        }

        String ts = System.getProperty("ts");
        if (ts != null) {
            String segmentUrl = url(ts);
            // The bytes are read from the property as a file path, so ts must name a readable
            // local file even though the URL passed alongside comes from url().
            player.sendSegment(segmentUrl, Files.readAllBytes(new File(ts).toPath()));
            for (String offset : System.getProperty("offsets", "").split(",")) {
                if (offset.trim().length() > 0) {
                    player.sendSegmentPosition(segmentUrl, Integer.parseInt(offset.trim()));
                    idle(50);
                    // idle(50) lets the UI work posted by the segment position run before the
                    // shown text is read.
                    System.out.println("CEA-608 at " + offset.trim() + " ms: [" + shownText(captions) + "]");
                }
            }
        }
    }

    /** The player app's screen: the player in its container, the caption plug-ins over it and the ad plug-in. */
    public static class PlayerApp {
        public final VideoPlayerViewSoftware player;
        public final CaptionComponent captions;
        /**
         * Wraps the same CaptionComponent, so CEA-608 text and WebVTT text are read from one view
         * tree.
         */
        public final CaptioningWrapper cea608;
        public final AdsComponent ads;

        public PlayerApp(Activity activity) {
            VideoPlayerContainer container = new VideoPlayerContainer(activity);
            activity.setContentView(container, new ViewGroup.LayoutParams(640, 360));
            player = new VideoPlayerViewSoftware(activity);
            container.addView(player, new FrameLayout.LayoutParams(640, 360));
            captions = new CaptionComponent(activity);
            // Captions are added after the player, so they come later in the container's child
            // order.
            container.addView(captions, new FrameLayout.LayoutParams(640, 360));
            captions.setVideoPlayerView(player);
            cea608 = new CaptioningWrapper(captions);
            cea608.setVideoPlayerView(player);
            ads = new AdsComponent(activity);
            ads.attachToVideoPlayerContainer(container);
            ads.setVideoPlayerView(player);
        }
    }

    /** Plays the video device's part for the ad: prepares it, plays it through and completes it. */
    public static void playAd(AdsComponent ads, VideoPlayerViewSoftware player) {
        // Polls for up to 3 s of real time for either an ad start or content playing.
        if (!waitFor(() -> ads.isAdStarted() || player.isContentPlaying(), 3000)) {
            idle(10000); // no answer yet: the plug-in's own timeout decides
        }
        // Content started without an ad, or the ad never started: there is nothing to drive.
        if (!ads.isAdStarted()) {
            return;
        }
        // Assumes the ad's VideoView is the first child of the ads component's first child; any
        // other layout throws here.
        VideoView adView = (VideoView) ((ViewGroup) ads.getChildAt(0)).getChildAt(0);
        ShadowVideoView device = shadowOf(adView);
        System.out.println("ad video: " + device.getVideoPath());
        // The 8000 ms duration matches the loop below, which moves the reported position in eight
        // 1000 ms steps and runs 250 ms of the looper after each so progress updates get posted.
        device.setDuration(8000);
        // Calls the listener the plug-in registered on the VideoView, as the framework would once
        // the ad video is ready.
        device.getOnPreparedListener().onPrepared(new MediaPlayer());
        for (int position = 1000; position <= 8000; position += 1000) {
            adView.seekTo(position);
            idle(250);
        }
        // Completion ends the ad, and the short idle lets the plug-in's resume handling run.
        device.getOnCompletionListener().onCompletion(new MediaPlayer());
        idle(50);
    }

    private static String url(String pathOrUrl) {
        // Values that are empty or contain ":/" pass through unchanged. A path such as /tmp/a.vtt
        // becomes file:/tmp/a.vtt.
        return pathOrUrl.isEmpty() || pathOrUrl.contains(":/") ? pathOrUrl : new File(pathOrUrl).toURI().toString();
    }

    /** Runs the UI thread's queue for that long of its clock. */
    public static void idle(long ms) {
        // Robolectric's clock jumps forward and every task due in that span runs; little wall time
        // passes, so background threads get little time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the UI thread's queue until the condition holds, waiting for background work; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. Each pass runs only main-looper tasks already due,
        // tests the condition, then sleeps 10 ms so background threads can progress. A timeout of
        // 0 returns false without testing the condition, and an interrupt returns false.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The text of every caption view shown, lines joined by " | ". */
    public static String shownText(View view) {
        if (view instanceof TextView) {
            // A TextView's line breaks become " / ".
            return ((TextView) view).getText().toString().replace("\n", " / ");
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = shownText(((ViewGroup) view).getChildAt(i));
                // The separator goes only between non-empty parts: children giving "A", "" and "B"
                // yield "A | B". A view that is neither a TextView nor a ViewGroup gives "".
                text.append(text.length() > 0 && child.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    /**
     * Prints every ad event on stdout as it happens.
     */
    private static class PrintingAdsListener implements IAdsComponentListener {
        public void onAdsError(String errorMessage) { System.out.println("ads: error " + errorMessage); }
        public void onPauseContentRequested() { System.out.println("ads: pause content requested"); }
        public void onResumeContentRequested() { System.out.println("ads: resume content requested"); }
        public void onAdsLoaded() { System.out.println("ads: loaded"); }
        public void onAdsStarted() { System.out.println("ads: started"); }
        public void onAdsPaused() { System.out.println("ads: paused"); }
        public void onAdsResumed() { System.out.println("ads: resumed"); }
        public void onAdsTrackProgress(int progress) { System.out.println("ads: progress " + progress); }
    }
}
