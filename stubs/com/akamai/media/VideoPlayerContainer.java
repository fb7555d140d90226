// Stand-in for the video player SDK that hosts the plug-ins: the layout holding player and plug-ins.
package com.akamai.media;

import android.content.Context;
import android.widget.FrameLayout;

public class VideoPlayerContainer extends FrameLayout {
    public VideoPlayerContainer(Context context) {
        super(context);
    }
}
