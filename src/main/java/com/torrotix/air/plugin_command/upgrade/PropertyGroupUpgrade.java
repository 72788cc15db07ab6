/*
 * Describes how a named, typed property group changes in a migration: its new and former names,
 * the properties to rename or default, and the properties to drop. The lists are appended through
 * the add methods and exposed as read-only views that keep insertion order.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyGroupUpgrade {
    private String name;
    private String oldName;
    private String type;
    private List<PropertyUpgrade> properties = new ArrayList<>();
    private List<String> removedProperties = new ArrayList<>();
    
    /**
     * Takes name, old name and type in that order and stores each as given.
     */
    public PropertyGroupUpgrade(String name, String oldName, String type) {
        this.name = name;
        this.oldName = oldName;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public String getOldName() {
        return this.oldName;
    }

    public String getType() {
        return this.type;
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
