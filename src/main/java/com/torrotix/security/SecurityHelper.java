/*
 * Answers authorization questions by combining the shared SecurityConfiguration settings,
 * Authority permission checks and factory lookups through FactoryLookup. The boolean methods
 * compute an answer, and the assert methods wrap them so they throw AirSecurityException instead
 * of returning false. Role management rests on isRoleManageableFromUserRoles, which compares a
 * target role's action and resource-role pairs with those granted by the user's roles in a team.
 * isUserManageableRoleForTeam and getUserManageableRolesForTeam reach that comparison only after
 * the configured shortcuts. Apart from the logger, the class keeps no state, and every setting is
 * read fresh from the configuration on each call.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * A stateless set of security helper functions.
 */
public class SecurityHelper {
    private static final Logger log = Logger.getLogger(SecurityHelper.class);

    /**
     * Extracts all the security Ids from a collection of SecurityResources/SecurityUsers etc.. all
     * of which are of type Entity<String>
     * @param entityList
     * @return a set of strings extracted from the entityList parameter
     */
    public Set<String> getSecurityIds(Collection<? extends AbstractEntity<String>> entityList) {
        // Always returns a new non-null set. A null collection gives an empty set, and entities
        // sharing an id collapse to one entry.
        Set<String> idSet = new HashSet<String>();
        if (entityList != null) {
            for (AbstractEntity<String> entity : entityList) {
                idSet.add(entity.getId());
            }
        }
        return idSet;
    }

    /**
     * Returns the System Admin Role.
     * @return the Role entity representing the System Admin.
     */
    public Role getSystemAdminRole() {
        // The id comes from configuration on each call, so the result follows whatever
        // setSystemRoleId last stored.
        String systemRoleId = SecurityConfiguration.getInstance().getSystemRoleId();
        return FactoryLookup.getRoleFactory().getRoleById(systemRoleId);
    }

    /**
     * Retrieves the list of teams the user is allowed to create a resource in.
     * @param user
     * @return A list of teams in which the user is allowed to create new resources.
     */
    public List<TeamSpace> getAllTeamsForCreatingResource(SecurityUser user) {
        List<TeamSpace> teamList;
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        // This permission check takes no user argument, so it does not consult the user parameter.
        // Only the fallback query for non-admins uses that user.
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            teamList = FactoryLookup.getTeamFactory().getAllTeams();
        }
        else {
            teamList = FactoryLookup.getTeamFactory().getAllTeamsForUser(user);
        }
        return teamList;
    }

    /**
     * Retrieves the list of teams the user is allowed to see.
     * @param user
     * @return A list of teams the user is allowed to see.
     */
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return FactoryLookup.getTeamFactory().getAllTeamsForUser(user);
    }

    /**
     * @param securityUser The user in question.
     * @param team The new team(team#A) for which the user will belong.
     * @param role The new role (role#A) for which the user will belong.
     * @return Returns if the user can manage the roles for this team & role.
     */
    /*
     * The algorithm
     * 1) Does the user have all permissions. Config option. Return true.
     * 2) Does the user have no permissions. Config option. Return false.
     * 3) Can user access system admin. Action required from config. Return true.
     * 4) Can the user not access the team admin action. Config option. Return false.
     * 5) Does the user belong to the newly requested role(role#A). Return true.
     * 6) Gather all actions performed by any of the user's roles (role1...roleN). If any action
     * of role#A is missing from them on the same resource role, return false.
     */
    public boolean isUserManageableRoleForTeam(SecurityUser securityUser, TeamSpace team,
            Role role) {
        if (log.isDebugEnabled()) {
            log.debug("Can user " + securityUser + " manage role " + role.getName()
                    + " on team " + team.getName() + "?");
        }

        // Does the user have all permissions.
        if (SecurityConfiguration.getInstance().isUserWithAllPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("    User has all permissions. Returning true.");
            }
            return true;
        }
        // Does the user have no permissions.
        if (SecurityConfiguration.getInstance().isUserWithNoPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("User has no permissions. Returning false.");
            }
            return false;
        }

        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        // When no security admin action is configured, this shortcut is skipped rather than
        // granting access.
        if (securityAdminAction != null && Authority.getInstance().hasPermission(securityAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User has action " + securityAdminAction.getName()
                        + ". Returning true.");
            }
            return true;
        }

        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        // When no team admin action is configured, this veto is skipped and the decision falls
        // through to the role comparison.
        if (teamAdminAction != null &&
                !Authority.getInstance().hasPermission(team, teamAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User does not have team admin action " + teamAdminAction.getName()
                        + ". Returning false.");
            }
            return false;
        }

        // If the user already belongs to the requested role.
        List<Role> userRoles = FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team, securityUser);
        // Holding the target role already is enough, even if the comparison below would reject it.
        if (userRoles.contains(role)) {
            if (log.isDebugEnabled()) {
                log.debug("    User already belongs to role " + role.getName() + ". Returning true.");
            }
            return true;
        }

        return isRoleManageableFromUserRoles(role, userRoles);
    }

    /**
     * Maps each action granted by any of the user's roles to every resource role it is granted
     * with. The target role is manageable only if each of its action and resource-role pairs
     * appears in that map. For example, say the user's roles grant Read on resource roles A and B,
     * and Write on A. A target with Read on B and Write on A passes, while a target with Write on
     * B fails. A target role with no actions always passes.
     */
    private boolean isRoleManageableFromUserRoles(Role role, List<Role> userRoles) {
        Map<Action, Set<SecurityResourceRole>> userActions = new HashMap<Action, Set<SecurityResourceRole>>();
        for (Role userRole : userRoles) {
            for (RoleAction roleAction : userRole.getActions()) {
                Set<SecurityResourceRole> resourceRoles = userActions.get(roleAction.getAction());
                if (resourceRoles == null) {
                    resourceRoles = new HashSet<SecurityResourceRole>();
                    userActions.put(roleAction.getAction(), resourceRoles);
                }
                // A HashSet keeps a null resource role as its own entry, so a null mapping is
                // matched only by another null mapping.
                resourceRoles.add(roleAction.getResourceRole());
            }
        }

        // Returns false at the first missing pair, whether the action itself is absent or lacks
        // that resource role.
        for (RoleAction roleAction : role.getActions()) {
            SecurityResourceRole mappingResourceRole = roleAction.getResourceRole();
            Set<SecurityResourceRole> userActionMappings = userActions.get(roleAction.getAction());
            if (userActionMappings == null) {
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName()
                            + ", which user does not have. Returning false.");
                }
                return false;
            }
            if (!userActionMappings.contains(mappingResourceRole)) {
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName()
                            + " on resource role " + mappingResourceRole
                            + ", which user does not have."
                            + "Returning false.");
                }
                return false;
            }
        }

        return true;
    }

    /**
     * gets the list of roles that the user can manage.
     * @param securityUser
     * @return the list of roles that the user can manage.
     */
    public List<Role> getUserManageableRolesForTeam(SecurityUser securityUser, TeamSpace team) {
        // Security admins get every role. Otherwise, team admins of this team get the roles they
        // hold plus every role their roles cover; when no team admin action is configured, every
        // user gets this. Anyone else gets an empty list. Unlike isUserManageableRoleForTeam, the
        // configured all-permissions and no-permissions users are not consulted here.
        List<Role> roleList = new ArrayList<Role>();
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            roleList.addAll(FactoryLookup.getRoleFactory().getAllRoles());
        }
        else if (teamAdminAction == null || Authority.getInstance().hasPermission(team, teamAdminAction)) {
            List<Role> userRoles = FactoryLookup.getRoleFactory().getAllRolesForUserInTeam(team, securityUser);
            // A set keeps each role once even if it is both held and covered.
            Set<Role> manageableRoles = new HashSet<Role>();
            manageableRoles.addAll(userRoles);

            List<Role> allRoles = FactoryLookup.getRoleFactory().getAllRoles();
            for (Role possibleRole : allRoles) {
                // add if the user has more permissions than the possible Role.
                // don't add the role if they already have it.
                if (!manageableRoles.contains(possibleRole) &&
                        isRoleManageableFromUserRoles(possibleRole, userRoles)) {
                    manageableRoles.add(possibleRole);
                }
            }

            roleList.addAll(manageableRoles);
        }
        // Sorting happens last because the HashSet gives no order.
        Collections.sort(roleList, new NamedComparator());
        return roleList;
    }

    /**
     * Checks if the current user can manage security.
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageSecurity() throws AirSecurityException {
        if (!canUserManageSecurity()) {
            throw new AirSecurityException("The current user cannot manage security.");
        }
    }

    /**
     * Checks if the user can manage security. If there is no single system admin action then the
     * user is allowed to perform all actions.
     * @return if the user can perform systems admins actions.
     */
    public boolean canUserManageSecurity() {
        // Grants by default. It returns true when no user lookup or security admin action is
        // configured, or when there is no current user. It returns false only when a current user
        // exists and lacks the action.
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if (userLookup != null && securityAdminAction != null) {
            SecurityUser user = userLookup.getCurrentUser();
            if (user != null &&
                !Authority.getInstance().hasPermission(securityAdminAction)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the current user can view users or groups.
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanViewUsersOrGroups() throws AirSecurityException {
        boolean canManage = canCurrentUserCanViewUsersOrGroups();
        if (!canManage) {
            throw new AirSecurityException("The current user cannot get information about other "
                    + "users or groups.");
        }
    }

    public boolean canCurrentUserCanViewUsersOrGroups() {
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        // Both actions are passed without a null test, and the team admin action is checked
        // without a team.
        boolean canEdit = Authority.getInstance().hasPermission(securityAdminAction);
        boolean canAdd = Authority.getInstance().hasPermission(teamAdminAction);
        return canEdit || canAdd;
    }

    public void assertCurrentUserCanViewUsersInAGroup(Group group) throws AirSecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        // Requires a configured user lookup, since it is dereferenced directly here.
        SecurityUser currentUser = userLookup.getCurrentUser();
        // Members of the group may see its users without any further check.
        if (!group.containsUser(currentUser)) {
            // users outside the group need general view rights.
            assertCurrentUserCanViewUsersOrGroups();
        }
    }

    /**
     * Checks the current user is the given user or has manage security access.
     * @param user
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageSecurityOrIsUser(SecurityUser user)
            throws AirSecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        // Objects.equals treats two nulls as equal, so with no current user and a null argument
        // the check is skipped. A user acting on their own record needs no security rights, and
        // with no lookup configured nothing is checked.
        if (userLookup != null && !Objects.equals(userLookup.getCurrentUser(), user)) {
            assertCurrentUserCanManageSecurity();
        }
    }

    /**
     * Checks the current user can manage the team.
     * @param teamSpace
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageTeam(TeamSpace teamSpace)
            throws AirSecurityException {
        Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        // The exception is thrown only when the action, the lookup and a current user all exist
        // and the permission is missing. If any of them is absent, the call passes.
        if (teamAdminAction != null && userLookup != null && userLookup.getCurrentUser() != null
                        && !Authority.getInstance().hasPermission(teamSpace, teamAdminAction)) {
            throw new AirSecurityException("The current user cannot manage the team: %s",
                            teamSpace.getName());
        }
    }

    /**
     * Checks the current user can manage a specific Role on a team.
     * @param team
     * @param role
     * @throws AirSecurityException
     */
    public void assertCurrentUserCanManageRoleOnTeam(TeamSpace team, Role role)
            throws AirSecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (userLookup != null) {
            SecurityUser currentUser = userLookup.getCurrentUser();
            // With no lookup or no current user, no check is made.
            if (currentUser != null && !isUserManageableRoleForTeam(currentUser, team, role)) {
                throw new AirSecurityException("The current user cannot manage membership for "
                        + "role %s", role.getName());
            }
        }
    }

    public Set<SecurityUser> getUsersWithActionToResource(Action action, SecurityResource resource)
                    throws AirSecurityException {
        // Collects users from every role that includes the action, and the set removes users
        // reached through more than one role.
        Set<SecurityUser> users = new HashSet<>();
        for (Role role : FactoryLookup.getRoleFactory().getAllRolesWithAction(action)) {
            users.addAll(FactoryLookup.getUserFactory().getUsersInRoleForResource(role, resource));
        }

        return users;
    }
}
