/*
 * Reads settings from a Properties object, by default the JVM system properties, trimming values
 * so that blank ones become null.
 */
package com.torrotix.ds.tools.keycreate;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

public class KeyCreateToolConfig {
    private final Properties props;

    public KeyCreateToolConfig() {
        this(System.getProperties());
    }

    KeyCreateToolConfig(Properties props) {
        this.props = props;
        Objects.requireNonNull(props);
    }

    public Path getProductHome() {
        return Paths.get(getProp("product.home"));
    }

    private String getProp(String key) {
        return trim(props.getProperty(key));
    }

    /**
     * Whitespace-only input such as "  " becomes null, the same as an absent key.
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
}
