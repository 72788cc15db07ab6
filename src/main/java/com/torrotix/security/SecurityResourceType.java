/*
 * Persists a kind of securable resource in sec_resource_type, together with the named actions that
 * apply to it. Actions are created only through createAction, which refuses duplicate names. Every
 * lookup, by name or by a flag such as read or write, scans a freshly sorted copy of the action
 * set. Equality and hashing use only the name.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_resource_type")
public class SecurityResourceType extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = -8419495961298789741L;

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    /**
     * Action owns the mapping through its resourceType field. With cascade ALL, persistence
     * operations on the type also apply to its actions.
     */
    @OneToMany(mappedBy = "resourceType")
    @Cascade(CascadeType.ALL)
    private Set<Action> actions;

    // Needed for Hibernate
    protected SecurityResourceType() {
        super();
    }

    public SecurityResourceType(String name) {
        super();
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        this.id = IDGenerator.createID().toString();
        // Only the public constructor creates this set; instances built through the protected
        // constructor get it filled by persistence.
        this.actions = new HashSet<Action>();
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * @see com.torrotix.security.Named#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Action> getActions() {
        // Copies the set, sorts it by name and returns it unmodifiable, so changing the returned
        // list throws UnsupportedOperationException. The sort is redone on every call.
        List<Action> actionList = new ArrayList<Action>(actions);
        Collections.sort(actionList, new NamedComparator());
        return Collections.unmodifiableList(actionList);
    }

    /**
     * Adds an Action to this resourceType.
     * @param name is the name of the Action to create.
     * @return the newly created Action.
     */
    public Action createAction(String name) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        // A null name fails with NullPointerException before this check, and a name already in use
        // fails with AirSecurityException.
        if (actionExists(name)) {
            throw new AirSecurityException("Action '%s' already exists in resource type '%s'",
                    name, getName());
        }

        Action action = new Action(this, name, null);
        // Only the in-memory set changes here; the cascade on the field carries the new action to
        // storage when the type is saved.
        actions.add(action);
        return action;
    }

    /**
     * Returns true if the Action specified by name exists in the context of this ResourceType.
     * @param name
     * @return
     */
    public boolean actionExists(String name) {
        return getActionByName(name) != null;
    }

    /**
     * Returns the Action specified by name in the context of this ResourceType.
     * @param name
     * @return
     */
    public Action getActionByName(String name) {
        // This throws IllegalArgumentException, while createAction throws NullPointerException for
        // the same null name.
        if (name == null) {
            throw new IllegalArgumentException("Name is required.");
        }

        Action result = null;
        // The loop does not stop at a match, so if two actions ever shared a name, the one later
        // in name order would be returned.
        for (Action action : getActions()) {
            if (action.getName().equals(name)) {
                result = action;
            }
        }
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Resource Type: " + getName();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityResourceType)) {
            return false;
        }

        SecurityResourceType resourceType = (SecurityResourceType) obj;
        // Unlike SecurityResource, types with different ids but the same name are equal, and
        // hashCode follows the same rule.
        return resourceType.getName().equals(getName());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    // commonly occurring actions
    public Action getReadAction() { return getAction(Action::isRead); }

    /**
     * Like getReadAction above, each of these returns the first action, in name order, whose flag
     * is set, or null if none has it.
     */
    public Action getWriteAction() { return getAction(Action::isWrite); }

    public Action getExecuteAction() { return getAction(Action::isExecute); }

    public Action getCreateAction() { return getAction(Action::isCreate); }

    public Action getCreateFromTemplateAction() { return getAction(Action::isCreateFromTemplate); }

    public Action getManageTeamsAction() { return getAction(Action::isManageTeams); }

    /**
     * Returns the first match rather than the last, unlike getActionByName. A null name is not
     * rejected: equals(null) is false for every action, so the result is null.
     */
    public Action getAction(String name) { return getAction(action -> action.getName().equals(name)); }

    /**
     * Scans the sorted copy and stops at the first action the predicate accepts, returning null
     * when none does or the type has no actions.
     */
    private Action getAction(Predicate<Action> predicate)
    {
        for (Action action : getActions()) {
            if (predicate.test(action)) {
                return action;
            }
        }

        return null;
    }
}
