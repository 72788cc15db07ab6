/*
 * Persistent role that resources can take, identified by a generated UUID and kept unique by name.
 * The public constructor creates the id, a fresh property sheet definition and empty collections,
 * then routes the name through setName, which validates it and copies it into the sheet
 * definition. Getters return read-only views, and the setters for parent-role mappings and child
 * folders refill the existing collection in place, while setPlugins replaces the list reference.
 * getNewestUndeletedCommands reduces the linked plugin commands to those of the highest
 * non-ghosted version of each plugin id. Equality and hashing depend on the id alone.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A role that resources can take. Holds the role's property sheet definition, its allowed
 * parent roles, default child folders and the plugin commands associated with it.
 */
@Entity
@Table(name = "ds_resource_role",
    uniqueConstraints = @UniqueConstraint(columnNames = {"name" }))
@FetchProfile(name = ResourceRole.FETCH_PROFILE_BACK_COMPAT, fetchOverrides = {
        @FetchProfile.FetchOverride(entity = ResourceRole.class, 
                association = "propSheetDef", 
                mode = org.hibernate.annotations.FetchMode.JOIN),
        })
public class ResourceRole
        extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;
    
    public static final String FETCH_PROFILE_BACK_COMPAT = "resource-role-back-compat";
    // A null specialType marks a normal role, so callers need a null check before asking
    // isRunnable.
    public enum ResourceRoleSpecialType {
        COMPONENT(false), // not runnable
        DYNAMIC_GROUP(true), // runnable
        AGENT_PLACEHOLDER(true), // runnable
        AUTO_DISCOVERY(false); // not runnable
        
        private boolean runnable;
        
        private ResourceRoleSpecialType(boolean runnable) {
            this.runnable = runnable;
        }
        
        public boolean isRunnable() {
            return this.runnable;
        }
    }
    
    // The id is assigned by IDGenerator in the public constructor, not by the database; the
    // protected constructor leaves every field for Hibernate to fill.
    @Id @Column(name = "id")
    @Type(type = "uuid-char") 
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @Column(name = "special_type")
    @Enumerated(EnumType.STRING)
    private ResourceRoleSpecialType specialType;

    @Column(name = "description")
    @Length(max = 255)
    private String description;
    
    @Column(name = "default_name_property")
    @Length(max = 255)
    private String defaultNameProperty;
    
    // Zero means not ghosted; the public constructor never sets this field, so a new role starts
    // at 0.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    // updatable = false means the foreign key is written only on insert, so the role stays bound
    // to the sheet created in its constructor; the cascade saves and deletes that sheet together
    // with the role.
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef;

    // mappedBy = "role" places the foreign key on the mapping entity's role field; the cascade
    // removes all mappings when the role itself is deleted.
    @OneToMany(mappedBy = "role")
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    private List<AllowedParentRoleMapping> allowedParentResourceRoles;
    
    // Stored as a set, so duplicate folder names collapse into one entry.
    @ElementCollection
    @CollectionTable(name = "ds_res_role_default_child",
                joinColumns = @JoinColumn(name = "resource_role_id")) 
    @Column(name = "child_folder_name")
    @OrderBy("child_folder_name")
    private Set<String> defaultChildFolders;
    
    @ManyToMany
    @JoinTable(name = "pl_command_to_resource_role",
                joinColumns = @JoinColumn(name="resource_role_id"),
                        inverseJoinColumns = {@JoinColumn(name = "command_id")})
    private List<Command> pluginCommands;
    
    @ManyToMany
    @JoinTable(name = "pl_plugin_role", 
                joinColumns = @JoinColumn(name = "role_id"),
                        inverseJoinColumns = @JoinColumn(name = "plugin_id"))
    private List<AutomationPlugin> plugins;

    /**
     * Default constructor.
     */
    protected ResourceRole() {
    }

    /**
     * Constructs an instance with the specified special type and name.
     * 
     * @param specialType
     *            The ResourceRole's special type, or null for a normal role.
     * @param name
     *            The ResourceRole's name.
     */
    public ResourceRole(ResourceRoleSpecialType specialType, String name) {
        this.id = IDGenerator.createID();
        // The sheet definition must exist before setName runs, because setName writes the name
        // into it; reversing these steps would cause a NullPointerException.
        this.propSheetDef = PropSheetDef.create();
        this.allowedParentResourceRoles = new ArrayList<AllowedParentRoleMapping>();
        this.defaultChildFolders = new HashSet<String>();
        this.pluginCommands = new ArrayList<Command>();
        this.plugins = new ArrayList<AutomationPlugin>();
        this.specialType = specialType;
        this.setName(name);
    }

    @Override
    public UUID getId() {
        return this.id;
    }
    
    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        // An unchanged name skips both validation and the sheet update, so setting the same name
        // again is a no-op.
        if (!Objects.equals(this.name, name)) {
            // Validation runs before any assignment, so if it throws, neither the role's name nor
            // the sheet's name changes.
            Validate.validateSafePathName(name);
            
            this.name = name;
            // Keeps the property sheet definition's name identical to the role's name whenever the
            // name changes.
            this.propSheetDef.setName(name);
        }
    }
    
    /**
     * Returns the special type of this role, or null if this is a normal role.
     * @return a special type of role, or null if normal.
     */
    public ResourceRoleSpecialType getSpecialType() {
        return specialType;
    }
    
    public void setSpecialType(ResourceRoleSpecialType specialType) {
        this.specialType = specialType;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the description.
     * 
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the property sheet definition of this role.
     * @return the property sheet definition
     */
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    /**
     * Sets the name of the property that should map to this role.
     * @param propertyName name of the property that should map to this role
     */
    public void setDefaultNameProperty(String propertyName) {
        this.defaultNameProperty = propertyName;
    }
    
    /**
     * Gets the name of the property that should map to this role.
     * @return name of the property that should map to this role
     */
    public String getDefaultNameProperty() {
        return this.defaultNameProperty;
    }
    
    /**
     * Set the date that this role was ghosted, or 0 if it is not ghosted.
     * @param ghostedDate timestamp in millis of when this role was ghosted.
     */
    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    /**
     * Gets the date this role was ghosted, or 0 if it is not ghosted.
     * @return timestamp of when this role was ghosted in millis, or 0.
     */
    public Long getGhostedDate() {
        // The primitive field is boxed on return, so the result is never null.
        return this.ghostedDate;
    }
    
    public List<AllowedParentRoleMapping> getAllowedParentResourceRoles() {
        // The view reflects later changes to the backing list but rejects changes through it;
        // changes go through the setter or clearAllowedParentRoles.
        return Collections.unmodifiableList(allowedParentResourceRoles);
    }
    
    public Set<String> getDefaultChildFolders() {
        return Collections.unmodifiableSet(defaultChildFolders);
    }
    
    // Clearing happens first on the same backing set, so passing the view from
    // getDefaultChildFolders leaves the set empty; a null argument throws only after the set has
    // already been cleared.
    public void setDefaultChildFolders(Collection<String> folders) {
        defaultChildFolders.clear();
        defaultChildFolders.addAll(folders);
    }
    
    // Mappings dropped from the list are not deleted here; clearAllowedParentRoles is the method
    // that deletes mapping rows through the session.
    public void setAllowedParentResourceRoles(Collection<AllowedParentRoleMapping> allowedParentResourceRoles) {
        this.allowedParentResourceRoles.clear();
        this.allowedParentResourceRoles.addAll(allowedParentResourceRoles);
    }
    
    public void setPlugins(List<AutomationPlugin> plugins) {
        // Stores the caller's list itself, so addPlugin and removeResourceRole later mutate that
        // list; passing an unmodifiable list makes those calls throw.
        this.plugins = plugins;
    }
    
    public List<AutomationPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }
    
    public void addPlugin(AutomationPlugin plugin) {
        // Membership uses AutomationPlugin.equals, so adding an equal plugin a second time leaves
        // the list unchanged.
        if (!plugins.contains(plugin))  {
            plugins.add(plugin);
        }
    }
    
    public void removeResourceRole(AutomationPlugin plugin) {
        // Removes the first equal plugin from plugins; a plugin that is not present leaves the
        // list unchanged.
        plugins.remove(plugin);
    }
    
    public void clearAllowedParentRoles() {
        // Each mapping is deleted through the session of the current transaction from
        // UDTxManagerLookup before the list is emptied, so a transaction must be active; an empty
        // list never touches the session.
        for (AllowedParentRoleMapping mapping : allowedParentResourceRoles) {
            TxManager txman = UDTxManagerLookup.get();
            txman.getSession().delete(mapping);
        }
        allowedParentResourceRoles.clear();
    }
    
    /**
     * Look at the commands for this role and only return commands for the most
     * recent plugins from each plugin id that are not deleted
     */
    public List<Command> getNewestUndeletedCommands() {
        // first find the most recent versions of the plugins from each plugin 
        // id that are not deleted
        Map<String,AutomationPlugin> latestPlugins = new HashMap<String,AutomationPlugin>();
        for (Command command : pluginCommands) {
            AutomationPlugin plugin = command.getPlugin();
            AutomationPlugin currentLatestPlugin = latestPlugins.get(plugin.getPluginId());
            // Ghosted plugins are skipped entirely, and the strict < keeps the first plugin seen
            // on a version tie; for plugin id "p" with versions 3 (ghosted), 2 and 1, version 2 is
            // kept, and if every version were ghosted, "p" would be absent and all its commands
            // dropped.
            if (!plugin.isGhosted() && (currentLatestPlugin == null || currentLatestPlugin.getPluginVersion() < plugin.getPluginVersion())) {
                latestPlugins.put(plugin.getPluginId(), plugin);
            }
        }
        
        // now search the commands again and add them to a list if their plugin
        // is one of the latest
        List<Command> result = new ArrayList<Command>();
        for (Command command : pluginCommands) {
            // Membership is tested by a linear scan of the map's values using equals, so only
            // commands whose plugin is the chosen version for its id survive.
            if (latestPlugins.values().contains(command.getPlugin())) {
                result.add(command);
            }
        }
        
        // sort the results before returning
        Collections.sort(result);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ResourceRole) {
            ResourceRole other = (ResourceRole) obj;

            // Only the ids are compared; name, type and collections are ignored.
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // Combines the class hash and the id hash with the usual multiply-by-31 step: start at 1,
        // then 31 + class hash, then that times 31 plus the id hash.
        hash = hash * 31 + ResourceRole.class.hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    @Override
    public String toString() {
        // Produces a string such as "ResourceRole#<id> (<name>)", using the runtime class's simple
        // name.
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
}
