/*
 * Wraps android.util.Log under the fixed tag QlMobile unless a tag is passed. Each one-argument
 * method forwards to its tagged form, and every level writes only while the shared static isPrint
 * is true, so clearing it silences all levels at once.
 */
package com.sellalia.utils;

import android.util.Log;

/**
 * The app's log. Output is on while {@link #isPrint} is true (QLOptionsSDK.setPrintLog).
 */
public final class Logger {

    private static final String TAG = "QlMobile";

    public static boolean isPrint = true;

    private Logger() {
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        if (isPrint) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (isPrint) Log.i(tag, String.valueOf(msg));
    }

    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    public static void verbose(String tag, String msg) {
        if (isPrint) Log.v(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (isPrint) Log.e(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    /**
     * log writes at warning level (Log.w), not debug.
     */
    public static void log(String tag, String msg) {
        if (isPrint) Log.w(tag, String.valueOf(msg));
    }
}
