/*
 * Reads a platform dimension by its resource name.
 */
package com.akamai.webvtt.captioner.ui;

import android.content.Context;
import android.content.res.Resources;

public class UiUtils {
    /** The system's status bar height in pixels, 0 when it has none. */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 for a name that isn't found, hence the 0 fallback.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
