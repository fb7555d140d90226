/*
 * Wraps one TrackingVideoView and an overlay FrameLayout in a RelativeLayout so the same video
 * view plays both ads, driven through the VideoAdPlayer methods, and content, driven through
 * pauseContent, resumeContent and play. Ad calls such as loading, playing, pausing, progress and
 * callback registration are forwarded straight to the video view, which reports its state changes
 * to the registered callbacks. Before an ad, pauseContent records the content position and stops
 * playback; afterwards resumeContent seeks back to it and starts again. The mIsContentPlaying
 * flag, set by resumeContent and cleared by playAd, decides whether a tap on the video toggles
 * playback.
 */
package com.akamai.ads.ImaSDK;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public class AdsPlayerHolder extends RelativeLayout implements VideoAdPlayer {

    private TrackingVideoView mTrackingVideoView = null;
    /**
     * Overlay handed to the ad SDK through getUiContainer for its ad UI, and the view whose layout
     * params resizeVideo sizes to the video's aspect ratio.
     */
    private FrameLayout mAdUiContainer = null;
    /**
     * Content position in milliseconds stored by pauseContent, kept through playAd for
     * resumeContent. -1 means nothing is saved.
     */
    private int mSavedContentPosition = -1;
    /**
     * True after resumeContent until the next playAd; while true, taps on the video are not turned
     * into play or pause.
     */
    private boolean mIsContentPlaying = false;


    /**
     * @param context The {@link Context} to create the ContentPlayer in.
     */
    public AdsPlayerHolder(Context context) {
        super(context);
        // init must run before resizeVideo, which returns at once when the layout has no children.
        init();
        resizeVideo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeVideo();
    }

    /**
     * Initializes the ContentPlayer.
     */
    private void init() {
        Log.d("Url Options", "AdEvent - Initializing holder");
        LayoutParams videoLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTrackingVideoView = new TrackingVideoView(getContext());
        mTrackingVideoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps toggle playback only while an ad rather than content is playing; returning
                // false leaves the touch event unconsumed.
                if(!mIsContentPlaying){
                    mTrackingVideoView.togglePlayback();
                }
                return false;
            }
        });
        addView(mTrackingVideoView, videoLayoutParams);

        // We need an overlay so the ad UI controls are drawn on top of the video.
        mAdUiContainer = new FrameLayout(getContext());
        addView(mAdUiContainer, videoLayoutParams);
    }

    public void showVideoAdsLayer() {
        mTrackingVideoView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        this.requestLayout();
        this.forceLayout();
    }

    public void hideVideoAdsLayer() {
        mTrackingVideoView.setVisibility(View.GONE);
        setVisibility(View.GONE);
        this.requestLayout();
        this.forceLayout();
    }

    @Override
    public void playAd() {
        // Clearing the flag here lets taps pause and resume the ad.
        mIsContentPlaying = false;
        mTrackingVideoView.start();
    }

    @Override
    public void loadAd(String s) {
        mTrackingVideoView.setVideoPath(s);
    }

    @Override
    public void stopAd() {
        mTrackingVideoView.stopPlayback();
    }

    @Override
    public void pauseAd() {
        mTrackingVideoView.pause();
    }

    @Override
    public void resumeAd() {
        mTrackingVideoView.start();
    }

    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        mTrackingVideoView.addCallback(videoAdPlayerCallback);
    }

    @Override
    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        mTrackingVideoView.removeCallback(videoAdPlayerCallback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        int duration = mTrackingVideoView.getDuration();
        // A duration of zero or less means the media is not prepared yet, so the SDK gets
        // VIDEO_TIME_NOT_READY; once prepared, 5000 ms into a 30000 ms ad reports (5000, 30000).
        if (duration > 0) {
            return new VideoProgressUpdate(mTrackingVideoView.getCurrentPosition(), duration);
        }
        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    @Override
    public ViewGroup getUiContainer() {
        return mAdUiContainer;
    }

    public boolean ismIsContentPlaying() {
        return mIsContentPlaying;
    }

    public void pauseContent() {
        // The position is read before stopPlayback, and playback is stopped rather than paused so
        // the view can load the ad.
        mSavedContentPosition = mTrackingVideoView.getCurrentPosition();
        mTrackingVideoView.stopPlayback();
    }

    public void resumeContent() {
        // Setting the flag first means taps are ignored as soon as content resumes.
        mIsContentPlaying = true;
        mTrackingVideoView.seekTo(mSavedContentPosition);
        play();
    }

    public void play() {
        mTrackingVideoView.start();
    }

    public void savePosition() {
        // Same as pauseContent, so it also stops playback, not only records the position.
        pauseContent();
    }

    public int getSavedPosition() {
        // Milliseconds, or -1 if pauseContent has never run.
        return mSavedContentPosition;
    }

    public void setCompletionCallback(TrackingVideoView.TrackingVideoCallback completionCallback) {
        mTrackingVideoView.setmCompleteCallback(completionCallback);
    }

    public void resizeVideo(){
        // Nothing to size before init has added the children.
        if ( getChildCount() <= 0 ) {
            return;
        }
        // The holder's size from its last measure pass; both are 0 before the first layout.
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        int displayWidth;
        int displayHeight;

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Hidden children are skipped, so hideVideoAdsLayer turns this into a no-op for the
            // video view.
            if (view.getVisibility() != VISIBLE) continue;

            displayWidth = view.getMeasuredWidth();
            displayHeight = view.getMeasuredHeight();

            // Children are visited in order of addition, the video view first, so the loop stops
            // when it reaches the overlay or any other non-video child.
            if (!(view instanceof TrackingVideoView))
                return;
            int videoHeight = ((TrackingVideoView)view).getVideoHeight();
            int videoWidth = ((TrackingVideoView)view).getVideoWidth();

            // Video size is 0 until onPrepared, so the overlay is only resized once the media is
            // known; it is fitted to the whole screen, not to this layout.
            if (videoWidth > 0 && videoHeight > 0) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                calculateDstRect(videoWidth, videoHeight, displayMetrics.widthPixels, displayMetrics.heightPixels, mAdUiContainer);
            }

            if (videoWidth > 0 && videoHeight > 0) {
                // Cross-multiplying compares aspect ratios without division; a 1920x1080 video in
                // a 1000x1000 child gives 1920000 > 1080000, so displayHeight becomes
                // 1000*1080/1920 = 562.
                if (videoWidth * displayHeight > displayWidth * videoHeight) {
                    // Width is the furthest edge.
                    displayHeight = displayWidth * videoHeight / videoWidth;
                }
                else if (videoWidth * displayHeight < displayWidth * videoHeight) {
                    // Height is the furthest edge.
                    displayWidth = displayHeight * videoWidth / videoHeight;
                }
            }

            // Offsets that center the fitted box, e.g. (1000 - 562) / 2 = 219 vertically in a
            // 1000-pixel-high holder.
            int xPos = (width - displayWidth) / 2;
            int yPos = (height - displayHeight) / 2;
            int xPosBottomRight = xPos + displayWidth;
            int yPosBottomRight = yPos + displayHeight;
        }
    }

    /**
     * Fits a src-sized box inside dst while keeping its aspect ratio, writing the result into
     * view's existing layout params without requesting a layout; view must already have params. A
     * 1920x1080 video on a 1080x1920 screen has ratio 1.78 > 0.56, giving width 1080 and height
     * (int)(1080 / 1.78) = 607.
     */
    public void calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, View view){
        // Float casts keep the ratio from being truncated by integer division.
        float srcAspectRatio = (float) srcWidth / (float)srcHeight;
        float dstAspectRatio = (float) dstWidth / (float)dstHeight;

        if (srcAspectRatio > dstAspectRatio) {
            view.getLayoutParams().width = dstWidth;
            view.getLayoutParams().height =  (int) (dstWidth / srcAspectRatio);
        } else {
            view.getLayoutParams().width = (int) ((float) dstHeight * srcAspectRatio);
            view.getLayoutParams().height = dstHeight;
        }
    }
}
