/*
 * Hibernate queries and updates for security groups: creating and deleting them, looking them up
 * by id, name, realm, user, team or role, and deciding whether a group holds an action on a
 * resource. Create and delete first check that the current user may manage security, and write a
 * Success or Failure audit entry. Most list methods sort their results with NamedComparator after
 * querying. checkGroupAccess joins three mappings: role-to-action rows, the group's role on each
 * team, and the resource's membership in each team.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class GroupFactory extends BaseFactory {

    /**
     * Creates a Group and puts it in the Hibernate session.
     *
     * @param realm  realm
     * @param name   group name
     * @return the group
     *
     * @throws AirSecurityException if there is an error during creation.
     */
    public Group createGroup(
            AuthorizationRealm realm,
            String name)
    throws AirSecurityException {
        
        // security checking
        try {
            // The permission check comes before the argument checks, so a caller without rights
            // gets a Failure audit entry and the exception even when the arguments are bad.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, name, null);
            throw e;
        }
        
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        if (realm == null) {
            throw new NullPointerException("AuthorizationRealm is required.");
        }

        // Names are unique per realm only, because groupExists looks the name up within the given
        // realm.
        if (groupExists(realm, name)) {
            throw new AirSecurityException("Group '%s' already exists", name);
        }

        Group group = new Group(realm, name);
        
        // The Success audit entry is written after save, so the group's id is available for it.
        getSession().save(group);
        
        SecurityAuditHelper.saveCreateAuditEntry("Success", Group.class, name, group.getId());
        
        return group;
    }

    /**
     * Deletes a Group.
     *
     * @param group group to delete
     *
     * @throws AirSecurityException if there is an error during deletion.
     */
    public void deleteGroup(Group group)
    throws AirSecurityException {
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry(
                "Failure",
                Group.class,
                group != null ? group.getName() : null,
                group != null ? group.getId() : null);
            throw e;
        }
        
        if (group == null) {
            throw new NullPointerException("Group was null");
        }
        
        // delete the group
        //   delete the GroupRoles that reference the group
        Criteria deleteGroupRoleForTeam = getSession().createCriteria(
                GroupRoleForTeam.class);
        
        // Team role assignments that point at the group are deleted one by one before the group
        // itself, so no GroupRoleForTeam row still refers to it when it is deleted.
        deleteGroupRoleForTeam.add(
                Restrictions.eq("group", group));
        
        List<GroupRoleForTeam> groupRoleForTeamResults =
             deleteGroupRoleForTeam.list();
        
        for (GroupRoleForTeam g : groupRoleForTeamResults) {
            getSession().delete(g);
        }

        getSession().delete(group);
        
        // The name and id are read from the object still in memory, after the delete call.
        SecurityAuditHelper.saveDeleteAuditEntry(
            "Success",
            Group.class,
            group.getName(),
            group.getId());
    }

    /**
     * Gets all Groups.
     *
     * @return all groups.
     */
    public List<Group> getAllGroups() {
        Criteria criteria = getSession().createCriteria(Group.class);
        // DISTINCT_ROOT_ENTITY removes repeated Group rows in memory. The database ordering by
        // name is then replaced by NamedComparator's order, which decides the final sort.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));

        List<Group> result = criteria.list();
        Collections.sort(result, new NamedComparator());

        return result;
    }

    /**
     * Gets the groups that are members of the given team space.
     */
    public List<Group> getAllGroupsInTeam(TeamSpace team) {
        // Queries the team's role assignments and projects only the group, so a group with several
        // roles on the team is one row per assignment before the distinct transformer.
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.property("group"));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        List<Group> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }

    /**
     * Gets a Group by id.
     *
     * @param id Group unique id.
     *
     * @return Group or null if none found.
     */
    public Group getGroupById(
            String id) {
        
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        return getSession().get(Group.class, id);
    }

    /**
     * Gets a group by name.
     *
     * @param name  group name
     *
     * @return Group or null if none found.
     */
    public Group getGroupByName(AuthorizationRealm realm, String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        // With at most one row, uniqueResult returns the first match or null instead of throwing
        // when the same name appears more than once in the realm.
        criteria.setMaxResults(1);
        return (Group) criteria.uniqueResult();
    }

    /**
     * Gets the groups to which a user belongs.
     *
     * @param user user of interest.
     * @return A list of Groups.
     */
    public List<Group> getGroupsForUser(SecurityUser user) {
        List<Group> results = null;
        
        //check to be sure that this user isn't ghosted
        if (user != null && user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }
        
        Query<Group> query = this.getSession().createQuery(
                "select distinct g " +
                "from Group g " +
                "where :user in elements(g.users)",
                Group.class);
        query.setParameter("user", user);
        
        results = query.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }

    /**
     * Returns, unsorted, the groups the user belongs to that hold the given role on the given
     * team; null or ghosted arguments are rejected with IllegalArgumentException before any query
     * runs.
     */
    public List<Group> getGroupsForUserOnTeamWithRole(TeamSpace team, Role role, SecurityUser user) {
        if (team == null) {
            throw new IllegalArgumentException("Team cannot be null");
        }
        
        if (role == null) {
            throw new IllegalArgumentException("Role cannot be null");
        }
        
        if (role.isGhosted()) {
            throw new IllegalArgumentException("Role cannot be ghosted");
        }
        
        if (user == null) {
            throw new IllegalArgumentException("User cannot be null");
        }
        
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User cannot be ghosted");
        }
        
        Query<Group> query = this.getSession().createQuery(
                "select distinct g " +
                "from Group g, GroupRoleForTeam gft " +
                "where :user in elements(g.users) " +
                "  and gft.teamSpace = :teamSpace " +
                "  and gft.role = :role " +
                "  and gft.group = g",
                Group.class);
        query.setParameter("user", user);
        query.setParameter("teamSpace", team);
        query.setParameter("role", role);
        
        return query.list();
    }

    /**
     * Checks if a group exists.
     *
     * @param name  group name
     *
     * @return true if exists; false otherwise.
     */
    public boolean groupExists(
            AuthorizationRealm realm,
            String name) {
        return (getGroupByName(realm, name) != null);
    }

    /**
     * Gets the groups that belong to the given team in any role.
     *
     * @param teamSpace The team.
     * @return The groups.
     */
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace teamSpace) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        // The projection itself is distinct, so each group comes back once however many roles it
        // has on the team.
        criteria.setProjection(Projections.distinct(Projections.property("group")));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        List<Group> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        
        return result;
    }

    /**
     * Gets the groups that have the given role on any team containing the
     * given resource.
     *
     * @param role The role the groups must have.
     * @param resource The resource to get the groups for.
     * @return All groups mapped to the role on teams that contain the given
     * resource.
     */
    public List<Group> getGroupsInRoleForResource(Role role, SecurityResource resource) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }
        
        // Works in two steps: first the teams that contain the resource, then the groups that hold
        // the role on those teams.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.property("teamSpace"));
        criteria.add(Restrictions.eq("resource", resource));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        List<TeamSpace> teamList = criteria.list();
        List<Group> groups = new ArrayList<Group>();
        
        // Teams are handled 500 at a time to keep the IN list bounded; with 1200 teams the batches
        // are 500, 500 and 200. removeAll drops each processed batch from the remaining list until
        // it is empty.
        while (teamList.size() > 0) {
            List<TeamSpace> teams = new ArrayList<TeamSpace>(
                teamList.subList(0, Math.min(teamList.size(), HIBERNATE_MAX_LIST_QUERY)));
            teamList.removeAll(teams);
            
            criteria = getSession().createCriteria(GroupRoleForTeam.class);
            criteria.setProjection(Projections.property("group"));
            criteria.add(Restrictions.eq("role", role));
            criteria.add(Restrictions.in("teamSpace", teams));
            criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            // Each batch's groups are appended to one list, which is then sorted with
            // NamedComparator.
            groups.addAll(criteria.list());
        }
        
        Collections.sort(groups, new NamedComparator());
        return groups;
    }

    /**
     * Gets the groups that belong to the given team in the given role.
     */
    public List<Group> getGroupsInRoleForTeam(Role role, TeamSpace team) {
        // Unlike getGroupsInAnyRoleForTeam, no distinct projection is applied here.
        List<Group> results = new ArrayList<Group>();
        
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.property("group"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        
        results.addAll(criteria.list());
        Collections.sort(results, new NamedComparator());
        
        return results;
    }
    
    /**
     * Returns the realm's groups in query order; no sorting is applied.
     */
    public List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm realm) {
        List<Group> results = new ArrayList<Group>();
        
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        
        results.addAll(criteria.list());
        
        return results;
    }
    
    public List<Group> getAllGroupsForAllInternalAuthorizationRealms() {
        Query<Group> query = this.getSession().createQuery(
                "select distinct g " +
                "from Group g, AuthorizationRealm r " +
                "where r.authorizationModuleClassName = :internalRealmClassName " +
                "  and g.authorizationRealm = r",
                Group.class);
        // A realm counts as internal when its stored module class name equals the fully qualified
        // name of InternalAuthorizationModule.
        query.setParameter("internalRealmClassName", InternalAuthorizationModule.class.getName());
        
        return query.list();
    }

    /**
     * Checks to see if a group has the given action on the given secResource
     * by looking at all roles.
     *
     * @param group  the group
     * @param action the action
     * @param resource resource
     * @return true if granted; false otherwise.
     * @throws AirSecurityException if the group, action or resource is null
     */
    public boolean checkGroupAccess(Group group, Action action,
                                         SecurityResource resource)
            throws AirSecurityException {

        boolean result = false;
        
        //check for nulls
        if (group == null) {
            // Unlike the other methods, null arguments here raise AirSecurityException rather than
            // NullPointerException.
            throw new AirSecurityException("Group is required");
        }
        
        if (action == null) {
            throw new AirSecurityException("Action is required");
        }
        
        if (resource == null) {
            throw new AirSecurityException("Resource is required");
        }
        
        //pull all the RoleActionMapping objects for the action
        Criteria roleMappingCriteria = getSession().createCriteria(RoleAction.class);
        roleMappingCriteria.add(Restrictions.eq("action", action));
        
        List<RoleAction> roleActionMappings = roleMappingCriteria.list();
        
        //get all GroupRoleForTeam objects for the group and build the lists
        //of roles that map to the action
        Map<TeamSpace, Set<Role>> teamsToRolesForGroup = new HashMap<TeamSpace, Set<Role>>();
        
        Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleCriteria.add(Restrictions.eq("group", group));
        
        List<GroupRoleForTeam> groupRoleForTeams = groupRoleCriteria.list();
        
        for (GroupRoleForTeam g : groupRoleForTeams) {
            TeamSpace team = g.getTeamSpace();
            Role role = g.getRole();
                
            // Only teams where the group's role carries the action through some resource role are
            // kept; teams whose roles lack it are never queried for the resource.
            if (role.hasActionFromAnyResourceRole(action)) {
                if (teamsToRolesForGroup.containsKey(g.getTeamSpace())) {
                    teamsToRolesForGroup.get(team).add(g.getRole());
                }
                else {
                    Set<Role> toAdd = new HashSet<Role>();
                    toAdd.add(role);
                    teamsToRolesForGroup.put(team, toAdd);
                }
                    
            }
        }
        
        // With no qualifying team the method returns false without querying the resource's team
        // mappings.
        if (!teamsToRolesForGroup.isEmpty()) {
            //load the resource's mappings to those teams, 500 teams at a time
            List<TeamSpace> teamSpaceList = new ArrayList<TeamSpace>(teamsToRolesForGroup.keySet());
            List<ResourceForTeam> resourceTeamMappings = new ArrayList<ResourceForTeam>();
            // The resource's team mappings are loaded for the candidate teams 500 at a time, the
            // same batching as in getGroupsInRoleForResource.
            while (teamSpaceList.size() > 0) {
                List<TeamSpace> teamSpaces = new ArrayList<TeamSpace>(
                    teamSpaceList.subList(0, Math.min(teamSpaceList.size(), HIBERNATE_MAX_LIST_QUERY)));
                teamSpaceList.removeAll(teamSpaces);
                
                Criteria rtmCriteria = getSession().createCriteria(ResourceForTeam.class);
                rtmCriteria.add(Restrictions.in("teamSpace", teamSpaces));
                rtmCriteria.add(Restrictions.eq("resource", resource));
                
                resourceTeamMappings.addAll(rtmCriteria.list());
            }
            
            for (TeamSpace team : teamsToRolesForGroup.keySet()) {
                boolean userHasActionWithoutRole = false;
                
                Set<SecurityResourceRole> resourceRolesFromUserRoles =
                    new HashSet<SecurityResourceRole>();
                // Of the RoleAction rows for this action, only those whose role the group holds on
                // this team count. A row without a resource role sets the flag; a row with one
                // adds that resource role to the set to be matched.
                for (RoleAction roleActionMapping : roleActionMappings) {
                    if (teamsToRolesForGroup.get(team).contains(roleActionMapping.getRole())) {
                        if (roleActionMapping.getResourceRole() == null) {
                            userHasActionWithoutRole = true;
                        }
                        else {
                            resourceRolesFromUserRoles.add(roleActionMapping.getResourceRole());
                        }
                    }
                }
                
                
                Set<SecurityResourceRole> resourceRolesFromTeamMappings =
                    new HashSet<SecurityResourceRole>();
                for (ResourceForTeam resourceTeamMapping : resourceTeamMappings) {
                    final boolean isSameTeamSpace =
                        resourceTeamMapping.getTeamSpace().equals(team);
                    if (isSameTeamSpace) {
                        if (resourceTeamMapping.getResourceRole() != null) {
                            resourceRolesFromTeamMappings.add(resourceTeamMapping.getResourceRole());
                        }
                        else if (userHasActionWithoutRole){
                            result = true;
                            break;
                        }
                    }
                }
                
                // Access also follows when a resource role that the group's roles carry for the
                // action is the same one under which the resource is mapped into this team.
                for (SecurityResourceRole resourceRole : resourceRolesFromUserRoles) {
                    if (resourceRolesFromTeamMappings.contains(resourceRole)) {
                        result = true;
                    }
                }
                
                // Stops at the first team that grants access; otherwise the next team is tried,
                // and false is returned if none does.
                if (result) {
                    break;
                }
            }
        }

        return result;
    }

}
