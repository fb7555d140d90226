// Stand-in for the IMA ad SDK (no registry here serves it): a plain ad service that reads a VAST
// document and plays its first media file, with only the members the ads plug-in calls.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    private static final Pattern MEDIA_FILE =
            Pattern.compile("<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:]]>)?\\s*</MediaFile>", Pattern.DOTALL);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    /** Reads the VAST document off the UI thread; the answer comes back on the UI thread. */
    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String mediaUrl;
                try {
                    mediaUrl = readMediaFile(request.getAdTagUrl());
                } catch (Exception e) {
                    final AdErrorEvent error = new AdErrorEvent(new AdError("Ad request failed: " + e.getMessage()));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
                                listener.onAdError(error);
                            }
                        }
                    });
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdsManagerLoadedEvent loaded = new AdsManagerLoadedEvent(
                                new AdsManager(request.getAdDisplayContainer().getPlayer(), mediaUrl));
                        for (AdsLoadedListener listener : mLoadedListeners) {
                            listener.onAdsManagerLoaded(loaded);
                        }
                    }
                });
            }
        }, "ads-loader").start();
    }

    /** Content has ended; post-rolls would be asked for here, and this stand-in plays none. */
    public void contentComplete() {
    }

    /**
     * Unlike the IMA SDK, which parses the VAST itself, follows wrapper tags and chooses among
     * media files, this stub fetches one document and takes the first MediaFile element's text by
     * pattern, with any CDATA stripped.
     */
    private static String readMediaFile(String adTagUrl) throws Exception {
        if (adTagUrl == null) {
            throw new IllegalArgumentException("no ad tag URL");
        }
        ByteArrayOutputStream vast = new ByteArrayOutputStream();
        try (InputStream in = new URL(adTagUrl).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                vast.write(buffer, 0, n);
            }
        }
        Matcher m = MEDIA_FILE.matcher(new String(vast.toByteArray(), StandardCharsets.UTF_8));
        // A wrapper document, which IMA would follow to the next ad tag, has no MediaFile of its
        // own and fails here as an ad error.
        if (!m.find()) {
            throw new IllegalStateException("no MediaFile in the VAST document");
        }
        return m.group(1);
    }
}
