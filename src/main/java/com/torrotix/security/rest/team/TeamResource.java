/*
 * Serves the "team" REST endpoints that list, read, create, update and delete team spaces and edit
 * their user, group and resource mappings. Most endpoints take a TeamParam path parameter that
 * resolves to a TeamSpace, read a JSON request body, change the team and return either a plain OK
 * or JSON. The overridden getBasicJSON and getExtendedJSON supply the fields for the inherited
 * toJSON, and the extended part reuses the roleMappings endpoint. A create or update with
 * "roleMappings" first removes the mappings not listed and then adds the missing ones, so the
 * array describes the complete wanted set.
 */
package com.torrotix.security.rest.team;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.WildcardToPattern;
import com.torrotix.ds.web.cli.rest.security.TeamCLIResource;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.role.RoleResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Each endpoint under "team" resolves its path segments through param classes such as TeamParam,
 * RoleParam and UserParam, and reads their value with getValue().
 */
@Path("team")
public class TeamResource extends AbstractResource<TeamSpace> {

    /**
     * Injected by JAX-RS for a request, but also overwritten by the two-argument getTeams, which
     * callers outside JAX-RS use.
     */
    @Context
    UriInfo uriInfo;

    /**
     * When getTeamsMode equals this value, getTeams lists only the current user's teams, whatever
     * the user's permissions.
     */
    static final String GET_TEAMS_FOR_CURRENT_USER_VALUE = "currentUser";

    private final SecurityHelper securityHelper;
    private final SecuritySchemaHelper securitySchemaHelper;
    private final TeamFactory teamFactory;
    private final UserLookup userLookup;

    /**
     * Container constructor that wires the process-wide security helper, schema helper, team
     * factory and configured user lookup.
     */
    public TeamResource() {
        this(
            new SecurityHelper(), SecuritySchemaHelper.getInstance(),
            FactoryLookup.getTeamFactory(), SecurityConfiguration.getInstance().getUserLookup());
    }

    /**
     * Package-private constructor so collaborators can be supplied directly; requireNonNull makes
     * a null argument fail here, not at first use.
     */
    TeamResource(
            SecurityHelper securityHelper, SecuritySchemaHelper securitySchemaHelper,
            TeamFactory teamFactory, UserLookup userLookup) {

        this.securityHelper = Objects.requireNonNull(securityHelper);
        this.securitySchemaHelper = Objects.requireNonNull(securitySchemaHelper);
        this.teamFactory = Objects.requireNonNull(teamFactory);
        this.userLookup = Objects.requireNonNull(userLookup);
    }

    /**
     * Basic fields are id, name, description and isDeletable, the last asked of
     * SecurityConfiguration by team id.
     */
    @Override
    protected JSONObject getBasicJSON(TeamSpace target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));

        return result;
    }

    /**
     * Wraps the team in a new TeamParam so the roleMappings endpoint method can build the
     * "roleMappings" array without a separate lookup.
     */
    @Override
    protected JSONObject getExtendedJSON(TeamSpace target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("roleMappings", getTeamSpaceRoleMappings(new TeamParam(target)));

        return result;
    }

    /**
     * Throws a 403 with a translated plain-text message when TeamSpace.isSystem reports a system
     * team; removeResourceMappings calls it when no resource role is given.
     */
    protected void assertNotSystemTeam(TeamSpace team) {
        if (TeamSpace.isSystem(team)) {
            throw new WebApplicationException(
                Response.status(Response.Status.FORBIDDEN)
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .entity(TranslateUtil.i18n("Can not perform requested action on System Team"))
                        .build());
        }
    }

    /**
     * Stores the given UriInfo, then delegates with a null name filter and an empty mode; the
     * empty mode never equals "currentUser", so the permission checks alone decide the team list.
     */
    public Response getTeams(HttpServletRequest request, UriInfo uriInfo) throws Exception {
        this.uriInfo = uriInfo;
        return getTeams(request, null, "");
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTeams(
            @Context HttpServletRequest request,
            @QueryParam("name") String nameFilter,
            @QueryParam("getTeamsMode") String mode) throws Exception {

        // The current user's teams are chosen when mode is "currentUser" or when the user can
        // neither view users or groups nor create with team assignment; any one of those two
        // permissions gives all teams. Example: mode null, no view permission, no
        // create-with-assignment permission, so getAllTeamsForUser is used.
        List<TeamSpace> teams;
        // if mode is currentUser OR user does not have permissions, get all teams for the current
        //     user
        // else if user has permissions, get all teams
        if (GET_TEAMS_FOR_CURRENT_USER_VALUE.equals(mode)
            || (!securityHelper.canCurrentUserCanViewUsersOrGroups()
                    && !this.securitySchemaHelper.userHasCreateWithTeamAssignment())) {
            SecurityUser user = userLookup.getCurrentUser();
            teams = teamFactory.getAllTeamsForUser(user);
        } else {
            teams = teamFactory.getAllTeams();
        }
        // Filtering is skipped for a null or empty filter and for one made only of asterisks such
        // as "*" or "***", which would match every name anyway. Otherwise the wildcard is compiled
        // case-insensitively, so "dev*" keeps "Development".
        if (StringUtils.isNotEmpty(nameFilter) && !StringUtils.containsOnly(nameFilter, '*')) {
            Pattern namePattern = WildcardToPattern.compile(nameFilter, Pattern.CASE_INSENSITIVE);
            // One Matcher is reused through reset for each name; the stream is kept sequential
            // because a Matcher must not be used by several threads at once.
            Matcher nameMatcher = namePattern.matcher("");

            teams = teams.stream().sequential().filter(
                team -> nameMatcher.reset(team.getName()).matches()).collect(Collectors.toList());
        }

        // The list uses BASIC output, so each entry carries the basic fields without role
        // mappings.
        return Response.ok().entity(toJSON(teams, JSONOutputType.BASIC)).build();
    }

    @GET
    @Path("/{team}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getTeam(@PathParam("team") TeamParam teamParam) throws Exception {
        // A single team is rendered with JSONOutputType.ALL, unlike the BASIC list from getTeams.
        return toJSON(teamParam.getValue(), JSONOutputType.ALL);
    }

    @DELETE
    @Path("/{team}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteTeam(@PathParam("team") TeamParam teamParam) throws Exception {
        // Deletion and its response are delegated to the TeamCLIResource singleton with the same
        // TeamParam.
        return TeamCLIResource.getInstance().deleteTeam(teamParam);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createTeam(String input) throws Exception {
        // The raw body is parsed here; input that is not a JSON object throws JSONException before
        // any team is created.
        JSONObject submittedJson = new JSONObject(input);
        // Passing null as the team makes saveOrCreateFromJson create a new team through the
        // factory.
        TeamSpace team = saveOrCreateFromJson(null, submittedJson);
        return toJSON(team);
    }

    @PUT
    @Path("/{team}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateTeam(@PathParam("team") TeamParam teamParam, String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        TeamSpace team = teamParam.getValue();

        // The TeamSpace resolved from the path is changed in place, so the returned JSON shows the
        // updated name, description and mappings.
        saveOrCreateFromJson(team, submittedJson);

        return toJSON(team);
    }

    /**
     * Creates a team from the given JSON object, or updates the given team if it is not null.
     */
    private TeamSpace saveOrCreateFromJson(TeamSpace team, JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // A null team means create, using the submitted name; an existing team gets its name
        // replaced, and both paths then set the description.
        if (team == null) {
            team = this.teamFactory.createTeam(name);
        }
        else {
            team.setName(name);
        }
        team.setDescription(description);

        // Without "roleMappings" the existing mappings stay as they are; with it, even an empty
        // array, the team is reconciled to exactly that list, so an empty array removes every user
        // and group mapping. Removal runs before adding so the add step can skip pairs that
        // already exist.
        JSONArray roleMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "roleMappings");
        if (roleMappings != null) {
            removeUsersGroupsFromTeam(team, roleMappings);
            addUsersGroupsToTeam(team, roleMappings);
        }

        return team;
    }

    @DELETE
    @Path("/{team}/role/{role}/user/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeUserFromRoleOnTeam(@PathParam("team") TeamParam teamParam,
            @PathParam("role") RoleParam roleParam,
            @PathParam("user") UserParam userParam) {
        // Removing one user from one role on a team is delegated to the TeamCLIResource singleton.
        return TeamCLIResource.getInstance().removeUserFromRoleOnTeam(userParam, teamParam, roleParam);
    }

    @GET
    @Path("/{team}/roleMappings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamSpaceRoleMappings(@PathParam("team") TeamParam teamParam) throws Exception {
        // User mappings come first, each as {"user", "role"}, followed by group mappings as
        // {"group", "role"}; a fresh resource instance renders each nested object.
        TeamSpace team = teamParam.getValue();

        JSONArray result = new JSONArray();
        for (UserRoleForTeam userRole : team.getUserRoles()) {
            JSONObject roleJson = new JSONObject();
            roleJson.put("user", new UserResource().toJSON(userRole.getUser()));
            roleJson.put("role", new RoleResource().toJSON(userRole.getRole()));
            result.put(roleJson);
        }

        for (GroupRoleForTeam groupRole : team.getGroupRoles()) {
            JSONObject roleJson = new JSONObject();
            roleJson.put("group", new GroupResource().toJSON(groupRole.getGroup()));
            roleJson.put("role", new RoleResource().toJSON(groupRole.getRole()));
            result.put(roleJson);
        }

        return result;
    }

    @POST
    @Path("/{team}/roleMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addRoleMapping(@PathParam("team") TeamParam teamParam, String input) throws Exception {
        // The role is resolved before anything else; "user" wins when both "user" and "group" are
        // present, and a body with neither still returns 200 without changing the team.
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "role");
        Role role = new RoleParam(roleString).getValue();

        String userString = JSONUtilities.getStringFromJsonObject(submittedJson, "user");
        String groupString = JSONUtilities.getStringFromJsonObject(submittedJson, "group");
        if (userString != null) {
            SecurityUser user = new UserParam(userString).getValue();
            team.addUserToRole(user, role);
        }
        else if (groupString != null) {
            Group group = new GroupParam(groupString).getValue();
            team.addGroupToRole(group, role);
        }

        return Response.ok().build();
    }

    @DELETE
    @Path("/{team}/roleMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response removeRoleMapping(@PathParam("team") TeamParam teamParam, String input) throws Exception {
        // Same key handling as addRoleMapping: role first, "user" before "group", and a body with
        // neither key returns 200 with no change.
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "role");
        Role role = new RoleParam(roleString).getValue();

        String userString = JSONUtilities.getStringFromJsonObject(submittedJson, "user");
        String groupString = JSONUtilities.getStringFromJsonObject(submittedJson, "group");
        if (userString != null) {
            SecurityUser user = new UserParam(userString).getValue();
            team.removeUserFromRole(user, role);
        }
        else if (groupString != null) {
            Group group = new GroupParam(groupString).getValue();
            team.removeGroupFromRole(group, role);
        }

        return Response.ok().build();
    }

    @GET
    @Path("/allAvailableUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllUsersAvailableToTeams() throws Exception {
        // Fails before any user is loaded when the caller may not view users or groups.
        securityHelper.assertCurrentUserCanViewUsersOrGroups();

        return new UserResource().toJSON(FactoryLookup.getUserFactory()
                .getAllUsersAvailableToTeams());
    }

    @GET
    @Path("/{team}/roleMappings/{role}/validMembers")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getValidRoleMemberList(@PathParam("team") TeamParam teamParam, @PathParam("role") RoleParam roleParam)
            throws Exception {
        // Same permission check as getAllUsersAvailableToTeams, made before the team and role are
        // used.
        securityHelper.assertCurrentUserCanViewUsersOrGroups();

        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();

        List<JSONObject> resultList = new ArrayList<JSONObject>();

        //get users not assigned to the role
        List<SecurityUser> existingUsers = team.getUsersInRole(role);
        // Candidates are the users available to teams that are not yet in this role on this team;
        // membership is tested with contains, so it relies on SecurityUser equality.
        List<SecurityUser> users = FactoryLookup.getUserFactory().getAllUsersAvailableToTeams();

        for (SecurityUser user : users) {
            if (!existingUsers.contains(user)) {
                JSONObject resultObject = new UserResource().toJSON(user);
                resultObject.put("type", "user");
                resultList.add(resultObject);
            }
        }

        //get groups not assigned to the role
        List<Group> existingGroups = team.getGroupsInRole(role);
        // Groups are taken from all groups, not a team-specific list, minus those already in the
        // role on this team.
        List<Group> groups = FactoryLookup.getGroupFactory().getAllGroups();
        for (Group group : groups) {
            if (!existingGroups.contains(group)) {
                JSONObject resultObject = new GroupResource().toJSON(group);
                resultObject.put("type", "group");
                resultList.add(resultObject);
            }
        }

        // Sort list by name alphabetically
        Collections.sort(resultList, new JSONUtilities.JSONObjectStringComparator("name"));

        // Convert list to a JSONArray
        JSONArray result = new JSONArray();
        // Users and groups were sorted together by their "name" value, so the result is one
        // alphabetical list in which the added "type" field tells users from groups.
        for (JSONObject resultObject : resultList) {
            result.put(resultObject);
        }

        return result;
    }

    @PUT
    @Path("/{team}/batchResourceMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addResourceMappings(@PathParam("team") TeamParam teamParam, String input) throws Exception {
        // "resourceRole" is optional; when absent, null is passed to addResource for every listed
        // resource.
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        JSONArray resources = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");

        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        // Each entry of "resources" is a resource id, looked up one at a time and added with the
        // same resource role.
        for (int index = 0; index < resources.length(); index++) {
            String resourceString = resources.getString(index);
            SecurityResource resource = FactoryLookup.getSecurityResourceFactory()
                    .getResourceById(resourceString);
            team.addResource(resourceRole, resource);
        }

        return Response.ok().build();
    }

    @DELETE
    @Path("/{team}/batchResourceMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response removeResourceMappings(@PathParam("team") TeamParam teamParam, String input)
            throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);

        JSONArray resources = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");

        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        else {
            // The system-team guard applies only when no resource role is given; with a resource
            // role, resources can be removed from a system team too.
            assertNotSystemTeam(team);
        }

        for (int index = 0; index < resources.length(); index++) {
            String resourceString = resources.getString(index);
            SecurityResource resource =
                    FactoryLookup.getSecurityResourceFactory().getResourceById(resourceString);
            team.removeResource(resourceRole, resource);
        }

        return Response.ok().build();
    }

    /**
     * removes all users and groups that were originally mapped to the given team and no longer exist
     * in roleMappings json
     *
     * @param team role mappings should be removed from
     * @param roleMappings to keep
     * @return the given team
     * @throws JSONException
     */
    private TeamSpace removeUsersGroupsFromTeam(TeamSpace team, JSONArray roleMappings) throws JSONException {
        // Stale user mappings are collected first and removed in a second loop, so
        // team.getUserRoles() is not changed while it is being iterated.
        ArrayList<UserRoleForTeam> userRolesToDelete = new ArrayList<UserRoleForTeam>();

        // delete any userRole mappings that were originally on the team and are now not listed
        for (UserRoleForTeam userRole : team.getUserRoles()) {
            SecurityUser user = userRole.getUser();
            Role role = userRole.getRole();
            boolean found = false;

            // check to see if original user role has been removed
            for (int i = 0; i < roleMappings.length(); i++) {
                // An existing mapping is kept only if some entry has both the same user and the
                // same role. Example: the team has (alice, Admin) and (bob, Viewer) and the JSON
                // lists (alice, Admin) and (bob, Admin), so (bob, Viewer) is removed and
                // addUsersGroupsToTeam later adds (bob, Admin).
                JSONObject roleMapping = roleMappings.getJSONObject(i);

                String jsonUserString = JSONUtilities.getStringFromJsonObject(roleMapping, "user");
                if (jsonUserString != null) {
                    SecurityUser jsonUser = new UserParam(jsonUserString).getValue();
                    Role jsonRole = new RoleParam(JSONUtilities.getStringFromJsonObject(roleMapping, "role")).getValue();
                    if (user.equals(jsonUser) && role.equals(jsonRole)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) userRolesToDelete.add(userRole);
        }

        // remove all the user roles we found to not match roleMappings
        for (UserRoleForTeam userRole : userRolesToDelete) {
            team.removeUserFromRole(userRole.getUser(), userRole.getRole());
        }

        // Group mappings are reconciled the same way, again collecting first and removing
        // afterwards.
        ArrayList<GroupRoleForTeam> groupRolesToDelete = new ArrayList<GroupRoleForTeam>();

        // delete any groupRole mappings that were originally on the team and are now not listed
        for (GroupRoleForTeam groupRole : team.getGroupRoles()) {
            Group group = groupRole.getGroup();
            Role role = groupRole.getRole();
            boolean found = false;

            // check to see if original group role has been removed
            for (int i = 0; i < roleMappings.length(); i++) {
                JSONObject roleMapping = roleMappings.getJSONObject(i);

                String jsonGroupString = JSONUtilities.getStringFromJsonObject(roleMapping, "group");
                // Only entries with a "group" key are compared here; user entries are ignored,
                // just as group entries are ignored in the user pass.
                if (jsonGroupString != null) {
                    Group jsonGroup = new GroupParam(jsonGroupString).getValue();
                    Role jsonRole = new RoleParam(JSONUtilities.getStringFromJsonObject(roleMapping, "role")).getValue();
                    if (group.equals(jsonGroup) && role.equals(jsonRole)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) groupRolesToDelete.add(groupRole);
        }

        // remove the group roles that have been deleted
        for (GroupRoleForTeam groupRole : groupRolesToDelete) {
            team.removeGroupFromRole(groupRole.getGroup(), groupRole.getRole());
        }

        return team;
    }

    /**
     * Adds each user or group role mapping from roleMappings that the team
     * does not already have.
     *
     * @param team to add users and groups to
     * @param roleMappings list of user and group roles to assign to team
     * @return the given team
     * @throws JSONException
     */
    private TeamSpace addUsersGroupsToTeam(TeamSpace team, JSONArray roleMappings) throws JSONException {
        // Each entry's role is resolved before its user or group is looked at, so an entry with an
        // unknown role throws even when it has neither key; "user" takes precedence over "group".
        for (int i = 0; i < roleMappings.length(); i++) {
            JSONObject roleMappingJson = roleMappings.getJSONObject(i);

            String roleString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "role");
            Role role = new RoleParam(roleString).getValue();

            String userString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "user");
            String groupString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "group");

            if (userString != null) {
                SecurityUser user = new UserParam(userString).getValue();
                // hasUserRole keeps pairs that survived the removal step from being added a second
                // time.
                if (!team.hasUserRole(user, role)) {
                    team.addUserToRole(user, role);
                }
            }
            else if (groupString != null) {
                Group group = new GroupParam(groupString).getValue();
                // hasGroupRole likewise skips group pairs that the team already holds.
                if (!team.hasGroupRole(group, role)) {
                    team.addGroupToRole(group, role);
                }
            }

        }
        return team;
    }

}
