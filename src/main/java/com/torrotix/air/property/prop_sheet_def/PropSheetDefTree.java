/*
 * The properties a user is asked for when starting a process: a named property sheet definition
 * with child trees for nested steps (component processes, approval processes, plugin steps).
 * Properties already given a value can be ignored. Properties of a child are addressed as
 * "<child name>/<property name>", recursively, matching the flat list PropSheetDefTreeResource
 * builds.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropSheetDefTree {

    private final String name;
    private final PropSheetDef propSheetDef;
    private final List<PropSheetDefTree> children = new ArrayList<PropSheetDefTree>();
    private final Set<String> ignoredProperties = new HashSet<String>();

    /**
     * @param name         the prefix of this tree's properties inside a parent tree
     * @param propSheetDef the definition asked for, or null for none
     */
    public PropSheetDefTree(String name, PropSheetDef propSheetDef) {
        this.name = name;
        this.propSheetDef = propSheetDef;
    }

    public String getName() {
        return name;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public void addPropSheetDefTree(PropSheetDefTree child) {
        if (child != null) {
            children.add(child);
        }
    }

    public List<PropSheetDefTree> getChildPropSheetDefTreeList() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Leaves the named property of this tree's own definition out of the prompt.
     */
    public void ignoreProperty(String propertyName) {
        ignoredProperties.add(propertyName);
    }

    public boolean isIgnoring(String propertyName) {
        return ignoredProperties.contains(propertyName);
    }

    /**
     * @param qualifiedName a property name, prefixed with child names for child properties
     * @return the definition asked for under that name, or null
     */
    public PropDef getPropDef(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        PropDef result = getOwnPropDef(qualifiedName);
        if (result == null) {
            for (PropSheetDefTree child : children) {
                String prefix = child.getName() + "/";
                if (child.getName() != null && qualifiedName.startsWith(prefix)) {
                    result = child.getPropDef(qualifiedName.substring(prefix.length()));
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public boolean isPropertySecure(String qualifiedName) {
        PropDef propDef = getPropDef(qualifiedName);
        return propDef != null && propDef.isSecure();
    }

    /**
     * @return false only if the tree asks for the property and the value breaks its definition
     */
    public boolean isValueValid(String qualifiedName, String value) {
        PropDef propDef = getPropDef(qualifiedName);
        return propDef == null || propDef.isValidValue(value);
    }

    /**
     * @return every property the tree asks for, by qualified name, in tree order
     */
    private Map<String, PropDef> getPropDefMap() {
        Map<String, PropDef> result = new LinkedHashMap<String, PropDef>();
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                if (!isIgnoring(propDef.getName()) && !propDef.isHidden()) {
                    result.put(propDef.getName(), propDef);
                }
            }
        }
        for (PropSheetDefTree child : children) {
            for (Map.Entry<String, PropDef> entry : child.getPropDefMap().entrySet()) {
                result.put(child.getName() + "/" + entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Gives each property of the tree its submitted value, or its default when none was
     * submitted, then adds the submitted values the tree does not ask for.
     *
     * @param submitted the values given with the request, by qualified name; may be null
     * @return the values to use, by qualified name
     * @throws IllegalArgumentException if a value breaks its property's definition
     */
    public Map<String, String> resolve(Map<String, String> submitted) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, PropDef> entry : getPropDefMap().entrySet()) {
            String qualifiedName = entry.getKey();
            PropDef propDef = entry.getValue();
            String value;
            if (submitted != null && submitted.containsKey(qualifiedName)) {
                value = submitted.get(qualifiedName);
            }
            else {
                value = propDef.getDefaultValue();
            }
            if (!propDef.isValidValue(value)) {
                throw new IllegalArgumentException(
                    "Property " + qualifiedName + " was given an invalid value: " + value);
            }
            result.put(qualifiedName, value);
        }
        if (submitted != null) {
            for (Map.Entry<String, String> entry : submitted.entrySet()) {
                if (!result.containsKey(entry.getKey())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    private PropDef getOwnPropDef(String propertyName) {
        if (propSheetDef == null || isIgnoring(propertyName)) {
            return null;
        }
        return propSheetDef.getPropDef(propertyName);
    }

    @Override
    public String toString() {
        return "PropSheetDefTree{" + name + ", children=" + children.size() + "}";
    }
}
