// Stand-in for the maker's library: an object to JSON text.
package com.lanretro.lib.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class Json {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    public static String format(final Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
