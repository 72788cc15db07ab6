/*
 * REST endpoints under "user" that list, read, create, update, ghost and unlock users and reset
 * their passwords. Two more endpoints show which users the caller can manage and a user's team
 * role mappings. getBasicJSON supplies a user's own fields and getExtendedJSON their group list.
 * Each handler resolves the target through UserParam, checks the caller's rights, then calls the
 * user, team or group factory, and several write paths audit refusals. Create and update both go
 * through saveOrCreateFromJson, so they apply the same field rules.
 */
package com.torrotix.security.rest.user;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecurityPolicy;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Authority;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.role.RoleResource;
import com.torrotix.security.rest.team.TeamResource;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("user")
public class UserResource extends AbstractResource<SecurityUser> {

    /**
     * Unlike NonPIISecurityUserOutputType, this includes the login name, actual and display names,
     * email and IM id.
     */
    @Override
    protected JSONObject getBasicJSON(SecurityUser target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("actualName", target.getActualName());
        result.put("displayName", target.getDisplayName());
        result.put("email", target.getEmail());
        result.put("imId", target.getImId());
        result.put("deleted", target.isGhosted());
        result.put("deletedDate", target.getGhostedDate());
        result.put("authenticationRealm", target.getAuthenticationRealm().getId());
        result.put("isLockedOut", target.isLockedOut());
        result.put("lastLoginDate", target.getLastLoginDate());
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(SecurityUser target) throws Exception {
        JSONObject result = new JSONObject();
        // Each group is rendered in GroupResource's BASIC form.
        List<Group> groups = FactoryLookup.getGroupFactory().getGroupsForUser(target);
        result.put("groups", new GroupResource().toJSON(groups, JSONOutputType.BASIC));
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUsers(@QueryParam("name") String filterString, @QueryParam("displayName") String displayNameFilterString) throws Exception {
        // The name filter wins; the display-name filter is used only when the name filter is
        // empty. Either way, the filter is matched against the user's name and actual name, never
        // the display name.
        String filter = filterString;
        if (StringUtils.isEmpty(filter) && StringUtils.isNotEmpty(displayNameFilterString)) {
            filter = displayNameFilterString;
        }

        List<SecurityUser> users;

        // Callers with "Manage Security" or "View Users" see all users. Anyone else gets a list
        // holding only themselves, so the filter can match at most that one user.
        if (SecuritySchemaHelper.getInstance().hasAction("Manage Security")
                                || SecuritySchemaHelper.getInstance().hasAction("View Users")) {
            users = FactoryLookup.getUserFactory().getAllUsers();
        } else {
            users = Collections.singletonList(UserLookup.getUser());
        }
        JSONArray result;
        if (StringUtils.isEmpty(filter)) {
            result = toJSON(users);
        } else {
            result = new JSONArray();
            for (SecurityUser user : users) {
                // Example: filter "adm*" keeps a user named "Administrator", because both are
                // lowercased and "administrator" starts with "adm".
                if (nameMatchesFilter(user.getName(), filter) || nameMatchesFilter(user.getActualName(), filter)) {
                    result.put(toJSON(user));
                }
            }
        }
        return result;
    }
    
    @GET
    @Path("/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getUser(@PathParam("user") UserParam userParam) throws Exception {
        // Reading your own record needs no extra right; reading any other user requires the
        // view-users-or-groups check.
        if (!userParam.getValue().equals(UserLookup.getUser())) {
            new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        }
        return toJSON(userParam.getValue());
    }
    
    @DELETE
    @Path("/{user}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteUser(@PathParam("user") UserParam userParam) throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // A refused permission is audited as a failed delete before the exception is rethrown.
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityUser.class, userParam);
            throw e;
        }
        
        SecurityUser user = userParam.getValue();
        FactoryLookup.getUserFactory().ghostUser(user);
        return Response.ok().build();
    }
    
    @PUT
    @Path("/{user}/setPassword")
    @Produces(MediaType.TEXT_PLAIN)
    public Response setUserPassword(@PathParam("user") UserParam userParam, String input) throws Exception {
        // The steps run in order. First the manage-security check, then the body must hold a
        // non-empty "password", then an admin's password may only be set by an admin. The audit
        // entry is written only after the password is stored.
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser currentUser = UserLookup.getUser();
        JSONObject submittedJson = new JSONObject(input);
        String password = JSONUtilities.getStringFromJsonObject(submittedJson, "password");
        if (StringUtils.isEmpty(password)) {
            // An empty or absent password stops the request before the target user is touched.
            throw new RuntimeException("Password missing from request body.");
        }

        SecurityUser user = userParam.getValue();
        if(UserLookup.isAdmin(user) && !UserLookup.isAdmin(currentUser)) {
            throw new TranslatableException("Current user \"%s\" cannot change the Administrator password.", currentUser
                .getDisplayName());
        }
        
        FactoryLookup.getUserFactory().setUserPassword(user, password);

        SecurityAuditHelper.saveResetAuditEntry("Reset Password", SecurityUser.class, user.getName(), user.getId());
        return Response.ok().build();
    }
    
    @PUT
    @Path("/{user}/unlock")
    @Produces(MediaType.TEXT_PLAIN)
    public Response unlockUser(@PathParam("user") UserParam userParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser user = userParam.getValue();
        // Unlocking consists of clearing the failed login attempts, and the audit entry is written
        // after that change.
        FactoryLookup.getUserFactory().clearFailedLoginAttempts(user);

        SecurityAuditHelper.saveUnlockUserAuditEntry(user);
        return Response.ok().build();
    }
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createUser(String input) throws Exception {
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The failure audit carries no name or id, because the body has not been parsed at
            // this point.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityUser.class, null, null);
            throw e;
        }
        
        JSONObject submittedJson = new JSONObject(input);
        // Passing null makes saveOrCreateFromJson create a new user from the body.
        SecurityUser user = saveOrCreateFromJson(null, submittedJson);
        return toJSON(user);
    }
    
    @PUT
    @Path("/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateUser(@PathParam("user") UserParam userParam, String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        SecurityUser user = userParam.getValue();

        // Users may edit their own record without the manage-security right. The ids are compared
        // with StringUtils.equals, so a null id does not throw.
        if(!StringUtils.equals(user.getId(), SecurityConfiguration.getInstance().getUserLookup().getCurrentUser().getId())){
            try {
                new SecurityHelper().assertCurrentUserCanManageSecurity();
            }
            catch (AirSecurityException e) {
                SecurityAuditHelper.saveUpdateAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId());
                throw e;
            }
        }
        
        // Only actual name, email and IM id can change on an existing user; a "name" in the body
        // is not applied.
        user = saveOrCreateFromJson(user, submittedJson);
        SecurityAuditHelper.saveUpdateAuditEntry("Success", SecurityUser.class, user.getName(), user.getId());

        return toJSON(user);
    }
    
    @GET
    @Path("/manageableUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getManageableUsers() throws Exception {
        SecurityUser currentUser = UserLookup.getUser();
        HashSet<TeamSpace> manageableTeams = new HashSet<TeamSpace>();
        
        boolean hasManageSecurity = SecuritySchemaHelper.getInstance().hasAction(
                SecurityConfiguration.getInstance().getSecurityAdminAction());
        // Admins and holders of the security admin action see users from every team. Others see
        // users only from teams where they hold the security admin or team admin action.
        if (!UserLookup.isAdmin(currentUser) && !hasManageSecurity) {
            manageableTeams.addAll(getTeamFactory().getAllTeamsWhereUserHasAction(currentUser,
                    SecurityConfiguration.getInstance().getSecurityAdminAction()));
            manageableTeams.addAll(getTeamFactory().getAllTeamsWhereUserHasAction(currentUser,
                    SecurityConfiguration.getInstance().getTeamAdminAction()));
        }
        else {
            manageableTeams.addAll(getTeamFactory().getAllTeams());
        }
        
        // The HashSet drops users who belong to several of these teams, so each user appears once;
        // output order follows the set and is not sorted.
        HashSet<SecurityUser> manageableUsers = new HashSet<SecurityUser>();
        for(TeamSpace team : manageableTeams) {
            manageableUsers.addAll(FactoryLookup.getUserFactory().getAllUsersInTeam(team));
        }
        
        JSONArray manageableUsersJSON = new JSONArray();
        for(SecurityUser user : manageableUsers) {
            manageableUsersJSON.put(new UserResource().toJSON(user));
        }

        return manageableUsersJSON;
    }
    

    @GET
    @Path("/roleMappings/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUserRoleMappingsAndTeams(@PathParam("user") UserParam userParam) throws Exception {
        SecurityUser user = userParam.getValue();
        SecurityUser currentUser = UserLookup.getUser();
        JSONArray result = new JSONArray();
        // The "nobody" user always gets an empty array, whatever user was asked for.
        if (UserLookup.isNobody(currentUser)) {
            return new JSONArray();
        }
        boolean hasManageSecurity = SecuritySchemaHelper.getInstance().hasAction(
                SecurityConfiguration.getInstance().getSecurityAdminAction());
        // This path applies when the caller is not reading their own mappings and is neither admin
        // nor security manager. It shows only teams where the caller holds the security admin
        // action (canManage true) or the team admin action (canManage false).
        if (!currentUser.equals(user) && !UserLookup.isAdmin(currentUser) && !hasManageSecurity) {
            HashSet<TeamSpace> manageableTeams = new HashSet<TeamSpace>(getTeamFactory()
                    .getAllTeamsWhereUserHasAction(currentUser, SecurityConfiguration.getInstance()
                                                                                     .getSecurityAdminAction()));
            for (TeamSpace team : manageableTeams) {
                populateRoleMappingJSON(result, team, user, true);
            }

            List<TeamSpace> addableTeams = getTeamFactory().getAllTeamsWhereUserHasAction(currentUser,
                    SecurityConfiguration.getInstance().getTeamAdminAction());
            for (TeamSpace team : addableTeams) {
                // add returns false for a team already listed as manageable. A team where the
                // caller holds both actions therefore appears once, with canManage true.
                if (manageableTeams.add(team)) {
                    populateRoleMappingJSON(result, team, user, false);
                }
            }
        }
        else {
            // Every team of the target user is listed, and canManage comes from
            // Authority.hasPermission for the security admin action on that team.
            HashSet<TeamSpace> manageableTeams = new HashSet<TeamSpace>(getTeamFactory().getAllTeamsForUser(user));
            for (TeamSpace team : manageableTeams) {
                boolean canManage = Authority.getInstance().hasPermission(
                        team, SecurityConfiguration.getInstance().getSecurityAdminAction());
                populateRoleMappingJSON(result, team, user, canManage);
            }
        }

        return result;
    }
    
    @GET
    @Path("/whoami")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCurrentUserInformation() throws Exception {
        SecurityUser currentUser = UserLookup.getUser();
        return toJSON(currentUser);
    }
    
    /**
     * Shared by create (user null) and update. When creating, the realm comes from
     * "authenticationRealm". The security policy validates the password, and a password is used
     * only if the realm requires one.
     */
    private SecurityUser saveOrCreateFromJson(SecurityUser user, JSONObject submittedJson)
        throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String actualName = JSONUtilities.getStringFromJsonObject(submittedJson, "actualName");
        String email = JSONUtilities.getStringFromJsonObject(submittedJson, "email");
        String imId = JSONUtilities.getStringFromJsonObject(submittedJson, "imId");
        
        if (user == null) {
            String authenticationRealmString = JSONUtilities.getStringFromJsonObject(submittedJson,
                "authenticationRealm");
            AuthenticationRealm realm = new AuthenticationRealmParam(authenticationRealmString).getValue();
            String password = JSONUtilities.getStringFromJsonObject(submittedJson, "password");

            if (realm.requiresPassword()) {
                getUDSecurityPolicy().assertPasswordIsValid(name, password, actualName, email);
                user = FactoryLookup.getUserFactory().createUser(realm, name, password);
            }
            else {
                user = FactoryLookup.getUserFactory().createUserWithoutPassword(realm, name);
            }
        }
        
        // A null value leaves the current field untouched, so an update body may carry only the
        // fields to change.
        if (actualName != null) {
            user.setActualName(actualName);
        }
        if (email != null) {
            user.setEmail(email);
        }
        if (imId != null) {
            user.setImId(imId);
        }
        
        return user;
    }

    /**
     * This just does a simple case insensitive filter by asterisks. So *string and string* work, 
     * but nothing in the middle.
     */
    public boolean nameMatchesFilter(String name, String filter) {
        // A null filter matches every name, and a null name never matches a non-null filter.
        boolean matches = false;
        
        if (filter == null) {
            matches = true;
        } else if (name == null) {
            matches = false;
        } else { 
            name = name.toLowerCase();
            filter = filter.toLowerCase();
            // An escaped asterisk "\*" becomes a plain one and is then treated like any other
            // asterisk.
            filter = filter.replace("\\*", "*");
            // With a leading asterisk, every asterisk is stripped and the rest may appear
            // anywhere, so "*min" and "*min*" both match "Administrator". Otherwise asterisks are
            // stripped and the rest must be a prefix.
            if (filter.startsWith("*")) {
                filter = filter.replace("*", "");
                matches = name.contains(filter);
            } else {
                // We allow the filter to include a trailing asterisk that we just remove.
                filter = filter.replace("*", "");
                matches = name.startsWith(filter);
            }
        }

        return matches;
    }
    
    /**
     * Protected, so a subclass can supply a different policy object.
     */
    protected UDSecurityPolicy getUDSecurityPolicy() {
        return new UDSecurityPolicy();
    }

    /**
     * Adds one array entry per role the user holds on the team. Each entry is the team's BASIC
     * JSON plus a roleMapping object and the canManage flag.
     */
    private void populateRoleMappingJSON(JSONArray result, TeamSpace team, SecurityUser user, boolean canManage) throws Exception {
        JSONObject teamJSON = new TeamResource().toJSON(team, JSONOutputType.BASIC);
        for (Role role : team.getRolesForUser(user)) {
            JSONObject rolesJSON = new JSONObject();
            rolesJSON.put("role", new RoleResource().toJSON(role));

            JSONObject context = new JSONObject();
            List<Group> groupsForUserOnTeamWithRole = getGroupFactory().getGroupsForUserOnTeamWithRole(team, role, user);
            // A group counts as internal when it appears among the groups of all internal
            // authorization realms. Every other group that gives the user this role is listed as
            // external.
            List<Group> allInternalGroups = getGroupFactory().getAllGroupsForAllInternalAuthorizationRealms();
            
            JSONArray userInternalGroups = new JSONArray();
            JSONArray userExternalGroups = new JSONArray();
            for (Group group : groupsForUserOnTeamWithRole) {
                JSONObject groupJSON = new GroupResource().toJSON(group);
                if (allInternalGroups.contains(group)) {
                    userInternalGroups.put(groupJSON);
                } else {
                    userExternalGroups.put(groupJSON);
                }
            }
            context.put("internalGroups", userInternalGroups);
            context.put("externalGroups", userExternalGroups);
            
            // "direct" is true when the role is among the team's direct roles for the user.
            context.put("direct", team.getDirectRolesForUser(user).contains(role));
            
            rolesJSON.put("context", context);
            teamJSON.put("roleMapping", rolesJSON);
            teamJSON.put("canManage", Boolean.valueOf(canManage));
            // teamJSON is reused, and its roleMapping is overwritten for each role. A copy made
            // through toString is stored so that each array entry keeps its own role.
            result.put(new JSONObject(teamJSON.toString()));
        }
    }

    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }

    private GroupFactory getGroupFactory() {
        return FactoryLookup.getGroupFactory();
    }
}
