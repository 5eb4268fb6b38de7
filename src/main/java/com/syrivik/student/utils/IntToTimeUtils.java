/*
 * Formats a millisecond count for playback, dropping partial seconds. 125000 gives "02:05" and
 * 3725000 gives "1:02:05"; hours are not wrapped, so 90000000 gives "25:00:00".
 */
package com.syrivik.student.utils;

import java.util.Locale;

public class IntToTimeUtils {

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
