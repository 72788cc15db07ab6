/*
 * Describes the changes that bring plugin settings up to one version: an optional plugin id
 * change, command upgrades, removed commands, property group upgrades and removed property groups
 * mapped from name to type. The collections are filled through add methods and exposed as
 * read-only views. Instances order by version alone, which lets lists of migrations be sorted.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginVersionMigration implements Comparable<PluginVersionMigration> {
    private long version;
    /**
     * Stays null unless setIdUpgrade is given a value.
     */
    private PluginIdUpgrade idUpgrade;
    private List<CommandUpgrade> commands = new ArrayList<>();
    private List<String> removedCommands = new ArrayList<>();
    private List<PropertyGroupUpgrade> propertyGroups = new ArrayList<>();
    /**
     * Keyed by group name, so adding the same name again replaces the stored type.
     */
    private Map<String, String> removedGroupName2Type = new HashMap<>();
    
    public PluginVersionMigration(long version) {
        this.version = version;
    }

    /**
     * @return the version number being migrated to
     */
    public long getVersion() {
        return this.version;
    }
    
    public void addCommandUpgrade(CommandUpgrade step) {
        this.commands.add(step);
    }
    
    public List<CommandUpgrade> getCommandUpgradeList() {
        return Collections.unmodifiableList(this.commands);
    }
    
    public void addPropertyGroupUpgrade(PropertyGroupUpgrade group) {
        this.propertyGroups.add(group);
    }

    public List<PropertyGroupUpgrade> getPropertyGroupUpgradeList() {
        return Collections.unmodifiableList(this.propertyGroups);
    }
    
    public void addRemovedCommand(String name) {
        this.removedCommands.add(name);
    }
    
    public List<String> getRemovedCommandsList() {
        return Collections.unmodifiableList(this.removedCommands);
    }
    
    public void addRemovedPropertyGroup(String name, String type) {
        this.removedGroupName2Type.put(name, type);
    }
    
    public Map<String, String> getRemovedPropertyGroupMap() {
        return Collections.unmodifiableMap(this.removedGroupName2Type);
    }
    
    public PluginIdUpgrade getIdUpgrade() {
        return this.idUpgrade;
    }
    
    public void setIdUpgrade(PluginIdUpgrade idUpgrade) {
        this.idUpgrade = idUpgrade;
    }

    @Override
    public int compareTo(PluginVersionMigration other) {
        int result = 0;
        
        if (other == null) {
            // non-null greater than null
            result = 1; // this is greater than the other
        }
        else if (other.getVersion() < this.version) {
            result = 1; // this is greater than the other
        }
        else if (other.getVersion() == this.version) {
            result = 0; // these are the same
        }
        else {
            result = -1; // this is less than the other
        }
        
        return result;
    }
}
