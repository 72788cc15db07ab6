/*
 * Represents a team that grants roles to users and groups, either directly or through a group that
 * contains the user. Role assignments sit in two sorted sets that are read in memory for queries
 * such as getRolesForUser and hasUserRole. Every change is also passed to the team factory from
 * FactoryLookup, which stores it. Resource, user and group listings go straight to the factories.
 * Names are checked for uniqueness on construction and rename; equality and hashing use the id,
 * while ordering uses the name.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.SortNatural;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_team_space")
public class TeamSpace implements Named, Serializable, Comparable<TeamSpace> {
    private static final long serialVersionUID = 1L;

    public static final int MAX_NAME_LENGTH = 256;

    public static final int MAX_DESCRIPTION_LENGTH = 4000;

    /**
     * Reads the id from a Hibernate proxy's lazy initializer so the check does not load the team;
     * a real object is asked through isSystem(). Both paths compare against the same fixed
     * identifier.
     */
    public static boolean isSystem(TeamSpace team) {
        // optimize in case it is a proxy to avoid loading the object
        if (team instanceof HibernateProxy) {
            Serializable id = ((HibernateProxy) team).getHibernateLazyInitializer()
                    .getIdentifier();
            return (id.equals("20000000000000000000000100000000"));
        }
        else {
            return team.isSystem();
        }
    }

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(min = 0, max = MAX_DESCRIPTION_LENGTH)
    @Column(name = "description")
    private String description;

    /**
     * With mappedBy, UserRoleForTeam owns the join column, and with no cascade, entries are stored
     * and deleted through the team factory. The set is ordered by UserRoleForTeam.compareTo, which
     * is id order.
     */
    @OneToMany(mappedBy = "teamSpace")
    @SortNatural
    private SortedSet<UserRoleForTeam> userRoleForTeam;

    /**
     * Same arrangement as userRoleForTeam, but for group assignments.
     */
    @OneToMany(mappedBy = "teamSpace")
    @SortNatural
    private SortedSet<GroupRoleForTeam> groupRoleForTeam;

    protected TeamSpace() {
    }

    /**
     * The fields are set before the uniqueness check. If a team with this name already exists,
     * AirSecurityException is thrown and no team is returned.
     */
    public TeamSpace(String name) throws AirSecurityException {
        this.id = IDGenerator.createID().toString();
        this.userRoleForTeam = new TreeSet<UserRoleForTeam>();
        this.groupRoleForTeam = new TreeSet<GroupRoleForTeam>();
        this.name = name;

        if (FactoryLookup.getTeamFactory().teamExists(name)) {
            throw new AirSecurityException("Team '%s' already exists.", name);
        }
    }

    /**
     * Add a security resource to this team with the given role.
     */
    public void addResource(SecurityResourceRole role, SecurityResource resource)
        throws AirSecurityException {
        FactoryLookup.getTeamFactory().addResourceRoleForResourceToTeam(role, resource, this);
    }

    /**
     * Remove the resource with this role from this team.
     */
    public void removeResource(SecurityResourceRole role, SecurityResource resource) {
        FactoryLookup.getTeamFactory().removeResourceFromTeam(this, role, resource);
    }

    /**
     * Return the resources allocated to this team that are of the given resource
     * type.
     */
    public List<ResourceForTeam> getResourcesForResourceType(SecurityResourceType resourceType) {
        return FactoryLookup.getSecurityResourceFactory().getAllResourcesForTeamByResourceType(
                this, resourceType);
    }

    /**
     * Merges direct roles with roles from every assigned group containing the user. The HashSet
     * drops repeats, so a user given Admin directly and also in a group holding Admin and Viewer
     * gets Admin and Viewer once each, in no set order.
     */
    public List<Role> getRolesForUser(SecurityUser user) {
        Set<Role> roles = new HashSet<Role>(getDirectRolesForUser(user));
        for (GroupRoleForTeam groupRole : groupRoleForTeam) {
            if (groupRole.getGroup().containsUser(user)) {
                roles.add(groupRole.getRole());
            }
        }
        return new ArrayList<Role>(roles);
    }

    public List<Role> getDirectRolesForUser(SecurityUser user) {
        List<Role> roles = new ArrayList<Role>();
        for (UserRoleForTeam userRole : userRoleForTeam) {
            // Matches by SecurityUser.equals, which compares realm id and name.
            if (userRole.getUser().equals(user)) {
                roles.add(userRole.getRole());
            }
        }
        return roles;
    }

    public List<Role> getRolesForGroup(Group group) {
        List<Role> roles = new ArrayList<Role>();

        for (GroupRoleForTeam groupRole : groupRoleForTeam) {
            if (groupRole.getGroup().equals(group)) {
                roles.add(groupRole.getRole());
            }
        }

        return roles;
    }

    /**
     * Add a user to a role on this team.
     */
    public void addUserToRole(SecurityUser user, Role role) throws AirSecurityException {
        // A user that SecurityConfiguration bars from teams is rejected before anything changes.
        String id = user.getId();
        SecurityConfiguration security = SecurityConfiguration.getInstance();
        if (!security.userCanBeAddedToTeams(id)) {
            throw new AirSecurityException("User is not allowed to be added to teams.");
        }

        // The check includes group-granted roles, so a user already holding the role through a
        // group gets no direct entry. Otherwise the factory stores the assignment, and the
        // returned entry joins the in-memory set so later checks on this object see it.
        if (!getRolesForUser(user).contains(role)) {
            userRoleForTeam.add(FactoryLookup.getTeamFactory().addUserToTeam(this, user, role));
        }
    }

    /**
     * Add a group to a role on this team.
     */
    public void addGroupToRole(Group group, Role role) throws AirSecurityException {
        // Only the group's own assignments count, so adding an existing group and role pair does
        // nothing.
        if (!getRolesForGroup(group).contains(role)) {
            groupRoleForTeam.add(FactoryLookup.getTeamFactory().addGroupToTeam(this, group, role));
        }
    }

    /**
     * Removes only a direct assignment; a role held through a group stays, and false is returned.
     * Returning right after the removal ends the loop before it advances over the changed set. The
     * result is what the factory reports.
     */
    public boolean removeUserFromRole(SecurityUser user, Role role) {
        for (UserRoleForTeam userRole : userRoleForTeam) {
            if (userRole.getUser().equals(user) && userRole.getRole().equals(role)) {
                userRoleForTeam.remove(userRole);

                return FactoryLookup.getTeamFactory().removeUserFromRole(this, user, role);
            }
        }

        return false;
    }

    /**
     * Works like removeUserFromRole for groups, but returns nothing; a pair that is not assigned
     * is ignored.
     */
    public void removeGroupFromRole(Group group, Role role) {
        for (GroupRoleForTeam groupRole : groupRoleForTeam) {
            if (groupRole.getGroup().equals(group) && groupRole.getRole().equals(role)) {
                groupRoleForTeam.remove(groupRole);
                FactoryLookup.getTeamFactory().removeGroupFromRole(this, group, role);
                return;
            }
        }
    }

    /**
     * Queried from the user factory, not taken from the in-memory sets.
     */
    public List<SecurityUser> getUsers() {
        return FactoryLookup.getUserFactory().getAllUsersInTeam(this);
    }

    public List<Group> getGroups() {
        return FactoryLookup.getGroupFactory().getGroupsInAnyRoleForTeam(this);
    }

    /**
     * Return a list of users in the given role. The list of users contains
     * all users who are 1) added to the team in the given role and 2) all users
     * who are in a group added to the team in the given role.
     */
    public List<SecurityUser> getUsersInRole(Role role) {
        // A set keeps each user once even when the role comes both directly and through groups.
        // Two direct users plus a group holding one of them and a third user give three users.
        Set<SecurityUser> users = new HashSet<SecurityUser>();
        for (UserRoleForTeam userRole : userRoleForTeam) {
            if (userRole.getRole().equals(role))
                users.add(userRole.getUser());
        }

        for (Group groupInRole : getGroupsInRole(role)) {
            users.addAll(groupInRole.getUsers());
        }

        return new ArrayList<SecurityUser>(users);
    }

    public void removeAllUserRoles() {
        // The set is only read while the factory removes each assignment, and it is cleared after
        // the loop, so nothing changes during iteration.
        for (UserRoleForTeam ur : userRoleForTeam) {
            FactoryLookup.getTeamFactory().removeUserFromRole(this, ur.getUser(), ur.getRole());
        }
        userRoleForTeam.clear();
    }

    public void removeAllGroupRoles() {
        for (GroupRoleForTeam ur : groupRoleForTeam) {
            FactoryLookup.getTeamFactory().removeGroupFromRole(this, ur.getGroup(), ur.getRole());
        }
        groupRoleForTeam.clear();
    }

    /**
     * Return a list of user role pairs of all of the users in this team.
     */
    public List<UserRoleForTeam> getUserRoles() {
        // A copy in the set's id order; changing it does not change the team.
        return new ArrayList<UserRoleForTeam>(userRoleForTeam);
    }

    /**
     * Return a list of group role pairs of all of the groups in this team.
     */
    public List<GroupRoleForTeam> getGroupRoles() {
        return new ArrayList<GroupRoleForTeam>(groupRoleForTeam);
    }

    /**
     * Return a list of groups in the given role.
     */
    public List<Group> getGroupsInRole(Role role) {
        List<Group> groups = new ArrayList<Group>();

        for (GroupRoleForTeam groupRole : groupRoleForTeam) {
            if (groupRole.getRole().equals(role)) {
                groups.add(groupRole.getGroup());
            }
        }

        return groups;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The uniqueness check runs only when the name really changes, so setting the current name
        // again never throws. Objects.equals also lets a null old or new name compare without
        // error.
        if (!Objects.equals(this.name, name)) {
            if (FactoryLookup.getTeamFactory().teamExists(name)) {
                throw new AirSecurityException("Team '%s' already exists.", name);
            }
        }

        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TeamSpace: " + getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TeamSpace)) {
            return false;
        }

        TeamSpace teamSpace = (TeamSpace) obj;
        return teamSpace.getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Orders by name, e.g. "Alpha" before "Beta", while equals compares ids; the constructor and
     * setName checks keep names unique.
     */
    @Override
    public int compareTo(TeamSpace other) {
        return name.compareTo(other.name);
    }

    /**
     * Returns true if the given user has the given role.
     */
    public boolean hasUserRole(SecurityUser user, Role role) {
        // Checks direct assignments first, then any assigned group containing the user, and
        // returns true on the first match; result stays false when nothing matches.
        boolean result = false;

        for (UserRoleForTeam userRole : userRoleForTeam) {
            if (userRole.getUser().equals(user) && userRole.getRole().equals(role)) {
                return true;
            }
        }

        for (GroupRoleForTeam groupRole : groupRoleForTeam) {
            if (groupRole.getGroup().containsUser(user) && groupRole.getRole().equals(role)) {
                return true;
            }
        }

        return result;
    }

    /**
     * Returns true if the given group has the given role.
     */
    public boolean hasGroupRole(Group group, Role role) {
        boolean result = false;

        for (GroupRoleForTeam groupRole : groupRoleForTeam) {
            if (groupRole.getGroup().equals(group) && groupRole.getRole().equals(role)) {
                return true;
            }
        }

        return result;
    }

    /**
     * Compares the id with the same fixed identifier the static isSystem reads from a proxy.
     */
    public boolean isSystem() {
        return getId().equals("20000000000000000000000100000000");
    }
}
