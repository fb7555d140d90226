/*
 * Exercises the player's ads component end to end against a local HTTP server that answers every
 * /vast request with the one-ad VAST below. setUp starts that server and records each raw query in
 * requests. startPlayer builds the player and a listener that logs every event name into calls, so
 * each test asserts on those two lists and on the player state. The tests cover placeholder
 * filling in the ad tag, a failed request, a request that never answers, pause and resume around
 * activity lifecycle calls, and the enable and auto-resume switches. tearDown reloads an empty
 * configuration because ConfigModel is a shared singleton and the error test changes it.
 */
package com.akamai.ads;

import static com.akamai.example.PlayerExample.idle;
import static com.akamai.example.PlayerExample.playAd;
import static com.akamai.example.PlayerExample.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.akamai.ads.ImaSDK.AdsPlayerHolder;
import com.akamai.example.PlayerExample.PlayerApp;
import com.akamai.media.AMPFeed;
import com.akamai.model.ConfigModel;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsComponentTest {
    /**
     * The media URL is padded with spaces, and the pre-roll test expects the ad view's path
     * without them.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
            + "<MediaFile type=\"video/mp4\"> http://ads.invalid/ad.mp4 </MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private final List<String> calls = new ArrayList<>();
    /**
     * Queries are kept raw and still percent-encoded, so the pre-roll test can check exactly how
     * each placeholder was encoded.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;
    private PlayerApp app;
    private VideoView adView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound, after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /vast has a handler, so a request to another path such as /missing gets the
        // server's 404, which the error test relies on.
        server.createContext("/vast", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery());
            byte[] body = VAST.getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the whole body is sent and the exchange can close
            // at once.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ConfigModel.getInstance().load("{}");
    }

    private void startPlayer() {
        app = new PlayerApp(Robolectric.buildActivity(Activity.class).setup().get());
        // The tests rely on this layout: the ads component's first child is an AdsPlayerHolder,
        // and its first child is the VideoView the ad plays in.
        adView = (VideoView) ((ViewGroup) app.ads.getChildAt(0)).getChildAt(0);
        app.ads.setEventsListener(new IAdsComponentListener() {
            public void onAdsError(String errorMessage) { calls.add("error"); }
            public void onPauseContentRequested() { calls.add("pause content"); }
            public void onResumeContentRequested() { calls.add("resume content"); }
            public void onAdsLoaded() { calls.add("loaded"); }
            public void onAdsStarted() { calls.add("started"); }
            public void onAdsPaused() { calls.add("paused"); }
            public void onAdsResumed() { calls.add("resumed"); }
            public void onAdsTrackProgress(int progress) { calls.add("progress " + progress); }
        });
    }

    @Test
    public void prerollPlaysWithItsPlaceholdersFilledAndContentResumes() throws Exception {
        startPlayer();
        app.player.setFeed(new AMPFeed("{\"media\": {\"title\": \"My clip\", \"id\": \"\"}}"));
        // The regex below checks each placeholder form. #{now} must give 13 digits. #{media.title}
        // is encoded once (My%20clip) and the encodeURIComponent form twice (My%2520clip). The
        // empty id gives "-", an absent media field leaves its own name, and an unknown name gives
        // nothing. A literal space becomes %20, and player.mode and app.name come from the running
        // environment.
        app.ads.setAdsUrl(base + "/vast?t=#{now}&title=#{media.title}&enc=#{encodeURIComponent(media.title)}"
                + "&id=#{media.id}&none=#{media.none}&x=#{other}&raw=a b&mode=#{player.mode}&app=#{app.name}");
        app.player.play("stream.m3u8");
        // play() holds content back while the pre-roll is requested.
        assertFalse(app.player.isContentPlaying());
        playAd(app.ads, app.player);

        // The last progress 3 comes after resume content, so progress is still reported once the
        // ad has ended.
        assertEquals(asList("loaded", "pause content", "started", "progress 0", "progress 1", "progress 2",
                "progress 3", "resume content", "progress 3"), calls);
        assertTrue(app.player.isContentPlaying());
        assertEquals("http://ads.invalid/ad.mp4", shadowOf(adView).getVideoPath());
        assertTrue(requests.get(0), requests.get(0).matches(
                "t=\\d{13}&title=My%20clip&enc=My%2520clip&id=-&none=media.none&x=&raw=a%20b&mode=Android%20SDK&app=org\\.robolectric\\.default"));
    }

    @Test
    public void adErrorFromTheConfiguredTagReachesTheListenerAndContentResumes() throws Exception {
        // Pre-roll and tag come from configuration here, and /missing makes the ad request fail,
        // so only "error" reaches the listener.
        ConfigModel.getInstance().load("{\"enablePreroll\": true, \"adsUrl\": \"" + base + "/missing\"}");
        startPlayer();
        app.player.play("stream.m3u8");
        assertTrue(waitFor(() -> app.player.isContentPlaying(), 5000));
        assertEquals(asList("error"), calls);

        // the next stream's pre-roll still gets its own ten seconds
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The silent socket takes the connection but never answers. Waiting 5 s first and then
            // 5.1 s after the next play adds up to more than ten seconds since the first stream,
            // so content still held means the wait started again with next.m3u8.
            idle(5000);
            app.ads.setAdsUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/vast");
            app.player.play("next.m3u8");
            idle(5100);
            assertFalse(app.player.isContentPlaying());
        }
    }

    @Test
    public void noAnswerWithinTenSecondsResumesContentAndLateEventsAreDropped() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            startPlayer();
            app.ads.setAdsUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/vast");
            app.player.play("stream.m3u8");
            // Without this timeout, accept would block for good if the player never sent its
            // request.
            silent.setSoTimeout(5000);
            try (Socket request = silent.accept()) {
                // 9.9 s and then 0.2 s more bracket the ten-second limit: content is held just
                // before it and released just after.
                idle(9900);
                assertFalse(app.player.isContentPlaying());
                idle(200);
                assertTrue(app.player.isContentPlaying());

                OutputStream out = request.getOutputStream();
                // This is the late answer: HTTP/1.0 with no length, so closing the stream ends the
                // body.
                out.write(("HTTP/1.0 200 OK\r\n\r\n" + VAST).getBytes(StandardCharsets.UTF_8));
                out.close();
                // The ad still loads into the view after the timeout, but the empty calls list
                // below shows that no listener event was passed on.
                assertTrue(waitFor(() -> shadowOf(adView).getVideoPath() != null, 5000));
                idle(10);
                assertEquals(asList(), calls);
            }
        }
    }

    @Test
    public void adPausesResumesAndReplaysFromTheSavedPositionAfterActivityResume() {
        startPlayer();
        app.ads.setAdsUrl(base + "/vast");
        app.player.play("stream.m3u8");
        assertTrue(waitFor(() -> app.ads.isAdStarted(), 5000));
        // The shadow VideoView never prepares media by itself, so preparation is fired by hand for
        // the ad to count as playing.
        shadowOf(adView).getOnPreparedListener().onPrepared(new MediaPlayer());

        app.ads.pausePluginContent();
        idle(10);
        assertFalse(app.ads.isPluginPlaying());
        app.ads.resumeAd();
        idle(10);
        assertTrue(app.ads.isPluginPlaying());
        assertEquals(asList("loaded", "pause content", "started", "paused", "resumed"), calls);

        // The ad is at 3 s when the activity pauses, and onPause must stop the view and keep that
        // position.
        adView.seekTo(3000);
        app.ads.onPause();
        assertEquals(ShadowVideoView.STOP, shadowOf(adView).getCurrentVideoState());
        // Rewinding and calling playAd again act as the SDK restarting the ad while paused, and
        // onResume must still go back to the saved 3 s and start.
        adView.seekTo(0);
        ((AdsPlayerHolder) app.ads.getChildAt(0)).playAd(); // the ad SDK calls playAd again
        app.ads.onResume();
        assertEquals(3000, adView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(adView).getCurrentVideoState());

        app.ads.onDestroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(adView).getCurrentVideoState());
    }

    @Test
    public void contentProgressAndTheEnableAndAutoResumeSwitches() {
        startPlayer();
        // A duration of 90 comes back as 90000 ms below, while position 5000 stays 5000.
        app.player.setDuration(90);
        app.player.setPosition(5000);
        VideoProgressUpdate progress = app.ads.getContentProgressProvider().getContentProgress();
        assertEquals(5000, progress.getCurrentTimeMs());
        assertEquals(90000, progress.getDurationMs());

        app.ads.setAdsUrl(base + "/vast");
        // With automatic resume off, the listener still hears resume content but the player stays
        // paused.
        app.ads.setResumeVideoAutomatically(false);
        app.player.play("stream.m3u8");
        playAd(app.ads, app.player);
        assertTrue(calls.contains("resume content"));
        assertFalse(app.player.isContentPlaying());

        // With ads disabled, play starts content at once, and requests still holding one entry
        // shows that no second ad request was made.
        app.ads.setAdsEnabled(false);
        app.player.play("stream.m3u8");
        assertTrue(app.player.isContentPlaying());
        assertEquals(1, requests.size());
    }
}
