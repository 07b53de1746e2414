package com.calnevia.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time conversions used across the SDK.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** Milliseconds since the epoch to whole seconds. */
    public static int toEpochSeconds(long millis) {
        return (int) (millis / 1000L);
    }

    /** Milliseconds since the epoch as ISO 8601 local time, e.g. 2018-05-04T13:20:01.250+0200. */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(millis));
    }
}
