/*
 * Holds the process-wide security settings in one eagerly built instance that every caller reaches
 * through getInstance. Setup code fills in the system role id, the names of the admin actions, the
 * user lookup, the policy and several id sets through the setters and add methods. Readers such as
 * SecurityHelper then query these values. The action getters resolve their stored name through the
 * action factory on every call, so a name must be set before callers get a non-null Action. The
 * set getters hand back copies, so the shared sets change only through the add and clear methods.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.HashSet;
import java.util.Set;

public class SecurityConfiguration {
    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static final SecurityConfiguration singleton = new SecurityConfiguration();

    public static SecurityConfiguration getInstance() {
        return singleton;
    }

    private String systemRoleId;
    private String securityAdminActionName;
    private String viewUserActionName;
    private String teamAdminActionName;
    private UserLookup userLookup;
    private SecurityPolicy securityPolicy;
    /**
     * SecurityHelper.isUserManageableRoleForTeam checks this set first, so ids in it get true
     * there before any other check runs.
     */
    private Set<String> userIdsWithAllPermissions = new HashSet<String>();
    /**
     * Holds a single id rather than a set. Calling setUserWithNoPermissions again replaces the
     * previous id.
     */
    private String userIdWithNoPermissions;
    private Set<String> systemUserIds = new HashSet<String>();
    /**
     * No method here removes entries, so once an id is added, isDeletable reports it as not
     * deletable for the life of the instance.
     */
    private Set<String> undeletableIds = new HashSet<String>();
    private Set<String> noTeamsUserIds = new HashSet<String>();
    private Set<String> noGroupsUserIds = new HashSet<String>();

    private SecurityConfiguration() {
        super();
    }

    public String getSystemRoleId() {
        return systemRoleId;
    }

    public void setSystemRoleId(String systemRoleId) {
        this.systemRoleId = systemRoleId;
    }

    public String getSecurityAdminActionName() {
        return securityAdminActionName;
    }

    /**
     * Looks the name up again on each call and passes on whatever the factory returns. It gives
     * null without querying when no name was set.
     */
    public Action getSecurityAdminAction() {
        Action result = null;
        if (securityAdminActionName != null) {
            result = FactoryLookup.getActionFactory().getActionByName(securityAdminActionName);
        }
        return result;
    }

    public void setSecurityAdminActionName(String securityAdminActionName) {
        this.securityAdminActionName = securityAdminActionName;
    }

    public Action getViewUserAction() {
        Action result = null;
        if (viewUserActionName != null) {
            result = FactoryLookup.getActionFactory().getActionByName(viewUserActionName);
        }
        return result;
    }

    public void setViewUserActionName(String viewUserActionName) {
        this.viewUserActionName = viewUserActionName;
    }

    public String getTeamAdminActionName() {
        return teamAdminActionName;
    }

    public Action getTeamAdminAction() {
        Action result = null;
        if (teamAdminActionName != null) {
            result = FactoryLookup.getActionFactory().getActionByName(teamAdminActionName);
        }
        return result;
    }

    public void setTeamAdminActionName(String teamAdminActionName) {
        this.teamAdminActionName = teamAdminActionName;
    }

    public UserLookup getUserLookup() {
        return userLookup;
    }

    public void setUserLookup(UserLookup userLookup) {
        this.userLookup = userLookup;
    }

    public Set<String> getUserIdsWithAllPermissions() {
        // Returns a copy, so callers cannot add to or remove from the shared set through it.
        return new HashSet<String>(userIdsWithAllPermissions);
    }

    public void addUserIdWithAllPermissions(String userId) {
        userIdsWithAllPermissions.add(userId);
    }

    public boolean isUserWithAllPermissions(String userId) {
        return userIdsWithAllPermissions.contains(userId);
    }

    public void clearUserIdsWithAllPermissions() {
        userIdsWithAllPermissions.clear();
    }

    public void setUserWithNoPermissions(String userId) {
        userIdWithNoPermissions = userId;
    }

    public String getUserWithNoPermissions() {
        return userIdWithNoPermissions;
    }

    public boolean isUserWithNoPermissions(String userId) {
        // Calls equals on the argument, so a null userId throws NullPointerException. While no
        // such user is set, any non-null id gives false.
        return userId.equals(userIdWithNoPermissions);
    }

    public Set<String> getSystemUserIds() {
        return new HashSet<String>(systemUserIds);
    }

    public void addSystemUserId(String userId) {
        systemUserIds.add(userId);
    }

    public boolean isSystemUserId(String userId) {
        return systemUserIds.contains(userId);
    }

    public void clearSystemUserIds() {
        systemUserIds.clear();
    }

    public void addNonDeletableId(String id) {
        undeletableIds.add(id);
    }

    public boolean isDeletable(String id) {
        // The test is inverted, so any id never added, including unknown ids, counts as deletable.
        return !undeletableIds.contains(id);
    }

    public void addNoTeamsUserId(String id) {
        noTeamsUserIds.add(id);
    }

    public boolean userCanBeAddedToTeams(String id) {
        // An id is allowed unless it was added with addNoTeamsUserId; the groups check below works
        // the same way on its own set.
        return !noTeamsUserIds.contains(id);
    }

    public void addNoGroupsUserId(String id) {
        noGroupsUserIds.add(id);
    }

    public boolean userCanBeAddedToGroups(String id) {
        return !noGroupsUserIds.contains(id);
    }

    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }
}
