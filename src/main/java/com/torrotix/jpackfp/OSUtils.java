package com.torrotix.jpackfp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains OS detection logic.
 */
public class OSUtils {
    private static final Logger log = Logger.getLogger(OS.class);
    private static final Map<String, OS> name2enum;

    static {
        final Map<String, OS> map = new HashMap<>();
        for (OS os : OS.values()) {
            map.put(os.name(), os);
        }
        name2enum = Collections.unmodifiableMap(map);
    }

    /**
     * The detected OS, if any.
     */
    private OS current;

    /**
     * Returns the current host's OS. Caches the result.
     */
    public OS getCurrent() {
        final OS r;
        if (this.current == null) {
            // A null os.name makes getFromSystemProperty throw NullPointerException, and nothing
            // is cached in that case.
            r = this.current = getFromSystemProperty(System.getProperty("os.name"));
        } else {
            r = this.current;
        }

        return r;
    }

    /**
     * Returns the {@link OS} instance with the given {@link Enum#name()}, or
     * {@link OS#UNKNOWN} if the name does not match any enum.
     *
     * @param value corresponds with an {@link OS} enum value
     * @throws NullPointerException if value is null
     */
    public OS getFromEnumValue(String value) {
        // HashMap.get(null) would return null and map to UNKNOWN, so this call makes a null value
        // throw instead.
        value.getClass(); // null-check
        final OS r = name2enum.get(value);
        if (r == null) {
            return OS.UNKNOWN;
        }
        return r;
    }

    /**
     * Returns the {@link OS} instance that corresponds to the given "os.name" system property
     * value, or {@link OS#UNKNOWN} if it does not match an OS we support.
     *
     * @param osNamePropertyValue a value of the "os.name" system property, e.g. "Linux"
     */
    public OS getFromSystemProperty(String osNamePropertyValue) {
        final String input = osNamePropertyValue.toLowerCase(Locale.US);
        final String name;
        final OS result;
        if (input.indexOf("windows") > -1) {
            name = "windows";
            result = OS.WINDOWS;
        } else if (input.indexOf("linux") > -1) {
            name = "linux";
            result = OS.LINUX;
        } else if ((input.indexOf("mac") > -1 && input.endsWith("x")) || input.indexOf("darwin") > -1) {
            name = "macos";
            result = OS.MACOS;
        } else if (input.indexOf("aix") > -1) {
            name = "aix";
            result = OS.AIX;
        } else {
            name = "unknown";
            result = OS.UNKNOWN;
        }

        // The guard skips the String.format cost when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Detected OS: input={%s} name=%s os=%s",
                    input,
                    name,
                    result));
        }

        return result;
    }
}
