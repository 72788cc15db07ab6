/*
 * Supplies the key delete tool's settings from Properties, by default the system properties,
 * trimming values and turning blank ones into null.
 */
package com.torrotix.ds.tools.keydelete;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

public class KeyDeleteToolConfig {
    private final Properties props;

    public KeyDeleteToolConfig() {
        this(System.getProperties());
    }

    KeyDeleteToolConfig(Properties props) {
        this.props = props;
        Objects.requireNonNull(props);
    }

    public Path getProductHome() {
        return Paths.get(getProp("product.home"));
    }

    /**
     * An unset tool.dryrun gives the default true, but a blank value trims to null and
     * parseBoolean(null) is false, so it means a real run; any text other than true, ignoring
     * case, also means a real run.
     */
    public boolean isDryRun() {
        return Boolean.parseBoolean(getProp("tool.dryrun", "true"));
    }

    public String getTargetKey() {
        return getProp("tool.target");
    }

    private String getProp(String key) {
        return trim(props.getProperty(key));
    }

    private String getProp(String key, String defaultValue) {
        return trim(props.getProperty(key, defaultValue));
    }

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
