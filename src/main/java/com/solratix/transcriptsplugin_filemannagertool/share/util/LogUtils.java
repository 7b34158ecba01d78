/*
 * Passes the tag and message straight to android.util.Log at debug level.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.util;

import android.util.Log;

public class LogUtils {
    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
