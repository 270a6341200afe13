// Stand-in for the maker's ELFF library: one data line, field name to value ("-" read as "").
package com.lanretro.elff.parser;

import java.util.LinkedHashMap;

public class Entry extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
