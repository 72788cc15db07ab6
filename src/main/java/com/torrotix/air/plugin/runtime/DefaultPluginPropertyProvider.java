/*
 * Gives the property resolvers their three lookup maps: plain names, "sys/" names and "env/"
 * names. Each getter returns the same object every time, so a change to a map the caller passed in
 * shows up in later lookups.
 */
package com.torrotix.air.plugin.runtime;

import java.util.Collections;
import java.util.Map;

/**
 * A PluginPropertyProvider over three given maps. A null map counts as empty. The maps are used as
 * they are, not copied.
 */
public class DefaultPluginPropertyProvider extends PluginPropertyProvider {
    private final Map<String, String> properties;
    private final Map<String, String> jvmEnvironment;
    private final Map<String, String> environment;

    public DefaultPluginPropertyProvider(Map<String, String> properties,
            Map<String, String> jvmEnvironment, Map<String, String> environment) {
        // Swapping null for an empty map keeps the never-null rule of PluginPropertyProvider. The
        // substitute from Collections.emptyMap is immutable, so a put through the getter throws
        // UnsupportedOperationException, while a map that was passed in stays writable.
        this.properties = properties != null ? properties : Collections.<String, String>emptyMap();
        this.jvmEnvironment = jvmEnvironment != null ? jvmEnvironment : Collections.<String, String>emptyMap();
        this.environment = environment != null ? environment : Collections.<String, String>emptyMap();
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Map<String, String> getJVMEnvironment() {
        return jvmEnvironment;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return environment;
    }
}
