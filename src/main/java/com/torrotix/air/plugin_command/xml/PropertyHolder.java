package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

import java.util.List;

/**
 * Something that plugin properties read from plugin.xml are added to, such as a step type.
 */
public interface PropertyHolder {
    /**
     * The property with this exact name, or null.
     */
    PluginCommandProperty getPluginProp(String name);

    List<PluginCommandProperty> getPluginProps();

    void addPluginProp(PluginCommandProperty property);
}
