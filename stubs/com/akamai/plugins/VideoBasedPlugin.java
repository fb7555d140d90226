// Stand-in for the video player SDK that hosts the plug-ins: a plug-in that plays video of its own.
package com.akamai.plugins;

public interface VideoBasedPlugin {
    boolean isPluginActive();

    boolean isPluginPlaying();

    void pausePluginContent();

    void resumePluginContent();
}
