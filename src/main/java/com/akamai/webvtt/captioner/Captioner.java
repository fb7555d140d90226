/*
 * Keeps a stream's subtitle renditions and the cues of the selected one behind this object's
 * monitor, while network reads run outside the lock. processMainList replaces the rendition list.
 * Each selection clears the cues, bumps the load generation and starts a daemon thread that reads
 * the URI and adds cues only while its generation is still current. getTextForPosition then
 * answers from the cues loaded so far.
 */
package com.akamai.webvtt.captioner;

import android.util.Log;

import com.akamai.webvtt.parser.WebVttCue;
import com.akamai.webvtt.parser.WebVttParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a stream's subtitles renditions and loads the selected one off the UI thread: a subtitles
 * media playlist of WebVTT segments, re-read each target duration while it is live, or a WebVTT
 * file. All its methods may be called from any thread.
 */
public class Captioner {
    private static final String TAG = "CCPlugin.Captioner";
    /**
     * An attribute is a name of capitals, digits and hyphens, then a quoted value or a value
     * running to the next comma. With NAME="English, US" the value keeps its comma.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final ArrayList<ExtXSubtitlesMedia> mMedia = new ArrayList<ExtXSubtitlesMedia>();
    private final List<WebVttCue> mCues = new ArrayList<WebVttCue>();
    private ExtXSubtitlesMedia mSelected = null;
    /** Counts loads started and stops; a load whose number has passed ends. */
    private int mLoadGeneration = 0;

    /** Reads the master playlist's subtitles renditions; false when it has none or can't be read. */
    public boolean processMainList(String url) {
        // The result is built without the lock and swapped in only after a full read, so a failed
        // read keeps the earlier renditions.
        ArrayList<ExtXSubtitlesMedia> found = new ArrayList<ExtXSubtitlesMedia>();
        try {
            URL playlistUrl = new URL(url);
            for (String line : read(playlistUrl).split("\r?\n")) {
                if (!line.startsWith("#EXT-X-MEDIA:")) {
                    continue;
                }
                Map<String, String> attributes = new HashMap<String, String>();
                Matcher m = ATTRIBUTE.matcher(line.substring("#EXT-X-MEDIA:".length()));
                while (m.find()) {
                    // Quotes are stripped so values compare plainly; when an attribute repeats,
                    // the last one wins.
                    attributes.put(m.group(1), m.group(2).replace("\"", ""));
                }
                if ("SUBTITLES".equals(attributes.get("TYPE")) && attributes.containsKey("URI")) {
                    ExtXSubtitlesMedia media = new ExtXSubtitlesMedia();
                    media.setName(attributes.get("NAME"));
                    media.setLanguage(attributes.get("LANGUAGE"));
                    media.setDefault("YES".equals(attributes.get("DEFAULT")));
                    // A relative URI such as subs/en.m3u8 resolves against the master playlist's
                    // directory.
                    media.setUri(new URL(playlistUrl, attributes.get("URI")).toString());
                    found.add(media);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + url + ": " + e);
            return false;
        }
        synchronized (this) {
            // Replacing the list leaves the current selection and its loader running.
            mMedia.clear();
            mMedia.addAll(found);
        }
        return !found.isEmpty();
    }

    /** Selects the DEFAULT=YES rendition, else the first one. */
    public void selectDefaultLanguage() {
        ExtXSubtitlesMedia choice = null;
        synchronized (this) {
            for (ExtXSubtitlesMedia media : mMedia) {
                if (media.isDefault()) {
                    choice = media;
                    break;
                }
            }
            // With no renditions nothing is selected and no loader starts.
            if (choice == null && !mMedia.isEmpty()) {
                choice = mMedia.get(0);
            }
        }
        if (choice != null) {
            select(choice);
        }
    }

    public synchronized ArrayList<String> getLanguages() {
        ArrayList<String> languages = new ArrayList<String>();
        for (ExtXSubtitlesMedia media : mMedia) {
            languages.add(media.getLanguage());
        }
        return languages;
    }

    public synchronized void selectLanguage(String languageId) {
        // The match is exact and case-sensitive, the first match wins, and an unknown language
        // changes nothing.
        int index = getIndexByLanguage(languageId);
        if (index >= 0) {
            select(mMedia.get(index));
        }
    }

    public synchronized String getCurrentLanguage() {
        return mSelected == null ? null : mSelected.getLanguage();
    }

    public synchronized int getIndexByLanguage(String languageId) {
        for (int i = 0; i < mMedia.size(); i++) {
            if (mMedia.get(i).getLanguage() != null && mMedia.get(i).getLanguage().equals(languageId)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds one WebVTT file as a language and selects it. */
    public void loadVTTUrl(ExtXSubtitlesMedia media) {
        synchronized (this) {
            // The rendition is appended even if an equal one is already listed.
            mMedia.add(media);
        }
        select(media);
    }

    /** A new element for each cue of the selected language with start <= ms < end, in cue order. */
    public synchronized ArrayList<VisibleCueElement> getTextForPosition(long ms) {
        ArrayList<VisibleCueElement> visible = new ArrayList<VisibleCueElement>();
        for (WebVttCue cue : mCues) {
            // The start is inclusive and the end exclusive, so a 1000–3000 cue shows at 1000 but
            // not at 3000. Each call makes new elements, so layout set on earlier ones is not
            // carried over.
            if (cue.getCueTimings().getStartTime().getMilliseconds() <= ms
                    && ms < cue.getCueTimings().getEndTime().getMilliseconds()) {
                visible.add(new VisibleCueElement(cue));
            }
        }
        return visible;
    }

    /** Ends loading and the re-reads of a live playlist; the cues loaded stay. */
    public synchronized void stop() {
        // The running loader sees a stale generation at its next check; one sleeping between
        // re-reads ends only after its sleep.
        mLoadGeneration++;
    }

    private synchronized void select(final ExtXSubtitlesMedia media) {
        mSelected = media;
        // The old cues go at once, so nothing shows until the new loader adds some.
        mCues.clear();
        final int generation = ++mLoadGeneration;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(media.getUri(), generation);
            }
        }, "captioner-loader");
        // Daemon, so a loader waiting on a live playlist does not keep the process alive.
        loader.setDaemon(true);
        loader.start();
    }

    private void load(String uri, int generation) {
        Set<String> segmentsRead = new HashSet<String>();
        try {
            URL url = new URL(uri);
            // Checked before each read. addCues checks again, so cues from a load replaced during
            // a read are dropped.
            while (isLoading(generation)) {
                String text = read(url);
                // Text that is not a playlist is taken as a single WebVTT file and parsed once.
                if (!text.startsWith("#EXTM3U")) {
                    addCues(WebVttParser.parse(text), generation);
                    return;
                }
                // Ten seconds when the playlist has no target duration tag.
                long targetDurationS = 10;
                boolean ended = false;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        targetDurationS = Long.parseLong(line.substring("#EXT-X-TARGETDURATION:".length()).trim());
                    } else if (line.startsWith("#EXT-X-ENDLIST")) {
                        ended = true;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        URL segment = new URL(url, line);
                        // Each segment URL is read once across re-reads, so a live refresh adds
                        // only the new segments.
                        if (segmentsRead.add(segment.toString())) {
                            addCues(WebVttParser.parse(read(segment)), generation);
                        }
                    }
                }
                // An end-list tag means the playlist is complete, so one pass is enough.
                if (ended) {
                    return;
                }
                // With TARGETDURATION:6 the playlist is read again about every 6 s plus the time
                // the reads take.
                Thread.sleep(targetDurationS * 1000);
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            // Any failure ends this loader; cues it already added stay.
            Log.e(TAG, "Can't load captions from " + uri + ": " + e);
        }
    }

    private synchronized boolean isLoading(int generation) {
        return generation == mLoadGeneration;
    }

    private synchronized void addCues(List<WebVttCue> cues, int generation) {
        if (isLoading(generation)) {
            mCues.addAll(cues);
        }
    }

    private static String read(URL url) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = url.openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
        }
        // The whole body is decoded as UTF-8 at once, so multi-byte characters split across reads
        // decode correctly.
        return new String(content.toByteArray(), StandardCharsets.UTF_8);
    }
}

