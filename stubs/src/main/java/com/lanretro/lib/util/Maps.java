// Stand-in for the maker's library: a map built by chained p(key, value) calls.
package com.lanretro.lib.util;

import java.util.LinkedHashMap;

public final class Maps {
    private Maps() {
    }

    public static <K, V> FMap<K, V> b() {
        return new FMap<>();
    }

    public static final class FMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;

        public FMap<K, V> p(final K key, final V value) {
            put(key, value);
            return this;
        }
    }
}
