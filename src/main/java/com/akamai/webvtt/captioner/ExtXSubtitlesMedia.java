/*
 * Holds a rendition's name, language, URI and default flag, filled by setters after construction;
 * until set, they are null or false.
 */
package com.akamai.webvtt.captioner;

/**
 * One subtitles rendition: an #EXT-X-MEDIA:TYPE=SUBTITLES entry of a master playlist, or a WebVTT
 * file given by the app.
 */
public class ExtXSubtitlesMedia {
    private String mName;
    private String mLanguage;
    private String mUri;
    private boolean mDefault;

    public void setName(String name) {
        mName = name;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Captioner stores a URI already resolved against the master playlist; for a file added by the
     * app, the caller supplies it.
     */
    public void setUri(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    /**
     * selectDefaultLanguage prefers the first rendition with this flag.
     */
    public void setDefault(boolean isDefault) {
        mDefault = isDefault;
    }

    public boolean isDefault() {
        return mDefault;
    }
}
