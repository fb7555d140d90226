/*
 * Checks that TrackingVideoView reports its own play-state changes to the VideoAdPlayer callbacks
 * added to it.
 */
package com.akamai.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.akamai.ads.ImaSDK.TrackingVideoView;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingVideoViewTest {
    @Test
    public void playStateChangesBecomeAdPlayerCallbacks() {
        List<String> calls = new ArrayList<>();
        TrackingVideoView view = new TrackingVideoView(RuntimeEnvironment.getApplication());
        view.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
            public void onPlay() { calls.add("play"); }
            public void onPause() { calls.add("pause"); }
            public void onResume() { calls.add("resume"); }
            public void onEnded() { calls.add("ended"); }
            public void onError() { calls.add("error"); }
        });
        // Traced against the expected list: a second start while playing adds nothing, pause gives
        // pause, and togglePlayback from paused gives resume. Completion gives ended, and a start
        // after completion or after an error counts as play, not resume.
        view.start();
        view.start();
        view.pause();
        view.togglePlayback();
        shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
        view.start();
        shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        view.start();
        assertEquals(asList("play", "pause", "resume", "ended", "play", "error", "play"), calls);
    }
}
