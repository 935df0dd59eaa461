/*
 * Thin wrappers over android.util.Log: errors and warnings go under the tag "CYVIRO", debug texts
 * under the caller's tag.
 */
package kr.co.cyviro.insight.lib.util;

import android.util.Log;

/**
 * Writes the tracker's errors and debug texts to the log.
 */
public class ErrorReporter {
    private static final String TAG = "CYVIRO";

    public static void logError(Exception e, Object source) {
        // Logged under the class name of source, e.g. a callback's class, so source must not be
        // null.
        Log.e(TAG, source.getClass().getName(), e);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logMessage(String msg) {
        // String.valueOf keeps a null message printable as "null".
        Log.w(TAG, String.valueOf(msg));
    }
}
