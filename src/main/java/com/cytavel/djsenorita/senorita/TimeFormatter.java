/*
 * Formats a millisecond duration as a clock string.
 */
package com.cytavel.djsenorita.senorita;

import java.util.Locale;

/** Writes track times. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; nothing below zero. */
    public static String format(int millis) {
        // Negative input becomes 0 and any part below a second is dropped. For example, 3,725,999
        // ms gives 3725 s, then "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
