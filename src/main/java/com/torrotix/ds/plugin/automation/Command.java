/*
 * Hibernate entity for one command of an automation plugin, unique by plugin and name. It owns a
 * property sheet definition that is created with the command and cascaded with it, and it links to
 * resource roles through a join table. Commands sort by name without regard to case.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "pl_plugin_command", 
    uniqueConstraints = { @UniqueConstraint(columnNames={ "plugin_id", "name" }) }
)
public class Command extends AbstractEntity<UUID> implements Comparable<Command> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @Column(name = "description")
    @Length(max = 4000)
    private String description;

    @Length(max = 4000)
    @Column(name = "sub_tag")
    private String subTag;

    // With name, forms the unique key (plugin_id, name), so one plugin cannot hold two commands of
    // the same name.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "plugin_id")
    private AutomationPlugin automationPlugin;

    // Cascade ALL saves and deletes the definition along with the command; the column is not
    // updatable, so the link set at creation is never rewritten by an update.
    @NotNull
    @ManyToOne
    @Cascade( { CascadeType.ALL })
    @JoinColumn(
        name = "prop_sheet_def_id",
        updatable = false)
    private PropSheetDef propSheetDef;

    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    protected PluginCommandType type;

    // Many-to-many through pl_command_to_resource_role; the list is exposed only read-only and is
    // changed through addResourceRole and removeResourceRole.
    @ManyToMany
    @JoinTable(
        name = "pl_command_to_resource_role",
        joinColumns = @JoinColumn(name = "command_id"),
        inverseJoinColumns = @JoinColumn(name = "resource_role_id"))
    private List<ResourceRole> resourceRoles;


    /**
     * for Hibernate only
     */
    @SuppressWarnings("unused")
    protected Command() {}


    // Assigns a fresh ID and an empty property sheet definition right away; name, description,
    // type and sub tag are set afterwards.
    public Command(AutomationPlugin automationPlugin) {
        this.id = IDGenerator.createID();
        this.propSheetDef = new PropSheetDef(null);
        this.resourceRoles = new ArrayList<ResourceRole>();
        this.automationPlugin = automationPlugin;
    }


    @Override
    public UUID getId() {
        return id;
    }


    public AutomationPlugin getPlugin() {
        return automationPlugin;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        // The name passes Validate.checkStringForControlCharacters before it is stored.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }


    public String getDescription() {
        return description;
    }


    protected void setDescription(String description) {
        this.description = description;
        // The description is mirrored onto the property sheet definition so the two stay equal.
        this.propSheetDef.setDescription(description);
    }


    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }


    public void setType(PluginCommandType type) {
        this.type = type;
    }


    public PluginCommandType getType() {
        return this.type;
    }


    public void addResourceRole(ResourceRole role) {
        // Duplicates, judged by equals, are ignored, so each role appears at most once.
        if (!this.resourceRoles.contains(role)) {
            this.resourceRoles.add(role);
        }
    }


    public void removeResourceRole(ResourceRole role) {
        this.resourceRoles.remove(role);
    }


    public List<ResourceRole> getResourceRoles() {
        return Collections.unmodifiableList(this.resourceRoles);
    }


    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }

    
    public String getSubTag() {
        return this.subTag;
    }


    @Override
    public int compareTo(Command o) {
        int result = 0;
        if (this.name != null && o.name != null) {
            // Case-insensitive: "deploy" and "Deploy" compare as 0. If either name is null, the
            // result is also 0.
            result = this.name.toLowerCase().compareTo(o.name.toLowerCase());
        }
        return result;
    }

}
