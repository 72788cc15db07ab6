package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.plugin.CommandParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.hibernate.FlushMode;

@Path("/resource/resource")
public class ResourceResource {
    /**
     * Read once when the class loads, so changing the system property later has no effect. The
     * value is trimmed before parsing, and Boolean.parseBoolean ignores case. For example, " TRUE
     * " gives true, while an absent property falls back to "false" and gives false.
     */
    private static final boolean includeSecurityJson = Boolean.parseBoolean(
            System.getProperty("com.torrotix.ds.web.rest.resource.ResourceResource.includeSecurityJson", "false").trim());

    /**
     * Filled in by the JAX-RS container only for instances it manages. An instance made through
     * getInstance() gets no injection, so this field stays null there, and getResources would pass
     * null on to the helper.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Builds a plain new instance each time rather than a shared one. Only the helper-backed
     * methods that do not read uriInfo work as expected on it.
     */
    public static ResourceResource getInstance() {
        return new ResourceResource();
    }

    /**
     * Passes the formatters through unchanged. With no formatters given, the helper receives an
     * empty array, not null.
     */
    public JSONObject toJSON(Resource res, JSONOutputFormatter<?>... types) throws Exception {
        return new ResourceAPIHelper().toJSON(res, types);
    }

    /**
     * JAX-RS matches literal segments such as /export, /path and /sync ahead of the /{resourceId}
     * template. That is why these fixed paths do not reach getResource or deleteResource.
     */
    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject exportResources(@QueryParam("resource") ResourceParam param) throws Exception {
        return new ResourceAPIHelper().exportResources(param);
    }

    /**
     * The collection endpoint, at the bare base path. It uses the injected uriInfo field rather
     * than a parameter, unlike the tree methods below.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResources(@Context HttpServletRequest request) throws Exception {
        return new ResourceAPIHelper().getResources(request, uriInfo);
    }

    /**
     * Still routed and still served by the helper, but marked deprecated.
     */
    @Deprecated
    @GET
    @Path("/path")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourcesWithAgentByPath(
            @QueryParam("name") String filterString) throws Exception {
        return new ResourceAPIHelper().getResourcesWithAgentByPath(filterString);
    }

    /**
     * The uriInfo parameter here shadows the injected field, so the helper gets the per-call
     * context object. The JSON request body arrives as the raw jsonString.
     */
    @POST
    @Path("/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceTree(
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context UriInfo uriInfo,
            @Context HttpServletRequest request,
            String jsonString) throws Exception {
        // Must come before the helper call. With FlushMode.MANUAL, queries the helper issues in
        // this session no longer trigger automatic flushes of pending changes. Nothing is written
        // until something flushes explicitly.
        UDTxManagerLookup.get().getSession().setHibernateFlushMode(FlushMode.MANUAL);
        // The final argument is passed as null on this route.
        return new ResourceAPIHelper().getResourceTree(orderField, sortType, filterFields, uriInfo, request, jsonString, null);
    }

    /**
     * Same flow as getResourceTree. The one difference is that the helper's security-JSON setting
     * is forced to the static switch.
     */
    @POST
    @Path("/treeNoSec")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceTreeNoSec(
        @QueryParam("orderField") String orderField,
        @QueryParam("sortType") String sortType,
        @QueryParam("filterFields") List<String> filterFields,
        @Context UriInfo uriInfo,
        @Context HttpServletRequest request,
        String jsonString) throws Exception {
        UDTxManagerLookup.get().getSession().setHibernateFlushMode(FlushMode.MANUAL);
        ResourceAPIHelper helper = new ResourceAPIHelper();
        // With the system property unset, this is false, so the tree omits security JSON. Setting
        // the property to true makes this route behave like the one above in that respect.
        helper.setIncludeSecurityJson(includeSecurityJson);
        return helper.getResourceTree(orderField, sortType, filterFields, uriInfo, request, jsonString, null);
    }

    /**
     * Takes a multipart form whose "file" part is read as a String. The optional resource query
     * parameter names the parent the helper imports under.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray importResources(
            @QueryParam("resource") ResourceParam parentResourceParam,
            @FormDataParam("file") String input
            ) throws Exception {
        return new ResourceAPIHelper().importResources(parentResourceParam, input);
    }

    /**
     * A POST with no body or parameters, so all of its input comes from the helper and the current
     * session.
     */
    @POST
    @Path("/creatableFolderTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCreatableResourceFolders() throws Exception {
        return new ResourceAPIHelper().getCreatableResourceFolders();
    }

    /**
     * Lists one level below the given folder. orderField and sortType are passed through as raw
     * strings, so null means the caller gave no ordering.
     */
    @GET
    @Path("/creatableFolderTreeChildren/{resourceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCreatableResourceFoldersChildren(
            @PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType) throws Exception {
        return new ResourceAPIHelper().getCreatableResourceFoldersChildren(resourceParam, orderField, sortType);
    }

    /**
     * ResourceParam converts the path segment before the method runs, so the helper receives an
     * already-resolved parameter object.
     */
    @GET
    @Path("/{resourceId}/descendantsCount")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDescendantCount(@PathParam("resourceId") ResourceParam resourceParam)
                    throws Exception {
        return new ResourceAPIHelper().getDescendantCount(resourceParam);
    }

    @GET
    @Path("/{resourceId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceResources(@PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType) throws Exception {
        return new ResourceAPIHelper().getResourceResources(resourceParam, orderField, sortType);
    }

    /**
     * Mirrors getResourceResources, but applies the static includeSecurityJson switch first,
     * exactly as getResourceTreeNoSec does for the full tree.
     */
    @GET
    @Path("/{resourceId}/resourcesNoSec")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceResourcesNoSec(@PathParam("resourceId") ResourceParam resourceParam,
        @QueryParam("orderField") String orderField,
        @QueryParam("sortType") String sortType) throws Exception {
        ResourceAPIHelper helper = new ResourceAPIHelper();
        helper.setIncludeSecurityJson(includeSecurityJson);
        return helper.getResourceResources(resourceParam, orderField, sortType);
    }

    /**
     * Unlike the resourcesTree route, this one never changes the security-JSON setting and never
     * sets the flush mode.
     */
    @POST
    @Path("/{resourceId}/resourcesTreeFull")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceResourcesTreeFull(@PathParam("resourceId") ResourceParam resourceParam,
                                                @QueryParam("orderField") String orderField,
                                                @QueryParam("sortType") String sortType,
                                                @QueryParam("filterFields") List<String> filterFields,
                                                @Context HttpServletRequest request,
                                                @Context UriInfo uriInfo,
                                                String jsonString) throws Exception {
        return new ResourceAPIHelper().getResourceResourcesTreeFull(resourceParam,
            orderField, sortType, filterFields, request, uriInfo, jsonString);
    }

    @POST
    @Path("/{resourceId}/resourcesTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceResourcesTree(@PathParam("resourceId") ResourceParam resourceParam,
                                                @QueryParam("orderField") String orderField,
                                                @QueryParam("sortType") String sortType,
                                                @QueryParam("filterFields") List<String> filterFields,
                                                @QueryParam("includeSecurity") Boolean includeSecurity,
                                                @Context HttpServletRequest request,
                                                @Context UriInfo uriInfo,
                                                String jsonString) throws Exception {
        // The helper starts with its own default security setting.
        ResourceAPIHelper helper = new ResourceAPIHelper();
        // Only an explicit includeSecurity=false turns security JSON off. A missing parameter
        // (null) or true leaves the helper's default in place. Using Boolean.FALSE.equals avoids
        // unboxing a null.
        if (Boolean.FALSE.equals(includeSecurity)) {
            helper.setIncludeSecurityJson(false);
        }
        return helper.getResourceResourcesTree(resourceParam,
            orderField, sortType, filterFields, request, uriInfo, jsonString);
    }

    @GET
    @Path("/{resourceId}/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRoles(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        return new ResourceAPIHelper().getResourceRoles(resourceParam);
    }

    /**
     * The role settings come in as the raw request body stream. The helper reads and parses it.
     */
    @POST
    @Path("/{resourceId}/role/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject setResourceRole(@PathParam("resourceId") ResourceParam resourceParam,
                                                @PathParam("resourceRole") ResourceRoleParam roleParam,
                                                InputStream inStream) throws Exception {
        return new ResourceAPIHelper().setResourceRole(resourceParam, roleParam, inStream);
    }

    @GET
    @Path("/{resourceId}/propertiesForRole/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourcePropertiesForRole(@PathParam("resourceId") ResourceParam resourceParam,
                                                @PathParam("roleId") ResourceRoleParam resourceRoleParam) throws Exception {
        return new ResourceAPIHelper().getResourcePropertiesForRole(resourceParam, resourceRoleParam);
    }

    @GET
    @Path("/{resourceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResource(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        return new ResourceAPIHelper().getResource(resourceParam);
    }

    @GET
    @Path("/{resourceId}/customProperties")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomPropValues(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        return new ResourceAPIHelper().getCustomPropValues(resourceParam);
    }

    /**
     * The regex .+ lets the property name span slashes. For example, DELETE
     * /abc/deleteProperty/a/b yields resourceId "abc" and propertyName "a/b". Returning void gives
     * an empty 204 response.
     */
    @DELETE
    @Path("/{resourceId}/deleteProperty/{propertyName:.+}")
    public void deletePropValue(@PathParam("resourceId") ResourceParam resourceParam, @PathParam("propertyName") String propertyName) {
        new ResourceAPIHelper().deletePropValue(resourceParam, propertyName);
    }

    /**
     * Keyed by the parent resource, so it can be queried before a child exists.
     */
    @GET
    @Path("/teamInheritence/{parentResource}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamInheritenceForResourceWithParent(@PathParam("parentResource") ResourceParam resourceParam) throws Exception {
        return new ResourceAPIHelper().getTeamInheritenceForResourceWithParent(resourceParam);
    }

    /**
     * Two overloads share the PUT batch route. This one has no template segment, while the next
     * takes an extra /{resourceTemplate} path part and hands it to the matching helper overload.
     */
    @PUT
    @Path("/{resource}/batch")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam, String input) throws Exception {
        return new ResourceAPIHelper().batchSaveResource(resourceParam, input);
    }

    @PUT
    @Path("/{resource}/batch/{resourceTemplate}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam,
        @PathParam("resourceTemplate") ResourceTemplateParam resourceTemplateParam,
        String input) throws Exception {
        return new ResourceAPIHelper().batchSaveResource(resourceParam, resourceTemplateParam, input);
    }

    /**
     * Accepts either one resource or many on the same PUT.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Object saveResource(String input) throws Exception {
        ResourceAPIHelper helper = new ResourceAPIHelper();
        // nextValue parses only the first JSON value in the body. Its runtime type decides the
        // branch below.
        JSONTokener tokener = new JSONTokener(input);
        Object value = tokener.nextValue();
        // An object, such as {"name":"x"}, is saved as one resource.
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            return helper.saveResource(json);
        }
        else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            return helper.saveResources(json);
        }
        else {
            // Any other top-level value, such as a bare string, number, boolean or JSON null, is
            // rejected here before the helper is called.
            throw new TranslatableException("Bad JSON Format");
        }
    }

    /**
     * Shares the /sync path with doResourceSync. PUT returns an empty 204 response, while GET
     * returns plain text from the helper.
     */
    @PUT
    @Path("/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public void syncResources() throws Exception {
        new ResourceAPIHelper().syncResources();
    }

    /**
     * The body is passed to the helper unparsed. This route and applyTemplate differ only in which
     * helper method receives it.
     */
    @PUT
    @Path("/addFromTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addTemplateToResource(String input) throws Exception {
        return new ResourceAPIHelper().addTemplateToResource(input);
    }

    @PUT
    @Path("/applyTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject applyTemplateToResource(String input) throws Exception {
        return new ResourceAPIHelper().applyTemplateToResource(input);
   }

    @GET
    @Path("/{resourceId}/prototypeCheck")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourcePrototypeCheck(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        return new ResourceAPIHelper().getResourcePrototypeCheck(resourceParam);
   }

    /**
     * Performs the conversion with no response body. Any result is visible only through later
     * reads such as prototypeCheck.
     */
    @PUT
    @Path("/{resourceId}/convertToPrototype")
    public void convertToPrototype(@PathParam("resourceId") ResourceParam resourceParam) {
        new ResourceAPIHelper().convertToPrototype(resourceParam);
    }

    /**
     * Kept for old clients. It always answers 200 with an empty body, whatever resource is named,
     * once the path parameter has converted.
     */
    @Deprecated
    @PUT
    @Path("/{resourceId}/inactivate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response inactivateResource(@PathParam("resourceId") ResourceParam resourceParam) {
        // No-op.
        return Response.ok().build();
    }

    /**
     * Like inactivateResource, it touches no resource and always returns 200 once parameter
     * conversion succeeds.
     */
    @Deprecated
    @PUT
    @Path("/{resourceId}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateResource(@PathParam("resourceId") ResourceParam resourceParam) {
        // No-op.
        return Response.ok().build();
    }

    @GET
    @Path("/{resourceId}/tag")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTags(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        return new ResourceAPIHelper().getTags(resourceParam);
    }

    /**
     * The body must be sent as application/json, and it reaches the helper as an unparsed string.
     */
    @PUT
    @Path("/{resourceId}/tag")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addTag(@PathParam("resourceId") ResourceParam resourceParam, String input) throws JSONException {
        new ResourceAPIHelper().addTag(resourceParam, input);
    }

    @DELETE
    @Path("/{resourceId}/tag/{tagId}")
    public void removeTag(@PathParam("resourceId") ResourceParam resourceParam, @PathParam("tagId") TagParam tagParam) {
        new ResourceAPIHelper().removeTag(resourceParam, tagParam);
    }

    /**
     * Moves one resource named in the path. The next method instead reads the set of resources to
     * move from the body.
     */
    @PUT
    @Path("/{resourceId}/moveTo/{destinationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveResource(@PathParam("resourceId") ResourceParam sourceParam, @PathParam("destinationId") ResourceParam destinationParam) {
        return new ResourceAPIHelper().moveResource(sourceParam, destinationParam);
    }

    @PUT
    @Path("/moveTo/{destinationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveResources(@PathParam("destinationId") ResourceParam destinationParam, String input) throws JSONException {
        return new ResourceAPIHelper().moveResources(destinationParam, input);
    }

    /**
     * The resources to copy come from the request body. The result is returned as a JSON array
     * rather than a Response.
     */
    @PUT
    @Path("/copyTo/{destinationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray copyResources(@PathParam("destinationId") ResourceParam destinationParam, String input) throws Exception {
        return new ResourceAPIHelper().copyResources(destinationParam, input);
    }

    @DELETE
    @Path("/{resourceId}")
    public void deleteResource(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        new ResourceAPIHelper().deleteResource(resourceParam);
    }

    /**
     * Shares the DELETE method with /{resourceId}, but the literal bulk segment matches first. The
     * resources to delete are described in the body.
     */
    @DELETE
    @Path("/bulk")
    public void deleteBulkResources(String input) throws Exception {
        new ResourceAPIHelper().deleteBulkResources(input);
    }

    /**
     * Both the resource and the command come from path segments, each converted by its own
     * parameter type before the helper runs.
     */
    @PUT
    @Path("/{resourceId}/autoConfigure/{commandId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject autoConfigureResource(@PathParam("resourceId") ResourceParam resourceParam, @PathParam("commandId") CommandParam commandParam) throws Exception {
        return new ResourceAPIHelper().autoConfigureResource(resourceParam, commandParam);
    }

    /**
     * A POST with no body and no return value, so the caller gets an empty 204 response.
     */
    @POST
    @Path("/{resourceId}/autodiscover")
    public void autoDiscoverResource(@PathParam("resourceId") ResourceParam resParam) {
        new ResourceAPIHelper().autoDiscoverResource(resParam);
    }

    @PUT
    @Path("/{resourceId}/compareConfig/{commandId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareResourceConfig(@PathParam("resourceId") ResourceParam resourceParam, @PathParam("commandId") CommandParam commandParam) throws Exception {
        return new ResourceAPIHelper().compareResourceConfig(resourceParam, commandParam);
    }

    @PUT
    @Path("/{resourceId}/savePropertiesForRole/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropertiesForRole(@PathParam("resourceId") ResourceParam resourceParam,
                                                  @PathParam("roleId") ResourceRoleParam resourceRoleParam,
                                                  String input) throws Exception {
        return new ResourceAPIHelper().savePropertiesForRole(resourceParam, resourceRoleParam, input);
    }

    /**
     * The GET counterpart of the PUT /sync route. It returns the helper's Response as text/plain.
     */
    @GET
    @Path("/sync")
    @Produces(MediaType.TEXT_PLAIN)
    public Response doResourceSync() {
        return new ResourceAPIHelper().doResourceSync();
    }

    @GET
    @Path("/updatePaths")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateResourcePaths() {
        return new ResourceAPIHelper().updateResourcePaths();
    }

    /**
     * Takes raw UUIDs instead of ResourceParam. A segment that UUID.fromString cannot parse fails
     * parameter conversion, so the helper is never called.
     */
    @GET
    @Path("/compare/{leftId}/{rightId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceComparison(@PathParam("leftId") UUID leftId, @PathParam("rightId") UUID rightId) throws Exception {
        return new ResourceAPIHelper().getResourceComparison(leftId, rightId);
    }

    /**
     * Has no leading slash, but JAX-RS still resolves it relative to /resource/resource. The
     * second segment stays a raw string for the helper to interpret.
     */
    @GET
    @Path("transientCompare/{leftResourceId}/{dialogueId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTransientResourceComparison(@PathParam("leftResourceId") ResourceParam leftResourceParam,
                                                    @PathParam("dialogueId") String dialogueIdString) throws Exception {
        return new ResourceAPIHelper().getTransientResourceComparison(leftResourceParam, dialogueIdString);
    }

    /**
     * Takes the chosen changes as the body and replies in plain text.
     */
    @POST
    @Path("/applyCompareChanges")
    @Produces(MediaType.TEXT_PLAIN)
    public Response applyResourceComparison(String input) throws Exception {
        return new ResourceAPIHelper().applyResourceComparison(input);
    }
}
