// Stand-in for the video player SDK that hosts the plug-ins: what the plug-ins ask of the player.
package com.akamai.media;

import android.view.View;

public interface VideoPlayerView {
    boolean isLive();

    long getTimePositionMS();

    /** Seconds. */
    int getPositionInDVR();

    String getStreamUrl();

    int getHeight();

    int[] getLocationOnScreen();

    int getVideoWidth();

    int getVideoHeight();

    /** Seconds. */
    int getDuration();

    AMPFeed getFeed();

    boolean isResumingAfterActivityResume();

    int getFullScreenMode();

    void setFullScreenMode(int mode);

    View getProgressBarControl();

    void resume();

    /** Adds a listener to those already set; each event goes to all of them. */
    void setEventsListener(IPlayerEventsListener listener);

    void setSegmentInfoListener(ISegmentInfoListener listener);
}
