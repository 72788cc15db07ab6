/*
 * Holds a pair of plugin identifiers, the old one and the new one.
 */
package com.torrotix.air.plugin_command.upgrade;

public class PluginIdUpgrade {
    private String newPluginId;
    private String oldPluginId;

    /**
     * Takes the old identifier first, although the fields are declared new first.
     */
    public PluginIdUpgrade(String oldPluginId, String newPluginId) {
        this.oldPluginId = oldPluginId;
        this.newPluginId = newPluginId;
    }

    public String getOldPluginId() {
        return this.oldPluginId;
    }

    public String getNewPluginId() {
        return this.newPluginId;
    }
}
