package com.torrotix.security.rest.resourcetype;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.rest.action.ActionResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.team.TeamParam;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resource Type Resource
 *
 * Path: resourceType
 * 
 */
@Path("resourceType")
public class ResourceTypeResource extends AbstractResource<SecurityResourceType> {
    private static final String SHOW_EXPERIMENTAL_ACTIONS_KEY = "experimental.showExperimentalActions";
    private static final Set<String> HCL_ONLY_ACTIONS = createConstantSet();

    private static final Set<String> HCL_ONLY_RESOURCE_TYPE_IDS = createConstantSet();

    // Put ACTION ID in this list if it is not already hidden and you want it to be hidden by default on all
    // systems.  Add -Dexperimental.showExperimentalActions=true on systems you want to show the action.
    private static final Set<String> EXPERIMENTAL_ACTIONS = createExperimentalSet();

    // ACTION IDs that are not listed among a resource type's visible actions.
    private static final Set<String> HIDDEN_ACTIONS = createConstantSet(
        "20000000000000000000000000220005");

    @Context UriInfo uriInfo;

    private static Set<String> createExperimentalSet(String ... values) {
        boolean showExperimentalActions =
            Boolean.parseBoolean(
                System.getProperty(SHOW_EXPERIMENTAL_ACTIONS_KEY, "false"));
        if (showExperimentalActions || values == null || values.length == 0) {
            return Collections.emptySet();
        }

        return createConstantSet(values);
    }

    private static Set<String> createConstantSet(String ... values) {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));
    }

    @Override
    protected JSONObject getBasicJSON(SecurityResourceType target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("name", target.getName());

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(SecurityResourceType target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("actions", new ActionResource().toJSON(
                target.getActions().stream().filter(this::isVisibleAction).collect(Collectors.toList())));

        return result;
    }

    /**
     * @return an array of resource types
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllResourceTypes(@Context HttpServletRequest request) throws Exception {
        WebextTableFilter<SecurityResourceType> filter =
                new WebextTableFilter<>(uriInfo, request, SecurityResourceType.class);
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }

        List<SecurityResourceType> results =
                filter.getResult().getResults().stream().filter(this::isVisibleType).collect(Collectors.toList());
        return toJSON(results, filter.getRequestedOutputTypes());
    }

    /**
     * Get the resource type for the given id.
     *
     * @param resourceTypeParam the resource type
     * @return the resource type
     * @throws WebApplicationException
     *             if not found
     */
    @GET
    @Path("/{resourceType}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceType(
            @PathParam("resourceType") ResourceTypeParam resourceTypeParam) throws Exception {
        SecurityResourceType securityResourceType = resourceTypeParam.getValue();

        if (securityResourceType == null || !isVisibleType(securityResourceType)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return toJSON(securityResourceType);
    }

    /**
     * Get a listing of actions on the specified resource type.
     *
     * @param resourceTypeParam the resource type
     * @return A list of the actions that can be acted on resources of the given type.
     * @throws WebApplicationException
     *             if not found
     */
    @GET
    @Path("/{resourceType}/actions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTypeActions(
            @PathParam("resourceType") ResourceTypeParam resourceTypeParam) throws Exception {
        SecurityResourceType resourceType = resourceTypeParam.getValue();

        if (resourceType == null || !isVisibleType(resourceType)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return new ActionResource().toJSON(
                resourceType.getActions().stream().filter(this::isVisibleAction).collect(Collectors.toList()));
    }

    private boolean isVisibleAction(Action action) {
        return !isHiddenAction(action) && !isExperimentalAction(action)
                && (SystemConfiguration.getInstance().isHCLServer() || !isHclOnlyAction(action));
    }

    private boolean isVisibleType(SecurityResourceType type) {
        return SystemConfiguration.getInstance().isHCLServer() || !isHclOnlyType(type);
    }

    private boolean isHiddenAction(Action action) {
        return HIDDEN_ACTIONS.contains(action.getId());
    }

    private boolean isExperimentalAction(Action action) {
        return EXPERIMENTAL_ACTIONS.contains(action.getId());
    }

    private boolean isHclOnlyAction(Action action) {
        return HCL_ONLY_ACTIONS.contains(action.getId());
    }

    private boolean isHclOnlyType(SecurityResourceType type) {
        return HCL_ONLY_RESOURCE_TYPE_IDS.contains(type.getId());
    }

    /**
     * Get a listing of resource roles on the specified resource type.
     *
     * @param resourceTypeParam the resource type
     * @return A list of the resource roles of the given type.
     * @throws WebApplicationException
     *             if not found
     */
    @GET
    @Path("/{resourceType}/resourceRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTypeResourceRoles(
            @PathParam("resourceType") ResourceTypeParam resourceTypeParam) throws Exception {
        SecurityResourceType resourceType = resourceTypeParam.getValue();

        if (resourceType == null || !isVisibleType(resourceType)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        Collection<SecurityResourceRole> roles =
                getResourceRoleFactory().getAllResourceRolesForResourceType(resourceType, true);

        return new ResourceRoleResource().toJSON(roles);
    }

    /**
     * Get a listing of resource roles on the specified resource type in which the current user
     * holds the create (or manage teams) action.
     *
     * @param resourceTypeParam the resource type
     * @return A list of the matching resource roles.
     * @throws WebApplicationException
     *             if not found
     */
    @GET
    @Path("/{resourceType}/resourceRoles/create")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRolesWithCreateActionByType(
            @PathParam("resourceType") ResourceTypeParam resourceTypeParam,
            @QueryParam("team") Set<TeamParam> teams,
            @QueryParam("createFromTemplate") boolean createFromTemplate) throws Exception {

        SecurityResourceType resourceType = resourceTypeParam.getValue();

        if (resourceType == null || !isVisibleType(resourceType)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        Collection<SecurityResourceRole> roles;

        // If admin or security manager return all roles
        if (UserLookup.isAdmin(UserLookup.getUser())
                || new SecurityHelper().canUserManageSecurity()) {
            roles = getResourceRoleFactory().getAllResourceRolesForResourceType(resourceType, true);
        }
        else {
            Action createAction = resourceType.getCreateAction();
            if (createFromTemplate) {
                createAction = resourceType.getCreateFromTemplateAction();
            }

            Action manageTeamsAction = resourceType.getManageTeamsAction();

            if (teams != null && teams.size() >= 1) {
                Set<TeamSpace> teamSpaces = new HashSet<>();
                for (TeamParam team : teams) {
                    teamSpaces.add(team.getValue());
                }

                Set<Action> actions = new HashSet<>();
                actions.add(createAction);
                if (manageTeamsAction != null) {
                    actions.add(manageTeamsAction);
                }

                roles =
                        getResourceRoleFactory().getSecurityResourceRolesWhereUserHasSomeActionForAllTeams(
                                actions, teamSpaces);
            }
            else {
                roles = getResourceRoleFactory().getSecurityResourceRolesWhereUserHasAction(createAction);

                if (manageTeamsAction != null) {
                    roles.addAll(getResourceRoleFactory()
                            .getSecurityResourceRolesWhereUserHasAction(manageTeamsAction));
                }
            }
        }

        // Drop null entries from the result
        Iterator<SecurityResourceRole> roleIterator = roles.iterator();
        while (roleIterator.hasNext()) {
            if (roleIterator.next() == null) {
                roleIterator.remove();
            }
        }

        return new ResourceRoleResource().toJSON(roles);
    }

    private ResourceRoleFactory getResourceRoleFactory() {
        return FactoryLookup.getResourceRoleFactory();
    }
}
