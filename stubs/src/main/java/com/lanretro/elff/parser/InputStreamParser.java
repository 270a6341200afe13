// Stand-in for the maker's ELFF library: feeds a stream's UTF-8 lines to a parser.
package com.lanretro.elff.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class InputStreamParser {
    private InputStreamParser() {
    }

    public static void parse(final InputStream is, final ExtendedLogFileFormatParser parser) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            parser.parseLine(line);
        }
    }
}
