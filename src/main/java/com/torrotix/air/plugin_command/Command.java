/*
 * Models one plugin command: its name, whitespace-normalized description, an ordered property
 * list, the CommandLine it runs, an optional post-processing script, a string list and an optional
 * Extension. Property lookups scan the list by name, and getPluginProps hands out copies.
 * apiEquals compares two commands by property names, extension and each same-named property pair.
 */
package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.xml.PropertyHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Command implements Extensible, PropertyHolder {
    private String name;
    private String description;
    /**
     * Insertion order is kept and duplicate names are allowed, but name lookups only ever see the
     * first match.
     */
    private List<PluginCommandProperty> propertyList = new ArrayList<PluginCommandProperty>();
    private CommandLine commandLine;
    private String postProcessingScript;
    private List<String> propertyToEnvironmentList = new ArrayList<String>();
    private Extension extension;

    public Command(String name, String description) {
        this.name = name;
        // Only the constructor normalizes whitespace; setDescription stores its argument
        // unchanged.
        this.description = Utils.removeDuplicateWhitespace(description).trim();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public CommandLine getCommand() {
        return commandLine;
    }

    public void setCommand(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * commandLine must already be set through setCommand, otherwise this throws
     * NullPointerException.
     */
    public String[] getExecuteCommand() {
        return commandLine.getExecuteCommand();
    }

    public String getPostProcessingScript() {
        return postProcessingScript;
    }

    public void setPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
    }

    public List<String> getPropertyToEnvironmentList() {
        return propertyToEnvironmentList;
    }

    /**
     * Copies into the existing list, so the object returned by the getter stays the same and later
     * changes to the argument do not show through.
     */
    public void setPropertyToEnvironmentList(List<String> propertyToEnvironmentList) {
        this.propertyToEnvironmentList.clear();
        this.propertyToEnvironmentList.addAll(propertyToEnvironmentList);
    }

    @Override
    public Extension getExtension() {
        return this.extension;
    }

    @Override
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    @Override
    public PluginCommandProperty getPluginProp(String name) {
        // name must be non-null; returns null when no property has that name.
        PluginCommandProperty matchingProperty = null;
        for (PluginCommandProperty property : propertyList) {
            if (name.equals(property.getName())) {
                matchingProperty = property;
                break;
            }
        }
        return matchingProperty;
    }

    @Override
    public List<PluginCommandProperty> getPluginProps() {
        // Returns a copy, so changes callers make to it leave this command untouched;
        // addPluginProp is the way to add.
        return new ArrayList<PluginCommandProperty>(propertyList);
    }

    @Override
    public void addPluginProp(PluginCommandProperty property) {
        propertyList.add(property);
    }

    /**
     * Property order does not matter: names are compared as sets, then each property here is
     * matched with the other command's first property of that name. Example: a, b against b, a
     * gives equal sets, then a is compared with a and b with b.
     */
    public boolean apiEquals(Command that) {
        boolean result = true;
        Set<String> thisPropNames = new HashSet<String>();
        for (PluginCommandProperty thisProp : this.propertyList) {
            thisPropNames.add(thisProp.getName());
        }
        Set<String> thatPropNames = new HashSet<String>();
        for (PluginCommandProperty thatProp : that.getPluginProps()) {
            thatPropNames.add(thatProp.getName());
        }
        result = thisPropNames.equals(thatPropNames);

        if (result && this.extension != null) {
            result = this.extension.apiEquals(that.extension);
        }

        if (result) {
            for (PluginCommandProperty thisProp : this.propertyList) {
                PluginCommandProperty thatProp = that.getPluginProp(thisProp.getName());
                // The null guard covers a missing name; otherwise the property's own apiEquals
                // decides, and the first failure ends the loop.
                result = (thatProp != null && thisProp.apiEquals(thatProp));
                if (!result) {
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
