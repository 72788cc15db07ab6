/*
 * Singleton registry of status plugins keyed by name. createPlugin builds a plugin and stores it,
 * getPlugin looks one up, and getStatusPluginList returns a snapshot. The backing HashMap has no
 * synchronization.
 */
package com.torrotix.ds.upgrade.upgrade47;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusPluginFactory47 {

    // Singleton
    private static StatusPluginFactory47 instance = new StatusPluginFactory47();
    public static final String DEFAULT_PLUGIN_NAME = "Default";
    public static StatusPluginFactory47 getInstance() {
        return instance;
    }

    /**
     * Do not instantiate: use getInstance()
     */
    private StatusPluginFactory47() {
        // Nothing to do
    }

    // map of name to loaded-plugins
    private Map<String, StatusPlugin47> loadedPlugins = new HashMap<>();



    public StatusPlugin47 createPlugin(String name) {
        StatusPlugin47 result = new StatusPlugin47(name);
        // A second plugin created with an existing name replaces the first in the map; the earlier
        // object stays with any caller that holds it.
        loadedPlugins.put(name, result);
        return result;
    }

    public StatusPlugin47 getPlugin(String name) {
        return loadedPlugins.get(name);
    }

    public List<StatusPlugin47> getStatusPluginList() {
        // Returns a new list, so callers can change it without touching the registry; order
        // follows HashMap iteration and is unspecified.
        return new ArrayList<>(loadedPlugins.values());
    }


}
