/*
 * Persists a security role in sec_role: a named set of actions, granted through RoleAction rows
 * (each optionally narrowed to a resource role), that users and groups hold on teams through
 * UserRoleForTeam and GroupRoleForTeam. A role is never removed while referenced; it is ghosted
 * instead by giving it a non-zero ghosted date, and queries treat ghostedDate 0 as live. The
 * action grants are read and changed through RoleFactory and ActionFactory, so every change is
 * permission checked and audited there.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_role")
public class Role extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;

    /**
     * Zero means live; any other value is the time the role was ghosted.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    /**
     * Required by hibernate.
     */
    protected Role() {
    }

    /**
     * Creates a live role with a new generated id; RoleFactory.createRole checks the name first.
     */
    public Role(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        this.id = IDGenerator.createID().toString();
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGhosted() {
        return ghostedDate != 0L;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return every action granted to this role, ordered by RoleActionComparator
     */
    public List<RoleAction> getActions() {
        return FactoryLookup.getActionFactory().getAllActionsForRole(this);
    }

    /**
     * @return true if this role holds the action for exactly the given resource role (null for
     *         the grant without a resource role)
     */
    public boolean hasAction(Action action, SecurityResourceRole resourceRole) {
        return FactoryLookup.getRoleFactory().getRoleAction(this, action, resourceRole) != null;
    }

    /**
     * @return true if this role holds the action for any resource role, or without one
     */
    public boolean hasActionFromAnyResourceRole(Action action) {
        return !FactoryLookup.getRoleFactory().getRoleActions(this, action).isEmpty();
    }

    /**
     * Grants the action to this role for the given resource role (may be null).
     */
    public RoleAction addAction(Action action, SecurityResourceRole resourceRole) {
        return FactoryLookup.getRoleFactory().addActionToRole(this, action, resourceRole);
    }

    /**
     * Revokes the action from this role for the given resource role (may be null).
     */
    public void removeAction(Action action, SecurityResourceRole resourceRole) {
        FactoryLookup.getRoleFactory().removeActionFromRole(this, action, resourceRole);
    }

    @Override
    public String toString() {
        return "Role: " + getName();
    }
}
