/*
 * Accumulates a target version, an optional plugin id change and command upgrades while a migrate
 * element is read. build creates a PluginVersionMigration with that version and copies these into
 * it.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginIdUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;

import java.util.ArrayList;
import java.util.List;

public class PluginVersionMigrationBuilder {
    /**
     * Stays 0 until setToVersion is called.
     */
    private long toVersion;
    private List<CommandUpgrade> commands = new ArrayList<>();
    private PluginIdUpgrade idUpgrade;
    
    public PluginVersionMigration build() {
        PluginVersionMigration result = new PluginVersionMigration(this.toVersion);
        // Passes null when no id upgrade was set.
        result.setIdUpgrade(this.idUpgrade);
        
        for (CommandUpgrade command : this.commands) {
            result.addCommandUpgrade(command);
        }
        
        return result;
    }

    public void setToVersion(long toVersion) {
        this.toVersion = toVersion;
    }

    public void addCommandUpgrade(CommandUpgrade command) {
        this.commands.add(command);
    }

    public void setIdUpgrade(PluginIdUpgrade idUpgrade) {
        this.idUpgrade = idUpgrade;
    }
}
