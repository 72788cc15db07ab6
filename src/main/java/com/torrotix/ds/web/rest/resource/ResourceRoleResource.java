/*
 * Serves resource roles as JSON under /resource/resourceRole. Read endpoints list roles, page them
 * through a table filter, or reach them through components and applications, and one PUT creates
 * or renames a user-defined role. Serialization is split into three levels that AbstractResource's
 * toJSON draws on: getBasicJSON gives the role's own fields, getLinkedJSON adds its property sheet
 * definition, and getExtendedJSON adds property definitions and allowed parent roles. Path role
 * ids arrive as ResourceRoleParam values whose getValue yields the role, while restore turns a
 * UUID into a role through the resource factory.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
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
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/resource/resourceRole")
public class ResourceRoleResource extends AbstractResource<ResourceRole> {
    /**
     * Injected per request by the JAX-RS runtime; the handler methods below take UriInfo as their
     * own parameter instead of reading this field.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new, stateless instance on every call, so other resources can serialize roles
     * without sharing one object.
     */
    public static ResourceRoleResource getInstance() {
        return new ResourceRoleResource();
    }

    /**
     * A null specialType marks a user-defined role: getUserDefinedResourceRoles filters on it, and
     * saveResourceRole refuses to edit any role where it is set.
     */
    @Override
    protected JSONObject getBasicJSON(ResourceRole role) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", role.getId());
        result.put("name", role.getName());
        result.put("specialType", role.getSpecialType());
        result.put("description", role.getDescription());
        result.put("defaultNameProperty", role.getDefaultNameProperty());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ResourceRole role) throws Exception {
        JSONObject result = new JSONObject();
        PropSheetDef propSheetDef = role.getPropSheetDef();
        // The property sheet definition is nested at BASIC level only, so its property definitions
        // are not expanded here; getExtendedJSON emits those separately.
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(ResourceRole role) throws Exception {
        JSONObject result = new JSONObject();

        // The property definitions come from the same property sheet definition as the linked
        // level, each serialized at BASIC level.
        result.put("propDefs", PropDefResource.getInstance().toJSON(role.getPropSheetDef().getPropDefList(), JSONOutputType.BASIC));

        // get a list of "allowed parents" (resource roles that can contain this
        // resource role), each with its folder name and allowed name

        JSONArray allowedParentResourceRoles = new JSONArray();

        List<AllowedParentRoleMapping> mappings = role.getAllowedParentResourceRoles();
        for (AllowedParentRoleMapping mapping : mappings) {
            // Each parent role is serialized by a fresh instance through the single-argument
            // toJSON, and then the mapping's own folder and allowedName are added to that same
            // object. For example, one mapping gives {parent role fields..., "folder": ...,
            // "allowedName": ...}.
            JSONObject obj = new ResourceRoleResource().toJSON(mapping.getAllowedParent());
            obj.put("folder", mapping.getFoldername());
            obj.put("allowedName", mapping.getAllowedName());

            allowedParentResourceRoles.put(obj);
        }
        result.put("allowedParentResourceRoles", allowedParentResourceRoles);

        return result;
    }

    /**
     * Only UUID ids are accepted; any other type throws IllegalArgumentException naming its class.
     * A null id is not a UUID and so reaches id.getClass(), which throws NullPointerException.
     */
    @Override
    public ResourceRole restore(Object id) {
        if (id instanceof UUID) {
            ResourceRole result = getResourceFactory().getResourceRoleForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllResourceRoles(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        // The filter is built from the request and its URI info, and its result is serialized at
        // ALL level.
        DeployTableFilter<ResourceRole> filter = new DeployTableFilter<ResourceRole>(uriInfo, request, ResourceRole.class);
        return toResponse(filter.getResult(), JSONOutputType.ALL);
    }

    @GET
    @Path("componentRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponentResourceRoles(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        // The filter runs over Component, not ResourceRole, so paging and the Content-Range header
        // count components. Each component adds the role it uses; if two components on a page
        // return the same role, that role appears twice.
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo, request, Component.class);

        QueryResult<Component> result = filter.getResult();

        JSONArray jsonResult = new JSONArray();

        for (Component component : result.getResults()) {
            jsonResult.put(toJSON(component.getResourceRole(), JSONOutputType.ALL));
        }

        // The entity is a bare JSONArray, so the paging range travels only in the Content-Range
        // header taken from the component query.
        return Response.ok().entity(jsonResult).header("Content-Range", result.getContentRangeString())
            .build();
    }

    @GET
    @Path("componentRoles/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentResourceRole(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
            throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        return toJSON(resourceRole, JSONOutputType.ALL);
    }

    @GET
    @Path("component/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponent(@PathParam("roleId") ResourceRoleParam resourceRoleParam) throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        // Only the id of the component that uses the role is returned, wrapped as {"componentId":
        // ...}.
        Component component = FactoryLookup.getComponentFactory().getComponentUsingResourceRole(resourceRole);
        return new JSONObject().put("componentId", component.getId());
    }

    @GET
    @Path("componentRolesForApplication/{application}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponentResourceRolesForApplication(@Context HttpServletRequest request,
                                                            @Context UriInfo uriInfo,
                                                            @PathParam("application")
                                                            ApplicationParam applicationParam) throws Exception {
        DeployTableFilter<Component> filter = new DeployTableFilter<>(uriInfo, request, Component.class);
        // The criteria come from the filter, so the extra restriction added below is combined with
        // whatever the filter applies when filter.getResult(criteria) runs.
        Criteria criteria = filter.createCriteria();

        Application application = applicationParam.getValue();
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        // The subquery joins each component's applications association and keeps those linked to
        // this application's id. The id projection makes it yield component ids, which propertyIn
        // then matches against the outer query.
        subquery.createCriteria("applications").add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));

        criteria.add(Subqueries.propertyIn("id", subquery));


        // Paging and Content-Range here apply to the narrowed component set, and each component
        // again contributes its role, as in getComponentResourceRoles.
        QueryResult<Component> result = filter.getResult(criteria);

        JSONArray jsonResult = new JSONArray();

        for (Component component : result.getResults()) {
            jsonResult.put(toJSON(component.getResourceRole(), JSONOutputType.ALL));
        }

        return Response.ok().entity(jsonResult).header("Content-Range", result.getContentRangeString())
            .build();
    }

    @GET
    @Path("userDefinedRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUserDefinedResourceRoles() throws Exception {
        JSONArray result = new JSONArray();

        for (ResourceRole role : getResourceFactory().getAllResourceRoles()) {
            if (role.getSpecialType() == null) {
                result.put(toJSON(role, JSONOutputType.ALL));
            }
        }

        return result;
    }

    @GET
    @Path("/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceRole(@PathParam("roleId") ResourceRoleParam resourceRoleParam) throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        return toJSON(resourceRole, JSONOutputType.ALL);
    }

    @GET
    @Path("/{roleId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRoleResources(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
            throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        // The resources are serialized through ResourceAPIHelper with BASIC and SECURITY
        // formatters rather than this class's own output levels.
        List<Resource> resources = getResourceFactory().getResourcesWithRole(resourceRole);

        return ResourceAPIHelper.getInstance().toJSON(
                resources,
                new JSONOutputFormatter[]{JSONOutputType.BASIC, JSONOutputType.SECURITY});
    }

    @GET
    @Path("/{roleId}/propertiesForTableEditor")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPropertiesForTableEditor(@PathParam("roleId") ResourceRoleParam resourceRoleParam) throws Exception {
        ResourceRole role = resourceRoleParam.getValue();
        List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
        JSONArray result = new JSONArray();
        for (PropDef propDef : propDefList) {
            JSONObject entry = new JSONObject();
            entry.put("propDef", PropDefResource.getInstance().toJSON(propDef));
            result.put(entry);
        }
        return result;
    }

    /**
     * The permission check runs before the input is parsed, so a caller without "Manage Resource
     * Roles" is rejected before any role is created or changed.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Save resource role's basic info.
     * Note that this takes raw string input that must be parsed into JSON.
     * @param input
     */
    public JSONObject saveResourceRole(String input) throws Exception {

        // Check security
        SecuritySchemaHelper.getInstance().assertAction("Manage Resource Roles");

        // Parse input from String to Jettison JSONObject
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // existingId decides the branch: absent means create a new role with the given name,
        // present means edit that role.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        ResourceRole resourceRole = null;

        if (existingId == null) {  // new creation
            resourceRole = getResourceFactory().createResourceRole(name);
        }
        else {                     // editing

            resourceRole = getResourceFactory().getResourceRoleForId(existingId);

            // System roles, those with a specialType, are rejected with a translatable error
            // before their name or description is touched.
            if (resourceRole.getSpecialType() != null) {
                throw new TranslatableException("Only user-defined resource roles can be modified.");
            }

            resourceRole.setName(name);
        }

        // Set after the branch, so the description applies both to a newly created role and to an
        // edited one.
        resourceRole.setDescription(description);

        // Only the BASIC level is returned, which is enough for the caller to see the saved id,
        // name and description.
        return toJSON(resourceRole, JSONOutputType.BASIC);
    }

    /**
     * The factory is looked up through FactoryLookup on every call rather than kept in a field.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
