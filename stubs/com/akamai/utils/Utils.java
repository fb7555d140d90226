// Stand-in for the video player SDK that hosts the plug-ins: its helpers.
package com.akamai.utils;

import android.content.Context;

public class Utils {
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
