// Stand-in for the host SDK's module settings: key to value, as the host hands them to a module.
package com.lanretro.lib.msg;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;

public class Settings extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * The module's home directory, the "home" setting.
     */
    public Optional<Path> home() {
        return Optional.ofNullable(get("home")).map(Paths::get);
    }
}
