// Stand-in for the IMA ad SDK (no registry here serves it): a plain ad service that reads a VAST
// document and plays its first media file, with only the members the ads plug-in calls.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one ad. Events go through the UI thread's queue, never from inside the player's callback
 * loop; destroy stops playback, not events already queued.
 */
public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final AdEvent.AdEventType[] QUARTILES = {
            AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
    private final VideoAdPlayer mPlayer;
    private final String mMediaUrl;
    private int mQuartilesSent = 0;

    private final Runnable mTrackProgress = new Runnable() {
        @Override
        public void run() {
            VideoProgressUpdate progress = mPlayer.getAdProgress();
            // Quartiles go out only as AdEvents here; the IMA SDK also pings the VAST tracking
            // URLs for them and for impressions, which this stub never does.
            while (mQuartilesSent < QUARTILES.length && progress.getDurationMs() > 0
                    && progress.getCurrentTimeMs() * 4 >= progress.getDurationMs() * (mQuartilesSent + 1)) {
                send(QUARTILES[mQuartilesSent++]);
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    AdsManager(VideoAdPlayer player, String mediaUrl) {
        mPlayer = player;
        mMediaUrl = mediaUrl;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    /**
     * There is no init taking AdsRenderingSettings here, so the mime-type and bitrate preferences
     * that the IMA SDK would apply cannot be set.
     */
    public void init() {
        mPlayer.addCallback(this);
        mPlayer.loadAd(mMediaUrl);
        send(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        mPlayer.playAd();
    }

    public void pause() {
        mPlayer.pauseAd();
    }

    public void resume() {
        mPlayer.resumeAd();
    }

    public void destroy() {
        mHandler.removeCallbacks(mTrackProgress);
        mPlayer.removeCallback(this);
        mPlayer.stopAd();
    }

    @Override
    public void onPlay() {
        send(AdEvent.AdEventType.STARTED);
        trackProgress(true);
    }

    @Override
    public void onPause() {
        trackProgress(false);
        send(AdEvent.AdEventType.PAUSED);
    }

    @Override
    public void onResume() {
        send(AdEvent.AdEventType.RESUMED);
        trackProgress(true);
    }

    @Override
    public void onEnded() {
        trackProgress(false);
        send(AdEvent.AdEventType.COMPLETED);
        send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    @Override
    public void onError() {
        trackProgress(false);
        final AdErrorEvent error = new AdErrorEvent(new AdError("Ad playback failed: " + mMediaUrl));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
                    listener.onAdError(error);
                }
            }
        });
    }

    private void trackProgress(boolean playing) {
        mHandler.removeCallbacks(mTrackProgress);
        if (playing) {
            mHandler.postDelayed(mTrackProgress, PROGRESS_INTERVAL_MS);
        }
    }

    private void send(AdEvent.AdEventType type) {
        final AdEvent event = new AdEvent(type);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AdEvent.AdEventListener listener : new ArrayList<>(mEventListeners)) {
                    listener.onAdEvent(event);
                }
            }
        });
    }
}
