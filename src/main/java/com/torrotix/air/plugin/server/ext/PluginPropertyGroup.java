/*
 * Holds a group's name and type, fixed at construction, and its properties in the order they were
 * added. PluginExtension.apiEquals compares groups by these three.
 */
package com.torrotix.air.plugin.server.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of properties a plugin defines outside its step types.
 */
public class PluginPropertyGroup {
    private final String name;
    private final PropertyGroupType type;
    private final List<PropertyGroupProperty> properties = new ArrayList<PropertyGroupProperty>();

    public PluginPropertyGroup(String name, PropertyGroupType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public PropertyGroupType getType() {
        return type;
    }

    /**
     * In document order; a copy.
     */
    public List<PropertyGroupProperty> getProperties() {
        // Returns a new list on each call, so callers can add to the group only through
        // addProperty; the property objects themselves are shared.
        return new ArrayList<PropertyGroupProperty>(properties);
    }

    public void addProperty(PropertyGroupProperty property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        return "PropertyGroup(" + name + ", " + type + ")";
    }
}
