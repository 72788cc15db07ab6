package com.torrotix.air.plugin.server.ext;

/**
 * The kind of a plugin, from the server extension of plugin.xml. A plugin.xml without one is an
 * Automation plugin.
 */
public enum PluginType {
    Automation,
    Source
}
