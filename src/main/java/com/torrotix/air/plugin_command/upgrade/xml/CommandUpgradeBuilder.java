/*
 * Collects a command's name, former name and property upgrades while its XML element is being
 * read. build then creates a CommandUpgrade and copies the properties into it in the order they
 * were added.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;

import java.util.ArrayList;
import java.util.List;

public class CommandUpgradeBuilder {
    private String name;
    private String oldName = null;
    private List<PropertyUpgrade> properties = new ArrayList<>();
    
    /**
     * Each call makes a new CommandUpgrade from the current state, so two calls give two separate
     * objects.
     */
    public CommandUpgrade build() {
        CommandUpgrade result = new CommandUpgrade(this.name, this.oldName);
        
        for (PropertyUpgrade property : this.properties) {
            result.addPropertyUpgrade(property);
        }
        
        return result;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public void addPropertyUpgrade(PropertyUpgrade property) {
        this.properties.add(property);
    }
}
