// Stand-in for the maker's library: string helpers.
package com.lanretro.lib.util;

public final class Strings {
    private Strings() {
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }
}
