// Stand-in for the video player SDK that hosts the plug-ins: a player that decodes nothing. It holds
// the state a real player would and delivers its events to the plug-ins; the app plays its part.
package com.akamai.media;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerViewSoftware extends View implements VideoPlayerView {
    private final List<IPlayerEventsListener> mEventsListeners = new ArrayList<>();
    private final List<ISegmentInfoListener> mSegmentInfoListeners = new ArrayList<>();
    private final ProgressBar mProgressBar;
    private String mStreamUrl;
    private long mPositionMS;
    private boolean mLive;
    private int mPositionInDVR;
    private int mVideoWidth = 1280;
    private int mVideoHeight = 720;
    private int mDuration;
    private AMPFeed mFeed;
    private int mFullScreenMode;
    private boolean mContentPlaying;

    public VideoPlayerViewSoftware(Context context) {
        super(context);
        mProgressBar = new ProgressBar(context);
    }

    /** Loads the stream (event 8); content starts unless a listener holds it back at event 13. */
    public void play(String streamUrl) {
        mStreamUrl = streamUrl;
        sendEvent(8);
        mContentPlaying = sendEvent(13);
    }

    public boolean sendEvent(int eventType) {
        boolean handled = true;
        for (IPlayerEventsListener listener : new ArrayList<>(mEventsListeners)) {
            handled &= listener.onPlayerEvent(eventType);
        }
        return handled;
    }

    /** A position update (event 0). */
    public void setPosition(long positionMS) {
        mPositionMS = positionMS;
        sendEvent(0);
    }

    /** A finished seek (event 10). */
    public void seekTo(long positionMS) {
        mPositionMS = positionMS;
        sendEvent(10);
    }

    public void sendSegment(String segmentUrl, byte[] data) {
        for (ISegmentInfoListener listener : mSegmentInfoListeners) {
            listener.onPlayerExtendedEvent(1, segmentUrl, data);
        }
    }

    public void sendSegmentPosition(String segmentUrl, int offsetMs) {
        for (ISegmentInfoListener listener : mSegmentInfoListeners) {
            listener.onPlayerExtendedEvent(2, segmentUrl, offsetMs);
        }
    }

    public boolean isContentPlaying() {
        return mContentPlaying;
    }

    public void setLive(boolean live, int positionInDVR) {
        mLive = live;
        mPositionInDVR = positionInDVR;
    }

    public void setDuration(int seconds) {
        mDuration = seconds;
    }

    public void setFeed(AMPFeed feed) {
        mFeed = feed;
    }

    @Override
    public boolean isLive() {
        return mLive;
    }

    @Override
    public long getTimePositionMS() {
        return mPositionMS;
    }

    @Override
    public int getPositionInDVR() {
        return mPositionInDVR;
    }

    @Override
    public String getStreamUrl() {
        return mStreamUrl;
    }

    @Override
    public int[] getLocationOnScreen() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public AMPFeed getFeed() {
        return mFeed;
    }

    @Override
    public boolean isResumingAfterActivityResume() {
        return false;
    }

    @Override
    public int getFullScreenMode() {
        return mFullScreenMode;
    }

    @Override
    public void setFullScreenMode(int mode) {
        mFullScreenMode = mode;
    }

    @Override
    public View getProgressBarControl() {
        return mProgressBar;
    }

    @Override
    public void resume() {
        mContentPlaying = true;
    }

    @Override
    public void setEventsListener(IPlayerEventsListener listener) {
        mEventsListeners.add(listener);
    }

    @Override
    public void setSegmentInfoListener(ISegmentInfoListener listener) {
        mSegmentInfoListeners.add(listener);
    }
}
