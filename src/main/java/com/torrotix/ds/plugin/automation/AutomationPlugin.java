/*
 * A persistent automation plugin, stored in table pl_plugin with one row per plugin id and version
 * pair, that owns its commands and the resource roles it belongs to. Commands are the inverse side
 * of a one-to-many mapped by each command's automationPlugin field; every operation cascades to
 * them, and a command dropped from the list is deleted as an orphan. Roles are linked through the
 * pl_plugin_role join table. Getters return read-only views, so changes must go through the add,
 * remove and set methods.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.validator.constraints.Length;

/**
 * Entity that represents an automation plugin.
 */
@Entity
@Table(name="pl_plugin",
        uniqueConstraints=@UniqueConstraint(columnNames={"plugin_id", "plugin_version"}))
public class AutomationPlugin extends Plugin {

   private static final long serialVersionUID = 1L;

    /**
     * allows plugins to be organized in the UI
     */
    @Column(name="tag")
    @Length(max = 255)
    private String tag;

    /**
     * Child commands for this plugin.
     */
    @OneToMany(mappedBy="automationPlugin", orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    private List<Command> commands;

    /**
    * Roles to which this plugin belongs
    */
   @ManyToMany
   @JoinTable(
           name="pl_plugin_role",
           joinColumns = @JoinColumn(name="plugin_id"),
           inverseJoinColumns = @JoinColumn(name="role_id"))
   private List<ResourceRole> roles;

    /**
     * Constructor for Hibernate.
     */
    protected AutomationPlugin() {
        // Leaves commands and roles null for Hibernate to fill on load; calling an add or get
        // method on such an instance before that would throw NullPointerException.
        super();
    }

    /**
     * Creates a new plugin with the given metadata.
     * @param pluginId The plugin identifier.
     * @param pluginVersion The plugin version.
     */
    public AutomationPlugin(String pluginId, Long pluginVersion) {
        super(pluginId, pluginVersion);
        this.commands = new ArrayList<Command>();
        this.roles = new ArrayList<ResourceRole>();
    }

    /**
     * @param step the step to add
     */
    public void addCommand(Command step) {
        // Only the list is changed, and duplicates are not checked. Because the mapping is
        // mappedBy, the link is persisted from the command's automationPlugin field, so the
        // command must already point at this plugin, as the loader does with new Command(plugin).
        commands.add(step);
    }

    public void removeCommand(Command step) {
        // Because orphanRemoval is on, a command removed here is deleted from the database when
        // the session flushes.
        commands.remove(step);
    }

    public String getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the child commands - immutable
     */
    public List<Command> getCommands() {
        // The view wraps the live list, so later addCommand and removeCommand calls show through
        // it.
        return Collections.unmodifiableList(commands);
    }

    /**
     * @param name the command name
     * @return the first command with the given name, or null if there is none
     */
    public Command getCommandByName(String name) {
        Command result = null;
        for (Command command : this.getCommands()) {
            // The match is exact and case-sensitive, unlike the factory queries, which compare
            // command names ignoring case; a command with a null name would throw here.
            if (command.getName().equals(name)) {
                result = command;
                break;
            }
        }

        return result;
    }

    /**
     * @return the roles
     */
    public List<ResourceRole> getResourceRoles() {
       return Collections.unmodifiableList(this.roles);
    }

    /**
     * @param role the role to add if not already present
     */
    public void addResourceRole(ResourceRole role) {
        // Whether a role is a duplicate depends on ResourceRole equality, so adding an equal role
        // twice leaves a single entry.
        if (!roles.contains(role))
            this.roles.add(role);
    }

    /**
     * @param roles the roles to set
     */
    public void setResourceRoles(List<ResourceRole> roles) {
        // The caller's list is stored as is, so later add and remove calls change that list; a
        // null argument makes getResourceRoles and the add and remove methods throw.
        this.roles = roles;
    }

    /**
     * @param role the role to remove
     */
    public void removeResourceRole(ResourceRole role) {
        roles.remove(role);
    }
}
