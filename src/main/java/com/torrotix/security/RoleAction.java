/*
 * Persists one grant of an action to a role, optionally narrowed to a resource role, as a row of
 * sec_role_action. The id is generated at construction and returned through the AbstractEntity
 * getId override.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Map an action to a role and resource.
 */
@Entity
@Table(name = "sec_role_action")
public class RoleAction extends AbstractEntity<String> {
    private static final long serialVersionUID = 2170465844622380405L;

    @Id
    @Column(name = "id")
    private String id;

    /** The role */
    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_role_id")
    private Role role;

    /** The action */
    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_action_id")
    private Action action;

    /** The resource role */
    @ManyToOne
    @JoinColumn(name = "sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    /**
     * No-argument constructor for the persistence provider; it leaves every field null until the
     * entity is loaded.
     */
    protected RoleAction() {
        // Nothing to do
    }
    
    /**
     * Constructor.
     * @param role can't be null
     * @param action can't be null
     * @param resourceRole can be null
     */
    public RoleAction(Role role, Action action, SecurityResourceRole resourceRole) {
        // Each instance gets a new id. The constructor checks none of its arguments, so a null
        // role or action is not caught here and is left to the @NotNull constraints.
        this.id = IDGenerator.createID().toString();
        this.role = role;
        this.action = action;
        this.resourceRole = resourceRole;
    }

    @Override
    public String getId() {
        return this.id;
    }
    
    public Role getRole() {
        return this.role;
    }
    
    public Action getAction() {
        return this.action;
    }
    
    public SecurityResourceRole getResourceRole() {
        return this.resourceRole;
    }
}
