package com.torrotix.air.plugin.runtime;

import java.util.Map;

/**
 * Supplies the values property references are resolved against: the step's properties, the Java
 * system properties ("sys/NAME" references) and the process environment ("env/NAME").
 */
public abstract class PluginPropertyProvider {

    /**
     * Property name to value; never null.
     */
    public abstract Map<String, String> getProperties();

    /**
     * Java system properties; never null.
     */
    public abstract Map<String, String> getJVMEnvironment();

    /**
     * Process environment variables; never null.
     */
    public abstract Map<String, String> getEnvironment();
}
