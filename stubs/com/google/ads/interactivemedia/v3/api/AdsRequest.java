// Stand-in for the IMA ad SDK (no registry here serves it): a plain ad service that reads a VAST
// document and plays its first media file, with only the members the ads plug-in calls.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    private String mAdTagUrl;
    private AdDisplayContainer mAdDisplayContainer;

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        mAdDisplayContainer = container;
    }

    /** Only pre-rolls are played here, so content progress is never asked for. */
    public void setContentProgressProvider(ContentProgressProvider provider) {
    }

    String getAdTagUrl() {
        return mAdTagUrl;
    }

    AdDisplayContainer getAdDisplayContainer() {
        return mAdDisplayContainer;
    }
}
