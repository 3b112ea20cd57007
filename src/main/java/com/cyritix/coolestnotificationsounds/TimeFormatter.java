/*
 * Renders milliseconds as m:ss, truncating partial seconds and clamping negatives to 0:00; minutes
 * are not split into hours, so 3600000 gives 60:00.
 */
package com.cyritix.coolestnotificationsounds;

import java.util.Locale;

/**
 * Formats a play position for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return the position as minutes and seconds, for example 65000 ms as "1:05". */
    public static String format(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
