/*
 * Persists a security group inside an authorization realm, together with its many-to-many
 * membership of SecurityUser entities in the sec_user_to_group join table. The constructor asks
 * the group factory whether the name is taken in that realm, so it needs the persistence layer.
 * addUser and removeUser check SecurityConfiguration and write audit entries through
 * SecurityAuditHelper. containsUser asks the user factory instead of reading the loaded set.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_group")
public class Group extends AbstractEntity<String> implements Named {
    
    private static final long serialVersionUID = 7142641079889975718L;

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;
    
    @ManyToMany
    @JoinTable(name = "sec_user_to_group",
            joinColumns =
                @JoinColumn( name="sec_group_id"),
            inverseJoinColumns = @JoinColumn( name = "sec_user_id"))
    private Set<SecurityUser> users;
    
    /**
     * Every group belongs to exactly one realm, and name uniqueness is checked only within that
     * realm.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "sec_authorization_realm_id")
    private AuthorizationRealm authorizationRealm;
    
    /**
     * Required by hibernate.
     */
    protected Group() {
    }
    
    /**
     * Creates a new Group with the specified name.
     * @param name the specified name
     * @throws AirSecurityException - if a group with this name already exists
     */
    public Group(AuthorizationRealm authorizationRealm, String name)
            throws AirSecurityException {
        // Runs before any field is set, so a duplicate name leaves no partly built group; the same
        // name may still exist in another realm.
        if (FactoryLookup.getGroupFactory().groupExists(authorizationRealm, name)) {
            throw new AirSecurityException(
                    "Group '%s' already exists for realm %s.", name, authorizationRealm.getName());
        }
        
        this.id = IDGenerator.createID().toString();
        this.users = new HashSet<SecurityUser>();
        this.authorizationRealm = authorizationRealm;
        this.name = name;
    }
    
    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public AuthorizationRealm getAuthorizationRealm() {
        return authorizationRealm;
    }
    
    /**
     * Gets this Group's Users.
     * @return the users
     */
    public Set<SecurityUser> getUsers() {
        final List<SecurityUser> sec_users = new ArrayList<SecurityUser>(users);
        Collections.sort(sec_users, new NamedComparator());
        return users;
    }
    
    /**
     * Delegates to the user factory's isUserInGroup instead of scanning the users set.
     */
    public boolean containsUser(SecurityUser user) {
        return FactoryLookup.getUserFactory().isUserInGroup(user, this);
    }

    /**
     * Adds a new User to this Group.
     * @param user the new User
     * @return true if added
     */
    public boolean addUser(SecurityUser user) {
        // Returns true only when the user was not yet a member, may join groups, and the set
        // accepted the addition. An existing member gives false without the permission check, a
        // forbidden user raises AirSecurityException, and only the true path writes an audit
        // entry.
        String userId = user.getId();
        
        if (!containsUser(user)) {
            if (!SecurityConfiguration.getInstance().userCanBeAddedToGroups(userId)) {
                throw new AirSecurityException(
                        String.format("user is forbidden from joining groups: user={%s}",
                                user.getName()));
            }
            
            if (this.users.add(user)) {
                SecurityAuditHelper.saveAddUserToGroupAuditEntry("Success",
                        SecurityUser.class, user.getName(), userId, this.getName());
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Removes a User from this Group.
     * @param user the User to be removed.
     */
    public void removeUser(SecurityUser user) {
        // The audit entry is written whether or not the user was actually in the set.
        this.users.remove(user);
        SecurityAuditHelper.saveRemoveUserFromGroupAuditEntry("Success",
                SecurityUser.class, user.getName(), user.getId(), this.getName());
    }

    public void removeAllUsers() {
        // Unlike removeUser, this writes no audit entries.
        this.users.clear();
    }
    
    @Override
    public String toString() {
        return "Group: " + this.getName();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Groups are equal when their generated ids match, regardless of name or realm.
        if (obj instanceof Group == false) return false;
        final Group group = (Group) obj;
        
        return group.getId().equals(this.getId());
    }
}
