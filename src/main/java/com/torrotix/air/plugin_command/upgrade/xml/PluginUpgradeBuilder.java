/*
 * Gathers PluginVersionMigration objects as migrate elements are read. build copies them, in
 * order, into a new PluginUpgrade.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;

import java.util.ArrayList;
import java.util.List;

public class PluginUpgradeBuilder {
    private List<PluginVersionMigration> migrations = new ArrayList<>();
    
    public PluginUpgrade build() {
        PluginUpgrade result = new PluginUpgrade();
        
        for (PluginVersionMigration migration : this.migrations) {
            result.addPluginVersionMigration(migration);
        }
        
        return result;
    }

    /**
     * Called once per migrate element, after that element's children have been read.
     */
    public void addPluginVersionMigration(PluginVersionMigration migration) {
        this.migrations.add(migration);
    }
}
