/*
 * Gathers what plugin.xml adds: a type, property groups in the order added, and dependencies
 * without exact repeats. The getters hand out copies, so the lists change only through the add
 * methods. apiEquals walks both extensions group by group and property by property to decide
 * whether two versions of a plugin match for callers.
 */
package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the server extension of plugin.xml adds to a plugin: its type, its property groups and the
 * plugins it depends on.
 */
public class PluginExtension implements Extension {
    /**
     * The default matches the rule that a plugin.xml with no type is Automation. setType rejects
     * null, so getType never returns null.
     */
    private PluginType type = PluginType.Automation;
    private final List<PluginPropertyGroup> propertyGroups = new ArrayList<PluginPropertyGroup>();
    /**
     * LinkedHashSet keeps insertion order and uses PluginDependency.equals to drop a dependency
     * equal in both id and minimum version.
     */
    private final Set<PluginDependency> pluginDependencies = new LinkedHashSet<PluginDependency>();

    public PluginType getType() {
        return type;
    }

    public void setType(PluginType type) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        this.type = type;
    }

    /**
     * In document order; a copy.
     */
    public List<PluginPropertyGroup> getPropertyGroups() {
        return new ArrayList<PluginPropertyGroup>(propertyGroups);
    }

    public void addPropertyGroup(PluginPropertyGroup group) {
        propertyGroups.add(group);
    }

    /**
     * A copy.
     */
    public Set<PluginDependency> getPluginDependencies() {
        return new LinkedHashSet<PluginDependency>(pluginDependencies);
    }

    public void addPluginDependency(PluginDependency dependency) {
        pluginDependencies.add(dependency);
    }

    /**
     * Plugins are API-equal when their types match and their property groups have the same names,
     * types and API-equal properties.
     */
    @Override
    public boolean apiEquals(Extension other) {
        if (!(other instanceof PluginExtension)) {
            return false;
        }
        PluginExtension that = (PluginExtension) other;
        // Reads the other extension's lists directly, which avoids making copies. Groups are
        // matched by position, so the same groups in a different order are not API-equal.
        if (type != that.type || propertyGroups.size() != that.propertyGroups.size()) {
            return false;
        }
        for (int i = 0; i < propertyGroups.size(); i++) {
            PluginPropertyGroup a = propertyGroups.get(i);
            PluginPropertyGroup b = that.propertyGroups.get(i);
            if (!a.getName().equals(b.getName()) || a.getType() != b.getType()) {
                return false;
            }
            List<PropertyGroupProperty> ap = a.getProperties();
            List<PropertyGroupProperty> bp = b.getProperties();
            if (ap.size() != bp.size()) {
                return false;
            }
            for (int j = 0; j < ap.size(); j++) {
                // Names are compared here as well as through apiEquals, so a property renamed at
                // the same position makes the plugins differ.
                if (!ap.get(j).getName().equals(bp.get(j).getName()) || !ap.get(j).apiEquals(bp.get(j))) {
                    return false;
                }
            }
        }
        return true;
    }
}
