// Stand-in for the maker's library: converts an ELFF Entry into the host's event map.
package com.lanretro.proxysg;

import com.lanretro.elff.parser.Entry;
import com.lanretro.lib.msg.Settings;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntryToEvent {
    public EntryToEvent(final Settings settings) {
    }

    /**
     * Each non-empty field under its log name, and "time": the epoch milliseconds of the
     * entry's date and time fields, read as UTC.
     */
    public Map<String, Object> convert(final Entry entry) {
        final Map<String, Object> event = new LinkedHashMap<>();
        entry.forEach((name, value) -> {
            if (!value.isEmpty()) {
                event.put(name, value);
            }
        });
        event.put("time", LocalDateTime.parse(entry.get("date") + "T" + entry.get("time"))
                .toInstant(ZoneOffset.UTC).toEpochMilli());
        return event;
    }
}
