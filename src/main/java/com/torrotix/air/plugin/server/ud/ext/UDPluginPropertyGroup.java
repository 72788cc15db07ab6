package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A property group with what a resource role needs besides its properties: a special type, the
 * property that names new resources, the roles allowed as parents and the folders created below
 * each new resource.
 */
public class UDPluginPropertyGroup extends PluginPropertyGroup {
    private UDPluginPropertyGroupSpecialType specialType;
    private String defaultNameProperty;
    private final List<AllowedParentRole> allowedParentRoles = new ArrayList<AllowedParentRole>();
    private final List<String> defaultChildFolders = new ArrayList<String>();

    public UDPluginPropertyGroup(String name, PropertyGroupType type) {
        super(name, type);
    }

    /**
     * Null for an ordinary role.
     */
    public UDPluginPropertyGroupSpecialType getSpecialType() {
        return specialType;
    }

    public void setSpecialType(UDPluginPropertyGroupSpecialType specialType) {
        this.specialType = specialType;
    }

    public String getDefaultNameProperty() {
        return defaultNameProperty;
    }

    public void setDefaultNameProperty(String defaultNameProperty) {
        this.defaultNameProperty = defaultNameProperty;
    }

    /**
     * A copy.
     */
    public Collection<AllowedParentRole> getAllowedParentRoles() {
        return new ArrayList<AllowedParentRole>(allowedParentRoles);
    }

    public void addAllowedParentRole(AllowedParentRole role) {
        allowedParentRoles.add(role);
    }

    /**
     * A copy, in document order.
     */
    public List<String> getDefaultChildFolders() {
        return new ArrayList<String>(defaultChildFolders);
    }

    public void addDefaultChildFolder(String folder) {
        defaultChildFolders.add(folder);
    }
}
