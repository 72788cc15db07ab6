/*
 * Collects required plugin properties that have no value, so one exception reports all of them;
 * callers see a read-only view in the order added.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyValueMissingException extends Exception {

    private static final long serialVersionUID = 1L;
    private List<PluginCommandProperty> pluginPropList = new ArrayList<PluginCommandProperty>();

    public void addPluginPropertyWithNoValue(PluginCommandProperty def) {
        this.pluginPropList.add(def);
    }

    public List<PluginCommandProperty> getListOfPluginPropertiesWithNoValues() {
        return Collections.unmodifiableList(this.pluginPropList);
    }

}
