/*
 * Extends the platform VideoView so it hears its own MediaPlayer completion, error and prepared
 * events and keeps a three-state playback record. start, pause, stopPlayback and those events
 * update the state and fan the change out to every registered ad-SDK callback: start after a pause
 * reports onResume, start after a stop reports onPlay. One extra TrackingVideoCallback also hears
 * completion, errors and preparation. The video size captured in onPrepared drives onMeasure,
 * which shrinks one dimension to keep the video's aspect ratio.
 */
package com.akamai.ads.ImaSDK;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class TrackingVideoView extends VideoView
        implements MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnPreparedListener {

    /**
     * Duplicates are allowed and each registration is notified separately; removeCallback drops
     * one matching entry.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);
    private TrackingVideoCallback mCompleteCallback = null;
    /**
     * Starts as STOPPED so the first start reports onPlay rather than onResume.
     */
    private PlaybackState mPlayBackState = PlaybackState.STOPPED;
    /**
     * Stay 0 until onPrepared; onMeasure and AdsPlayerHolder.resizeVideo treat 0 as an unknown
     * size.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight =0;

    /**
     * Creates a new video view.
     */
    public TrackingVideoView(Context context) {
        super(context);
        // Registered through super because this class's own setOnCompletionListener override
        // throws.
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
        super.setOnPreparedListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The state is reset before any callback runs, so a callback that calls start reports
        // onPlay.
        onStop();
        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onEnded();
        }
        if (mCompleteCallback != null) {
            mCompleteCallback.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Unlike onCompletion, ad callbacks hear the error before the state is reset.
        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onError();
        }
        onStop();
        if (mCompleteCallback != null) {
            mCompleteCallback.onVideoError();
        }

        // Returning true marks the error as handled, so the MediaPlayer does not also invoke the
        // completion listener.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        // forceLayout marks the view so its next measure uses the new video size.
        forceLayout();
        invalidate();
        if (mCompleteCallback != null) {
            mCompleteCallback.onVideoPrepared();
        }
    }

    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        mAdCallbacks.add(callback);
    }

    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        mAdCallbacks.remove(callback);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // Blocks replacing the completion listener set in the constructor, which the tracking
        // depends on; use setmCompleteCallback instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Sets a callback to be notified of when media playback has completed for the current media
     * file.
     */
    public void setmCompleteCallback(TrackingVideoCallback completeCallback) {
        this.mCompleteCallback = completeCallback;
    }

    /**
     * Stops playback and releases any resources associated with the media file. Calling any method
     * after this point results in undefined behavior.
     */
    @Override
    public void stopPlayback() {
        super.stopPlayback();
        // Every stop path ends in STOPPED, so the next start reports onPlay.
        onStop();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    private void onStop() {
        if (mPlayBackState == PlaybackState.STOPPED) {
            return;
        }
        mPlayBackState = PlaybackState.STOPPED;
    }

    /**
     * Toggles playback between playing and paused for the current media file.
     */
    public void togglePlayback() {
        // From PLAYING this pauses; from PAUSED or STOPPED it starts, which reports onResume or
        // onPlay accordingly.
        switch (mPlayBackState) {
            case PLAYING:
                pause();
                break;
            case PAUSED:
            case STOPPED:
                start();
                break;
        }
    }

    @Override
    public void start() {
        // The player is started before the state changes, and starting from PLAYING reports
        // nothing, so repeated starts send no duplicate events.
        super.start();

        PlaybackState oldState = mPlayBackState;
        mPlayBackState = PlaybackState.PLAYING;
        switch (oldState) {
            case PAUSED:
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onResume();
                }
                break;
            case STOPPED:
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onPlay();
                }
                break;
        }
    }

    @Override
    public void pause() {
        super.pause();
        // onPause is reported on every call, even when already paused or stopped.
        mPlayBackState = PlaybackState.PAUSED;
        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onPause();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("@@@", "onMeasureview");
        // Ensure the video has non-zero dimensions before usage.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {

            // A 640x480 video in 1000x1000 gives 640000 > 480000, so height becomes 1000*480/640 =
            // 750.
            if (mVideoWidth * height  > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height  < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * An enumeration of the states that the {@link VideoView} can be in.
     */
    private enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING
    }

    /**
     * Single listener set through setmCompleteCallback: onComplete after playback ends,
     * onVideoError after a media error, onVideoPrepared once the video size is known.
     */
    public interface TrackingVideoCallback{
        public void onComplete();

        public void onVideoPrepared();

        public void onVideoError();
    }


}
