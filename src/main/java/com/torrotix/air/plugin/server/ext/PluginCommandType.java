package com.torrotix.air.plugin.server.ext;

/**
 * Special purposes of a step type, declared in the server extension of plugin.xml. Stored by name
 * in the command table.
 */
public enum PluginCommandType {
    /** Discovers resources below a resource with one of the command's roles. */
    AUTO_DISCOVERY,
    /** Compares or updates the configuration of a discovered resource. */
    AUTO_CONFIGURE,
    /** Applies a configuration to a discovered resource. */
    APPLY_CONFIGURATION
}
