/*
 * A value object for one dependency. Equality and hashing cover both the plugin id and the minimum
 * version. So the LinkedHashSet in PluginExtension keeps "a" and "a >= 2" as separate entries but
 * drops an exact repeat.
 */
package com.torrotix.air.plugin.server.ext;

import java.util.Objects;

/**
 * Another plugin that must be loaded before this one, optionally at least in a given version.
 */
public class PluginDependency {
    private final String pluginId;
    private final Integer minVersion;

    public PluginDependency(String pluginId, Integer minVersion) {
        // The id is required because equals and hashCode read it with no null check.
        if (pluginId == null) {
            throw new NullPointerException("pluginId");
        }
        this.pluginId = pluginId;
        this.minVersion = minVersion;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * Null when any version will do.
     */
    public Integer getMinVersion() {
        return minVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PluginDependency)) {
            return false;
        }
        PluginDependency other = (PluginDependency) obj;
        return pluginId.equals(other.pluginId) && Objects.equals(minVersion, other.minVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pluginId, minVersion);
    }

    @Override
    public String toString() {
        // For example, id "a" with minimum 3 prints "a >= 3", and with a null minimum it prints
        // just "a".
        return minVersion == null ? pluginId : pluginId + " >= " + minVersion;
    }
}
