// Stand-in for the IMA ad SDK (no registry here serves it): a plain ad service that reads a VAST
// document and plays its first media file, with only the members the ads plug-in calls.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    /**
     * Only the types this stub sends; IMA's AdEventType also has others, such as CLICKED and
     * SKIPPED, which never occur here.
     */
    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE,
        PAUSED, RESUMED, COMPLETED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    public AdEventType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "AdEvent[" + mType + "]";
    }
}
