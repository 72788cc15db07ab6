package com.torrotix.commons.util;

import java.util.Locale;

/**
 * Whether names (such as environment variable names) are compared with or without regard to case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE;

    /**
     * The case sensitivity of environment variable names on this system: insensitive on Windows,
     * sensitive elsewhere.
     */
    public static Case getSystemCaseSensitivity() {
        String os = System.getProperty("os.name", "");
        return os.toLowerCase(Locale.US).startsWith("windows") ? INSENSITIVE : SENSITIVE;
    }
}
