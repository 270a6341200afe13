// Stand-in for the maker's library: the User-Agent of the collector's requests.
package com.lanretro.lib.util;

public final class UserAgent {
    private UserAgent() {
    }

    public static String get() {
        return "collector/1.0 Java/" + System.getProperty("java.version");
    }
}
