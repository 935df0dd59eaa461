/*
 * Static logging helpers that write debug, info and error lines under one tag, only while
 * Config.debugMode is true.
 */
package elmetec.lib.log;

import android.util.Log;

import elmetec.lib.config.Config;

/**
 * Log wrapper that stays quiet unless Config.debugMode is on.
 */
public class Logger {
    /**
     * Every line goes out under this one tag, so filtering on it shows all of the library's
     * output.
     */
    private static final String TAG = "elmetec";

    public static void debug(String message) {
        if (Config.debugMode) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (Config.debugMode) {
            Log.i(TAG, message);
        }
    }

    public static void e(String message) {
        if (Config.debugMode) {
            Log.e(TAG, message);
        }
    }
}
