/*
 * One static formatter; minutes are not capped, so an hour shows as "60:00".
 */
package com.Pelretor.suaraMUSIKPERSIB;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Returns the time in milliseconds as minutes and seconds, "m:ss" (0 gives "0:00").
     */
    public static String format(int millis) {
        // 125999 ms truncates to 125 s, and 125 / 60 and 125 % 60 give "2:05"; Locale.US keeps the
        // digits ASCII on every device.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
