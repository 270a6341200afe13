// Stand-in for the maker's library: epoch millisecond helpers.
package com.lanretro.lib.util;

import java.time.Instant;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Rounds down to a multiple of unit.
     */
    public static long round(final long time, final long unit) {
        return time - Math.floorMod(time, unit);
    }

    public static String timeToString(final long time) {
        return Instant.ofEpochMilli(time).toString();
    }
}
