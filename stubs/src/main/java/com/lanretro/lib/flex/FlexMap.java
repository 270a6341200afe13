// Stand-in for the maker's library: typed reads of a module's settings.
package com.lanretro.lib.flex;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Strings;

public final class FlexMap {
    private final Settings settings;

    private FlexMap(final Settings settings) {
        this.settings = settings;
    }

    public static FlexMap over(final Settings settings) {
        return new FlexMap(settings);
    }

    public String getString(final String key) {
        return settings.get(key);
    }

    public String getString(final String key, final String defaultValue) {
        return settings.getOrDefault(key, defaultValue);
    }

    public String getRequiredString(final String key) {
        final String value = settings.get(key);
        if (Strings.isEmpty(value)) {
            throw new BadValueException("Missing required setting: " + key);
        }
        return value;
    }

    public Boolean getBoolean(final String key, final Boolean defaultValue) {
        final String value = settings.get(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }

    public Integer getInteger(final String key, final Integer defaultValue) {
        final String value = settings.get(key);
        try {
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new BadValueException(String.format("Bad number in setting %s: %s", key, value), e);
        }
    }
}
