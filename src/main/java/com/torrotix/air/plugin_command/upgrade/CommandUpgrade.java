/*
 * Describes how one command is carried across a migration: its current name, its former name, the
 * properties to rename or default, and the property names to drop. The lists grow only through the
 * add methods and are handed out as read-only views.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandUpgrade {
    private String name;
    private String oldName;
    /**
     * Kept in insertion order, and the read-only view returned below reflects later additions.
     */
    private List<PropertyUpgrade> properties = new ArrayList<>();
    private List<String> removedProperties = new ArrayList<>();
    
    public CommandUpgrade(String name, String oldName) {
        this.name = name;
        this.oldName = oldName;
    }

    public String getName() {
        return this.name;
    }

    public String getOldName() {
        return this.oldName;
    }

    public void addPropertyUpgrade(PropertyUpgrade property) {
        this.properties.add(property);
    }

    public List<PropertyUpgrade> getPropertyUpgradeList() {
        return Collections.unmodifiableList(this.properties);
    }

    public void addRemovedProperty(String property) {
        this.removedProperties.add(property);
    }
    
    public List<String> getRemovedPropertiesList() {
        return Collections.unmodifiableList(this.removedProperties);
    }
}
