/*
 * Exposes REST endpoints under "resource" that, for one security resource given as a path
 * parameter, list its team mappings and the teams and resource roles the current user may manage.
 * Each endpoint receives a ResourceParam, so path resolution and the view-access check finish
 * before a method body runs. Administrators and users who can manage security get unfiltered
 * results. Everyone else is filtered through the "Manage Teams" action of the resource's type,
 * using the team, action and resource role factories reached through FactoryLookup. System teams
 * are left out of every team listing.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcetype.ResourceTypeResource;
import com.torrotix.security.rest.team.TeamParam;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST API to operate on security resources.
 */
@Path("resource")
public class SecurityResourceResource extends AbstractResource<SecurityResource> {

    /**
     * This is the compact form AbstractResource uses, with only id and name.
     */
    @Override
    protected JSONObject getBasicJSON(SecurityResource target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }

    @GET
    @Path("/{resource}/teamMappings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTeamMappings(@PathParam("resource") ResourceParam resourceParam) throws JSONException {

        SecurityResource resource = resourceParam.getValue();
        JSONArray result = new JSONArray();

        List<ResourceForTeam> teamMappings = FactoryLookup.
        getSecurityResourceFactory().
        getResourceTeamMappings(resource);

        // Mappings for system teams are skipped. Each remaining mapping gives the type id and name
        // and the team id and label, plus the role id and label only when the mapping has a role,
        // so clients must accept entries without role keys.
        for (ResourceForTeam mapping : teamMappings) {
            if (!mapping.isForSystemTeam()) {
                JSONObject entry = new JSONObject();

                SecurityResourceType resourceType = mapping.getResource().getResourceType();
                entry.put("resourceTypeId", resourceType.getId());
                entry.put("resourceTypeName", resourceType.getName());

                entry.put("teamId", mapping.getTeamSpace().getId());
                entry.put("teamLabel", mapping.getTeamSpace().getName());

                if (mapping.getResourceRole() != null) {
                    entry.put("resourceRoleId", mapping.getResourceRole().getId());
                    entry.put("resourceRoleLabel", mapping.getResourceRole().getName());
                }

                result.put(entry);
            }
        }

        return result;
    }

    /** Return a list of resource roles for the given resource type that are accessible
     * to the current user using the 'Manage Teams' action.
     *
     * Returns all roles for the given resource type if user has the 'Manage Security' action.
     *
     * @param resourceParam the resource that the returned roles can be used for
     * @return a JSONArray of SecurityResourceRole
     */
    public JSONArray getManagableResourceRoles(ResourceParam resourceParam) throws Exception {
        // Passing an empty team list makes the overload below use its no-teams branch.
        return getManagableResourceRoles(resourceParam, Collections.emptyList());
    }

    /**
     * Return a list of resource roles for the given resource type that are accessible
     * to the current user using the 'Manage Teams' action and have that action on all given teams.
     *
     * Returns all roles for the given resource type if user has the 'Manage Security' action.
     *
     * @param resourceParam the resource that the returned roles can be used for
     * @param teams teams where the user must have the 'Manage Teams' action to see the resource roles
     * @return a JSONArray of SecurityResourceRole
     */
    @GET
    @Path("/{resource}/resourceRoles/manageTeams")
    @Produces("application/json")
    public JSONArray getManagableResourceRoles(@PathParam("resource") ResourceParam resourceParam,
                                               @QueryParam("team") List<TeamParam> teams) throws Exception {

        SecurityResource resource = resourceParam.getValue();
        SecurityResourceType resourceType = resource.getResourceType();

        Collection<SecurityResourceRole> securityResourceRoles = new HashSet<SecurityResourceRole>();

        // Privileged users get every role for the resource type, with no team or action filtering.
        if (UserLookup.isAdmin(UserLookup.getUser()) ||
                new SecurityHelper().canUserManageSecurity()) {
            securityResourceRoles =
                    getResourceRoleFactory().getAllResourceRolesForResourceType(resourceType, true);

        } else {
            // The action is looked up by its name and the resource's type.
            Action action = getActionFactory().getActionByNameAndResourceType("Manage Teams", resourceType);
            Set<TeamSpace> teamSpaces = new HashSet<TeamSpace>();
            // Given teams, roles must carry the action on all of those teams, and duplicate team
            // params collapse in the set. A null or empty list falls back to every role where the
            // user has the action.
            if (teams != null && teams.size() > 0) {
                for (TeamParam team : teams) {
                    teamSpaces.add(team.getValue());
                }
                securityResourceRoles =
                    getResourceRoleFactory().getSecurityResourceRolesWhereUserHasSomeActionForAllTeams(
                            Collections.singleton(action), teamSpaces);
            }
            else {
                securityResourceRoles =
                        getResourceRoleFactory().getSecurityResourceRolesWhereUserHasAction(action);
            }
        }

        JSONArray result = new JSONArray();
        // Null roles are skipped. Each role is rendered with its id, name and the basic JSON of
        // its resource type, in whatever order the factory collection iterates.
        for (SecurityResourceRole securityResourceRole : securityResourceRoles) {
            if (securityResourceRole != null) {
                JSONObject entry = new JSONObject();

                entry.put("id", securityResourceRole.getId());
                entry.put("name", securityResourceRole.getName());
                entry.put("resourceType", new ResourceTypeResource().toJSON(securityResourceRole.getResourceType(), JSONOutputType.BASIC));

                result.put(entry);
            }
        }

        return result;
    }

    @GET
    @Path("/{resource}/teamsWithManageAction")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getManagableTeamsForResource(@PathParam("resource") ResourceParam resourceParam) throws Exception {
        SecurityResource resource = resourceParam.getValue();
        SecurityResourceType resourceType = resource.getResourceType();

        // The same privileged check as above applies, and it returns every non-system team in
        // factory order, unsorted.
        if (UserLookup.isAdmin(UserLookup.getUser()) ||
                new SecurityHelper().canUserManageSecurity()) {
            return getAllTeams();
        }

        // Check if user can manage teams on any resource roles of this type
        // And return nothing if the user cannot
        boolean userCanManageOnType = userCanManageTeamsOnType(resourceType);
        if (!userCanManageOnType) {
            return new JSONArray();
        }

        return getTeamsByManageTeamsPermissions(resourceType);
    }

    /**
     * The teams come back in factory order, unlike getTeamsByManageTeamsPermissions, which sorts
     * them.
     */
    private JSONArray getAllTeams() throws JSONException {
        JSONArray result = new JSONArray();
        List<TeamSpace> teams = getTeamFactory().getAllTeams();
        for (TeamSpace team : teams) {
            if (!TeamSpace.isSystem(team)) {
                JSONObject entry = new JSONObject();
                entry.put("teamId", team.getId());
                entry.put("teamLabel", team.getName());
                result.put(entry);
            }
        }

        return result;
    }


    private JSONArray getTeamsByManageTeamsPermissions(SecurityResourceType resourceType) throws Exception {

        JSONArray result = new JSONArray();
        List<TeamSpace> teams;

        SecurityUser user = UserLookup.getUser();

        // When reached from getManagableTeamsForResource, admins have already returned, so the
        // else branch is the one taken there.
        if (UserLookup.isAdmin(user)) {
            teams = FactoryLookup.getTeamFactory().getAllTeams();
        }
        else {
            // The action is found by name here, while userCanManageTeamsOnType uses
            // getManageTeamsAction on the type, so the two are separate lookups.
            Action action = getActionFactory().getActionByNameAndResourceType(
                    "Manage Teams", resourceType);
            teams = FactoryLookup.getTeamFactory().getAllTeamsWhereUserHasAction(user, action);
        }

        // This sorts in place by TeamSpace's natural ordering before filtering, so the output
        // array comes out ordered.
        Collections.sort(teams);
        for (TeamSpace team : teams) {
            if (!TeamSpace.isSystem(team)) { // skip system teams
                JSONObject entry = new JSONObject();
                entry.put("teamId", team.getId());
                entry.put("teamLabel", team.getName());
                result.put(entry);
            }
        }
        return result;
    }


    /**
     * The result is true when at least one resource role gives the current user the type's Manage
     * Teams action. For example, one matching role gives size 1 and so true.
     */
    private boolean userCanManageTeamsOnType(SecurityResourceType resourceType) {
        Action action = resourceType.getManageTeamsAction();
        Set<SecurityResourceRole> securityResourceRoles =
                getResourceRoleFactory().getSecurityResourceRolesWhereUserHasAction(action);
        return securityResourceRoles.size() > 0;
    }

    /**
     * These accessors ask FactoryLookup on every call and cache nothing.
     */
    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }

    private ActionFactory getActionFactory() {
        return FactoryLookup.getActionFactory();
    }

    private ResourceRoleFactory getResourceRoleFactory() {
        return FactoryLookup.getResourceRoleFactory();
    }

}
