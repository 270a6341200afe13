// Stand-in for the maker's library: JSON text to Maps, Lists, Strings, Longs and Booleans.
package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class JsonParser {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private JsonParser() {
    }

    public static Object to(final String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }
}
