// Stand-in for the IMA ad SDK (no registry here serves it): a plain ad service that reads a VAST
// document and plays its first media file, with only the members the ads plug-in calls.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer mPlayer;

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    /** The ad UI would be drawn here; this stand-in draws none. */
    public void setAdContainer(ViewGroup container) {
    }

    VideoAdPlayer getPlayer() {
        return mPlayer;
    }
}
