/*
 * Handles team administration for a command-line client: granting and revoking roles for users and
 * groups, describing one team or all teams, and creating, updating and deleting teams. Role and
 * lifecycle calls go through the TeamFactory held by each instance, and the info check takes the
 * caller from the UserLookupWrapper. Both are fixed at construction, and the two-argument
 * constructor lets other instances be supplied. Parameters arrive as UserParam, GroupParam,
 * TeamParam and RoleParam and are resolved with getValue before the factory is called. The
 * all-teams listing adds to each team the application, environment and process resources mapped to
 * it, with each resource's roles grouped by resource id.
 */
package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.resource.SecurityResourceResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.team.TeamResource;
import com.torrotix.security.rest.user.UserParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/team")
@Summary("Resources for creating, editing, and deleting teams.")
public class TeamCLIResource {
    /**
     * Both templates hold only a name key with placeholder text. The static block builds them and
     * wraps the checked JSONException unchecked.
     */
    public static final JSONObject TEAM_JSON_TEMPLATE;
    public static final JSONObject TEAM_UPDATE_JSON_TEMPLATE;
    static {
        try {
            TEAM_JSON_TEMPLATE = new JSONObject().put("name", "Team name");
            TEAM_UPDATE_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Team name");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Both collaborators are final and checked for null in the constructor, so handlers use them
     * without null tests.
     */
    private final TeamFactory teamFactory;
    private final UserLookupWrapper userLookup;
    
    /**
     * Returns a new instance on each call, built by the no-argument constructor; no instance is
     * shared.
     */
    public static TeamCLIResource getInstance() {
        return new TeamCLIResource();
    }
    
    public TeamCLIResource() {
        // Default wiring uses FactoryLookup's team factory and the shared
        // UserLookupWrapper.INSTANCE.
        this(FactoryLookup.getTeamFactory(), UserLookupWrapper.INSTANCE);
    }
    
    public TeamCLIResource(TeamFactory teamFactory, UserLookupWrapper userLookup) {
        this.teamFactory = teamFactory;
        // fails fast with a NullPointerException on null
        teamFactory.getClass();
        
        this.userLookup = userLookup;
        // The same fail-fast getClass call is applied to userLookup, so a null lookup also fails
        // at construction rather than at first use.
        userLookup.getClass();
    }
    
    @PUT
    @Path("/users")
    @Summary("Add a user to a role on a team")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addUserToTeam(@Required
                                  @Description("Name or ID of the user")
                                  @QueryParam("user")UserParam userParam,
                                  @Required
                                  @Description("Name or ID of the team")
                                  @QueryParam("team")TeamParam teamParam,
                                  @Required
                                  @Description("Name or ID of the role to give to the user")
                                  @QueryParam("role")RoleParam roleParam)
            throws Exception {

        SecurityUser user = userParam.getValue();
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();
        teamFactory.addUserToTeam(team, user, role);
        // Success is reported as 204 No Content with no body.
        return Response.noContent().build();
    }
    
    @PUT
    @Path("/groups")
    @Summary("Add a group to a role on a team")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addGroupToTeam(@Required
                                   @Description("Name or ID of the group")
                                   @QueryParam("group")GroupParam groupParam,
                                   @Required
                                   @Description("Name or ID of the team")
                                   @QueryParam("team")TeamParam teamParam,
                                   @Required
                                   @Description("Name or ID of the role to give to the group")
                                   @QueryParam("role")RoleParam roleParam)
            throws Exception {
        Group group = groupParam.getValue();
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();
        teamFactory.addGroupToTeam(team, group, role);
        return Response.noContent().build();
    }
    
    @PUT
    @Path("/removeUserFromTeam")
    @Summary("Remove a user from a role on a team")
    @Produces(MediaType.TEXT_PLAIN)
    public Response removeUserFromRoleOnTeam(@Required
                                             @Description("Name or ID of the user")
                                             @QueryParam("user")UserParam userParam,
                                             @Required
                                             @Description("Name or ID of the team")
                                             @QueryParam("team")TeamParam teamParam,
                                             @Required
                                             @Description("Name or ID of the role to remove from the user")
                                             @QueryParam("role")RoleParam roleParam) {
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();
        SecurityUser user = userParam.getValue();
        // The boolean from the factory picks the status: true gives 204, and false gives 304 Not
        // Modified rather than an error.
        boolean removed = teamFactory.removeUserFromRole(team, user, role);
        if (removed) {
            return Response.noContent().build();
        }
        else {
            return Response.notModified().build();
        }
    }

    @PUT
    @Path("/removeGroupFromTeam")
    @Summary("Remove a group from a role on a team")
    @Produces(MediaType.TEXT_PLAIN)
    public Response removeGroupFromRoleOnTeam(@Required
                                              @Description("Name or ID of the group")
                                              @QueryParam("group")GroupParam groupParam,
                                              @Required
                                              @Description("Name or ID of the team")
                                              @QueryParam("team")TeamParam teamParam,
                                              @Required
                                              @Description("Name or ID of the role to remove from the group")
                                              @QueryParam("role")RoleParam roleParam) {
        Group group = groupParam.getValue();
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();

        // Unlike the user case, this handler does not branch on an outcome. It answers 204
        // whenever the factory call returns.
        teamFactory.removeGroupFromRole(team, group, role);
        return Response.noContent().build();
    }
    

    
    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("List information about a team")
    public JSONObject getTeam(@Required
                              @Description("Name of the team")
                              @QueryParam("team")TeamParam teamParam) throws Exception {
        TeamSpace team = teamParam.getValue();
        // Members of the team may read it directly. Anyone else must pass the Manage Security
        // action check first. The output uses the ALL form.
        if (!teamFactory.isUserOnTeam(userLookup.getUser(), team)) {
            SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        }
        return new TeamResource().toJSON(team, JSONOutputType.ALL);
    }
    
    @GET
    @Path("/infoAll")
    @Produces("application/json")
    @Summary("List teams")
    @Description("This command lists all teams on the server, all users in each team, and all of the roles that each user has on each team.")
    public JSONArray getAllTeams(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        // The team list comes from TeamResource.getTeams, and its response entity is re-parsed
        // from its string form. Only each element's id is used, to load the team again through
        // TeamParam.
        Response response = new TeamResource().getTeams(request, uriInfo);
        String jsonString = response.getEntity().toString();
        JSONArray result = new JSONArray(jsonString);
        JSONArray listOfTeams = new JSONArray();
        for (int i = 0; i < result.length(); i++) {
            JSONObject json = result.getJSONObject(i);
            TeamParam param = new TeamParam(json.getString("id"));
            TeamSpace team = param.getValue();
            // Each team is serialized in full and then given three arrays, one per resource type
            // name. Another type would need another call with that type's name.
            JSONObject teamJson = new TeamResource().toJSON(team, JSONOutputType.ALL);
            teamJson.put("applications", getTeamSpaceResourceMappingsForType(param, "Application"));
            teamJson.put("environments", getTeamSpaceResourceMappingsForType(param, "Environment"));
            teamJson.put("processes", getTeamSpaceResourceMappingsForType(param, "Process"));
            listOfTeams.put(teamJson);
        }
        return listOfTeams;
    }
    
    /**
     * Builds one entry of the form {resource, resourceRoles} for each distinct active resource of
     * the named type on the team. For example, rows (A,r1), (A,r2), (B,r1) give two entries: A
     * with [r1,r2] and B with [r1]. Entries follow the first-seen order of the factory list.
     */
    private JSONArray getTeamSpaceResourceMappingsForType(TeamParam teamParam, String type) throws Exception {
        ResourceTypeFactory resourceTypeFactory = FactoryLookup.getResourceTypeFactory();
        SecurityResourceFactory securityResourceFactory = FactoryLookup.getSecurityResourceFactory();
        // The team is resolved from the param again on each call, so getAllTeams resolves every
        // team four times: once in its loop and once per type.
        TeamSpace team = teamParam.getValue();
        SecurityResourceType resourceType = resourceTypeFactory.getResourceTypeByName(type);
        List<ResourceForTeam> teamResources = securityResourceFactory.getAllActiveResourcesForTeamByResourceType(team, resourceType);
        Map<String, List<SecurityResourceRole>> roleMapping = getResourceRoleMapForTeamSpaceMappings(team, resourceType, teamResources);
        List<SecurityResource> resources = getResourceListForTeamSpaceMappings(teamResources);
        JSONArray result = new JSONArray();
        ResourceRoleResource resourceRoleResource = new ResourceRoleResource();
        SecurityResourceResource securityResourceResource = new SecurityResourceResource();
        for (SecurityResource resource : resources) {
            JSONObject mappingJson = new JSONObject();
            mappingJson.put("resource", securityResourceResource.toJSON(resource));
            JSONArray resourceRoles = new JSONArray();
            // Both roleMapping and resources are built from the same teamResources, so every
            // listed resource has a key and get does not return null here.
            for (SecurityResourceRole resourceRole : roleMapping.get(resource.getId())) {
                resourceRoles.put(resourceRoleResource.toJSON(resourceRole));
            }
            mappingJson.put("resourceRoles", resourceRoles);
            result.put(mappingJson);
        }
        return result;
    }
    
    /**
     * Removes duplicates with List.contains, which depends on SecurityResource's equals. The first
     * occurrence of each resource fixes its position.
     */
    private List<SecurityResource> getResourceListForTeamSpaceMappings(List<ResourceForTeam> teamResources) {
        List<SecurityResource> result = new ArrayList<SecurityResource>();
        for (ResourceForTeam teamResource : teamResources) {
            if (!result.contains(teamResource.getResource())) {
                result.add(teamResource.getResource());
            }
        }
        return result;
    }
    
    /**
     * Groups role rows by resource id in row order. A role that appears in two rows for the same
     * resource is listed twice in its list.
     */
    private Map<String, List<SecurityResourceRole>> getResourceRoleMapForTeamSpaceMappings (TeamSpace team, SecurityResourceType type, List<ResourceForTeam> teamResources) {
        Map<String, List<SecurityResourceRole>> result = new HashMap<String, List<SecurityResourceRole>> ();
        for (ResourceForTeam teamResource : teamResources) {
            String resourceId = teamResource.getResource().getId();
            SecurityResourceRole resourceRole = teamResource.getResourceRole();
            List<SecurityResourceRole> entry;
            if (result.containsKey(resourceId)) {
                entry = result.get(resourceId);
            }
            else {
                entry = new ArrayList<SecurityResourceRole>();
            }
            entry.add(resourceRole);
            // The put is needed when the key is new; for an existing key it stores the same list
            // again.
            result.put(resourceId, entry);
        }
        return result;
    }
    
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a team")
    public JSONObject createTeam(@Required
                                 @Description("Name of the team")
                                 @QueryParam("team")String teamName,
                                 @Description("Description of the team")
                                 @QueryParam("description")String teamDescription) throws Exception {
        // The team is created from the name alone, and the description is set afterwards on the
        // returned object. If the description query parameter is omitted, null is passed to
        // setDescription.
        TeamSpace team = teamFactory.createTeam(teamName);
        team.setDescription(teamDescription);
        return new TeamResource().toJSON(team);
    }
    
    @PUT
    @Path("/update")
    @Produces("application/json")
    @Summary("Update a team")
    @Description("Specify the team name in the 'team' parameter and use the 'name' and 'description' parameters to specify the desired changes.")
    public void updateTeam(@Required
                           @Description("Name of the team to be changed")
                           @QueryParam("team")TeamParam teamParam,
                           @Description("New name of the team")
                           @QueryParam("name")String newName,
                           @Description("New description of the team")
                           @QueryParam("description")String newDescription) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        TeamSpace team = teamParam.getValue();

        // An omitted parameter arrives as null and leaves that field unchanged. An empty string is
        // not null, so it is applied.
        if (newName != null) {
            team.setName(newName);
        }
        if (newDescription != null) {
            team.setDescription(newDescription);
        }
    }
    
    @PUT
    @Path("/delete")
    @Produces("application/json")
    @Summary("Delete a team")
    public Response deleteTeam(@Required
                               @Description("Name of the team")
                               @QueryParam("team")TeamParam teamParam) throws Exception {
        TeamSpace team = teamParam.getValue();
        // Success returns 200 with no body, unlike the 204 from the role handlers.
        teamFactory.deleteTeam(team);
        
        return Response.ok().build();
    }
    
}
