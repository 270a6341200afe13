// Stand-in for the maker's library: a setting with a missing or wrong value.
package com.lanretro.lib.flex;

public class BadValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BadValueException(final String message) {
        super(message);
    }

    public BadValueException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
