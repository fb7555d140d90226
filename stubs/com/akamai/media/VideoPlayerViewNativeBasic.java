// Stand-in for the video player SDK that hosts the plug-ins: the same player in native-basic mode.
package com.akamai.media;

import android.content.Context;

public class VideoPlayerViewNativeBasic extends VideoPlayerViewSoftware {
    public VideoPlayerViewNativeBasic(Context context) {
        super(context);
    }
}
