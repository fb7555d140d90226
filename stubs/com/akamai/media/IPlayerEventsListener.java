// Stand-in for the video player SDK that hosts the plug-ins: the listener for its player events.
package com.akamai.media;

public interface IPlayerEventsListener {
    boolean onPlayerEvent(int eventType);

    boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2);
}
