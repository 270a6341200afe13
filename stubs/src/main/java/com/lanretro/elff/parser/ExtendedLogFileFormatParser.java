// Stand-in for the maker's ELFF library: parses W3C Extended Log File Format lines into Entries.
package com.lanretro.elff.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedLogFileFormatParser {
    private static final Pattern VALUE = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Consumer<Entry> handler;
    private List<String> fields = new ArrayList<>();

    public ExtendedLogFileFormatParser(final Consumer<Entry> handler) {
        this.handler = handler;
    }

    /**
     * A "#Fields:" line names the columns of the data lines after it; other "#" lines are
     * directives; each data line is handed to the handler as one Entry.
     */
    public void parseLine(final String line) {
        if (line.startsWith("#Fields:")) {
            fields = split(line.substring("#Fields:".length()));
        } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
            final List<String> values = split(line);
            final Entry entry = new Entry();
            for (int i = 0; i < fields.size() && i < values.size(); i++) {
                entry.put(fields.get(i), "-".equals(values.get(i)) ? "" : values.get(i));
            }
            handler.accept(entry);
        }
    }

    private static List<String> split(final String line) {
        final List<String> values = new ArrayList<>();
        final Matcher m = VALUE.matcher(line);
        while (m.find()) {
            values.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return values;
    }
}
