/*
 * Two time helpers: the wall clock in seconds, and a formatter for elapsed time.
 */
package com.mivenia.xspeed.utils;

import java.util.Locale;

public class DateUtil {

    /**
     * The current time in whole seconds since the epoch, the clock UserVo's expiry is kept in.
     */
    public static long getDateSecond() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Formats elapsed milliseconds as "HH:MM:SS", dropping the part under a second. For example,
     * 65,000 gives "00:01:05". Hours keep counting past 24.
     */
    public static String formatTicker(long elapsedMs) {
        // Integer division truncates: 3,725,999 ms is 3725 s and gives "01:02:05", while
        // 90,000,000 ms gives "25:00:00". Locale.US keeps ASCII digits whatever the device locale.
        long seconds = elapsedMs / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
