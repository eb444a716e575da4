/*
 * Formats the current local time to millisecond precision.
 */
package com.sellalia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** Now as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getCurrentTime() {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
