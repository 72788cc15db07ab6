package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;
import com.torrotix.security.rest.resourcetype.ResourceTypeResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resource role REST API Resource
 *
 * Path: resourceRole
 *
 */
@Path("resourceRole")
public class ResourceRoleResource extends AbstractResource<SecurityResourceRole> {

    @Context UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(SecurityResourceRole target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());

        result.put("resourceType", new ResourceTypeResource().toJSON(target.getResourceType()));

        return result;
    }

    /**
     * Get a listing of all resource roles.
     *
     * @return an array of resource roles
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourceRoles(@Context HttpServletRequest request) throws Exception {
        WebextTableFilter<SecurityResourceRole> filter =
                new WebextTableFilter<>(uriInfo, request, SecurityResourceRole.class);
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Get a listing of all resource roles.
     *
     * @return an array of resource roles
     * @throws Exception
     */
    @Deprecated
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRoles() throws Exception {
        return toJSON(FactoryLookup.getResourceRoleFactory().getAllResourceRoles());
    }

    /**
     * Get the resource role for the given id.
     *
     * @param resourceRoleParam
     *            the resource role
     * @return the resource role
     * @throws WebApplicationException
     *             if not found
     */
    @GET
    @Path("/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam)
            throws Exception {
        return toJSON(resourceRoleParam.getValue());
    }

    @DELETE
    @Path("/{resourceRole}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam) throws Exception {
        SecurityResourceRole resourceRole = resourceRoleParam.getValue();

        FactoryLookup.getResourceRoleFactory().deleteResourceRole(resourceRole);
        return Response.ok().build();
    }

    /**
     * Creates a new resource role with the submitted json.
     *
     * @param input - json object
     * @return
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createResourceRole(String input) throws Exception {

        JSONObject submittedJson = new JSONObject(input);

        SecurityResourceRole resourceRole = saveOrCreateFromJson(null, submittedJson);

        return toJSON(resourceRole);
    }

    /**
     * Updates a resource role using the submitted json. Cannot change resource type.
     *
     * @param input - json object
     * @return
     * @throws Exception
     */
    @PUT
    @Path("/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateResourceRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam, String input)
            throws Exception {

        // canManageSecurity
        SecurityHelper securityHelper = new SecurityHelper();
        securityHelper.assertCurrentUserCanManageSecurity();

        JSONObject submittedJson = new JSONObject(input);

        SecurityResourceRole resourceRole = resourceRoleParam.getValue();

        saveOrCreateFromJson(resourceRole, submittedJson);

        return toJSON(resourceRole);
    }

    /**
     * Updates or creates a resource role based on the passed in json object.
     * <p>When a <code>resourceRole</code> is <code>null</code>, the <code>submittedJson</code>
     * must include <code>resourceType</code> the type of resource the role is designed to have.</p>
     *
     * @param resourceRole - resource role to update or null if a new one should be created.
     * @param submittedJson - json from the UI
     * @return the <code>resourceRole</code> passed or a new instance if one is not provided
     * @throws Exception
     */
    private SecurityResourceRole saveOrCreateFromJson(SecurityResourceRole resourceRole, JSONObject submittedJson)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        if (resourceRole == null) {
            String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");
            SecurityResourceType resourceType = new ResourceTypeParam(resourceTypeString).getValue();

            resourceRole = FactoryLookup.getResourceRoleFactory().createResourceRole(resourceType, name);
        } else {
            resourceRole.setName(name);
        }
        resourceRole.setDescription(description);

        return resourceRole;
    }

}
