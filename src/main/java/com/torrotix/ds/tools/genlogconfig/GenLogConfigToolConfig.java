/*
 * Reads this tool's settings from a Properties object, the JVM system properties by default. Each
 * value is looked up at call time rather than cached.
 */
package com.torrotix.ds.tools.genlogconfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Encapsulates the configuration settings for this tool.
 * <p/>
 * This tool takes its inputs from the following configuration property:
 * <ul>
 *   <li>{@code product.home}: the product home (REQUIRED)</li>
 * </ul>
 * All values in the properties are trimmed using {@link String#trim};
 * empty values are treated as missing.
 *
 */
class GenLogConfigToolConfig {
    private final Properties props;  // the properties from which to lazily read config

    GenLogConfigToolConfig() {
        this(System.getProperties());
    }
 
    /**
     * props is kept by reference, so later changes to it are seen by each getProductHome call.
     */
    GenLogConfigToolConfig(Properties props) {
        this.props = props;
        props.getClass();  // null-check
    }
    
    public Path getProductHome() {
        // A missing or blank value becomes null, and Paths.get then throws NullPointerException.
        // Otherwise a relative value is resolved against the working directory and normalized, so
        // " a/../b " becomes <cwd>/b.
        return normalize(Paths.get(getProp("product.home")));
    }

    private String getProp(String key) {
        return trim(props.getProperty(key));
    }

    /**
     * Whitespace-only values become null, the same as absent ones.
     */
    private String trim(String val) {
        if (val != null) {
            val = val.trim();
            if (val.isEmpty()) {
                val = null;
            }
        }
        return val;
    }

    private Path normalize(Path p) {
        return p.toAbsolutePath().normalize();
    }
}
