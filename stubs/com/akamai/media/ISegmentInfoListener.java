// Stand-in for the video player SDK that hosts the plug-ins: the listener for stream segment data.
package com.akamai.media;

public interface ISegmentInfoListener {
    /** Event 1: a segment's bytes, with its URL. */
    boolean onPlayerExtendedEvent(int eventType, String segmentUrl, byte[] data);

    /** Event 2: the playback offset, in ms, within the segment at that URL. */
    boolean onPlayerExtendedEvent(int eventType, String segmentUrl, int offsetMs);
}
