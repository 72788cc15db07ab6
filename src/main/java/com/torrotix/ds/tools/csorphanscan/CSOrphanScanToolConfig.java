/*
 * Reads the tool's settings from the JVM system properties, or from a given Properties, and turns
 * them into paths, a worker count and a dry-run flag, treating blank values as unset.
 */
package com.torrotix.ds.tools.csorphanscan;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

class CSOrphanScanToolConfig {

    private final Properties props;

    /**
     * Constructor using the system properties.
     */
    CSOrphanScanToolConfig() {
        this(System.getProperties());
    }

    /**
     * Constructor.
     *
     * @param props the tool's configuration properties
     */
    CSOrphanScanToolConfig(Properties props) {
        this.props = props;
        props.getClass(); // implicit null check
    }

    /**
     * Gets the product.home property value.
     *
     * @return the normalized product home path
     */
    public Path getProductHome() {
        // product.home must be set: an unset or blank value becomes null, which Paths.get rejects
        // with NullPointerException.
        return normalize(Paths.get(getProp("product.home")));
    }

    public int getWorkerCount() {
        // Defaults to 4 when unset; a present but blank value trims to null, and Integer.parseInt
        // then throws NumberFormatException.
        return Integer.parseInt(getProp("tool.workers", "4"));
    }

    public Path getOrphanListFile() {
        String prop = getProp("tool.orphanlist");
        if (prop == null) {
            return null;
        }
        return normalize(Paths.get(prop));
    }

    public boolean isDryRun() {
        // Defaults to true when unset, but parseBoolean only accepts true in any case, so any
        // other present value, such as yes or a blank, turns dry run off.
        return Boolean.parseBoolean(getProp("tool.dryrun", "true"));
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

    private Path normalize(Path p) {
        return p.toAbsolutePath().normalize();
    }

}
