/*
 * Serves resource templates over REST: listing, lookup, browsing their resource trees, creating,
 * editing and deleting them, and exporting or importing them as JSON. A template is created in one
 * of three ways: as a plain template that can copy the children of a source resource, from a
 * virtual system pattern fetched through VsysHelper, or from a topology returned by the Weaver.
 * The two cloud paths create one resource per node and turn node attributes into property
 * definitions. Import resolves the parent chain first and threads one name-to-template map through
 * the whole run, so a name met twice in that run reuses the template made the first time. Some
 * lookups run as the system user and restore the caller's user in a finally block.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.smartcloud.SmartCloudLookup;
import com.torrotix.ds.web.smartcloud.Weaver;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Endpoints are rooted at /resource/resourceTemplate. The JSON hooks below override
 * SecuredResource and shape the basic, linked, extended and export views of a template, while
 * getSecuredById gives the base class its lookup by id.
 */
@Path("/resource/resourceTemplate")
public class ResourceTemplateResource extends SecuredResource<ResourceTemplate> {

    /**
     * Key under which each cloud-created node resource stores its pattern part id among its role
     * properties. It holds the node's "id" on the virtual system path and the node's "part_id" on
     * the Weaver path.
     */
    public static final String PART_ID = "partId";

    private static final Logger log = Logger.getLogger(ResourceTemplateResource.class);

    /**
     * Node types that both passes of the virtual system import skip with continue, so these nodes
     * get no resource and no property definitions.
     */
    private static final String FIREWALL_CONNECT_OUT_NODE_TYPE = "FConnectOut";
    private static final String FIREWALL_CONNECT_IN_NODE_TYPE = "FConnectIn";

    /**
     * Import modes chosen by the caller of importResourceTemplate and dispatched in
     * getOrCreateResourceTemplate. importParentTemplate passes the same value on, so one mode
     * applies to every template in the parent chain.
     */
    public enum ResourceTemplateUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }

    /**
     * Returns a new instance on each call, so callers share no cached Weaver.
     */
    public static ResourceTemplateResource getInstance() {
        return new ResourceTemplateResource();
    }
    
    /**
     * Cached per instance and filled lazily by getWeaver. Code that needs it should read it
     * through getWeaver rather than this field.
     */
    protected Weaver weaver;
    /**
     * On first use this fetches the Weaver through SmartCloudLookup and stores it. Because the
     * method is synchronized, concurrent callers on one instance build it only once. The local w
     * returns either the value already cached or the one just stored.
     */
    protected synchronized Weaver getWeaver() {
        Weaver w = weaver;
        if (w == null) {
            weaver = w = new SmartCloudLookup().getSmartCloud().getWeaver();
        }
        return w;
    }

    @Override
    protected JSONObject getBasicJSON(ResourceTemplate resourceTemplate) throws Exception {
        // Carries only scalar fields. The deleted flag lets callers recognise ghosted templates,
        // which editExistingResourceTemplate refuses to change.
        JSONObject result = new JSONObject();
        result.put("id", resourceTemplate.getId());
        result.put("securityResourceId", resourceTemplate.getSecurityResourceId());
        result.put("name", resourceTemplate.getName());
        result.put("description", resourceTemplate.getDescription());
        result.put("deleted", resourceTemplate.isDeleted());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ResourceTemplate resourceTemplate) throws Exception {
        JSONObject result = new JSONObject();
        // Each related object is rendered by its own resource class: the property sheet definition
        // and sheet, the application, and the parent template.
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(resourceTemplate.getPropSheetDef()));
        result.put("propSheet", PropSheetResource.getInstance().toJSON(resourceTemplate.getPropSheet()));
        result.put("extendedSecurity", getExtendedSecurityJSON(resourceTemplate));
        result.put("application", new ApplicationResource().toJSON(resourceTemplate.getApplication()));
        // The parent is rendered by a fresh instance of this class rather than by this one.
        result.put("parent", new ResourceTemplateResource().toJSON(resourceTemplate.getParentResourceTemplate()));
        Resource rootResource = resourceTemplate.getResource();
        JSONObject rootResourceJSON = ResourceAPIHelper.getInstance().toJSON(rootResource);
        // The root resource's security block is added as an extra key on the root resource's JSON
        // object before that object is nested under "rootResource".
        rootResourceJSON.put("extendedSecurity", ResourceAPIHelper.getInstance().getExtendedSecurityJSON(rootResource));
        result.put("rootResource",  rootResourceJSON);
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(ResourceTemplate target) throws Exception {
        JSONObject result = new JSONObject();
        // The extended view adds the property definitions of the template's own property sheet
        // definition.
        result.put("propDefs", new PropSheetDefResource().getPropDefs(target.getPropSheetDef()));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ResourceTemplate resourceTemplate) throws Exception {

        // Produces the keys that importResourceTemplate reads back: name, parentTemplate,
        // resources, teamMappings and description.
        JSONObject resourceTemplateJSON = new JSONObject();

        // A null name is exported as an empty string.
        resourceTemplateJSON.put("name", StringUtils.trimToEmpty(resourceTemplate.getName()));

        // Export recurses through toJSON with the EXPORT type, so a grandparent ends up nested
        // inside the parent's "parentTemplate". importParentTemplate unwinds the same nesting.
        exportParent(resourceTemplate, resourceTemplateJSON);
        exportResources(resourceTemplate, resourceTemplateJSON);

        resourceTemplateJSON.put("teamMappings", getTeamMappings(resourceTemplate));
        resourceTemplateJSON.put("description", resourceTemplate.getDescription());

        return resourceTemplateJSON;
    }

    private void exportResources(ResourceTemplate resourceTemplate, JSONObject resourceTemplateJSON) throws Exception {
        Resource root = resourceTemplate.getResource();
        // The whole resource tree under the root is exported by the helper and scoped to this
        // template. recursivelyImportResources walks the "children" arrays of this tree.
        resourceTemplateJSON.put("resources", ResourceAPIHelper.getInstance().getRecursiveExportJson(root, resourceTemplate));
    }

    private void exportParent(ResourceTemplate resourceTemplate, JSONObject resourceTemplateJSON) throws Exception {
        ResourceTemplate parentTemplate = resourceTemplate.getParentResourceTemplate();

        if (parentTemplate != null) {
            JSONObject parentTemplateJSON = toJSON(parentTemplate, JSONOutputType.EXPORT);
            resourceTemplateJSON.put("parentTemplate", parentTemplateJSON);
        }
    }

    /**
     * Protected, so a subclass can return a different instance.
     */
    protected ApplicationResource getApplicationResource() {
        return ApplicationResource.getInstance();
    }

    /**
     * Protected, so a subclass can supply a different helper.
     */
    protected ResourceAPIHelper getResourceResource() {
        return ResourceAPIHelper.getInstance();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourceTemplates(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {
        // The filter reads paging, sorting and filter criteria from the URI and request. The rows
        // are rendered in whichever output types the request asked for.
        DeployTableFilter<ResourceTemplate> filter = createTableFilter(uriInfo, request, ResourceTemplate.class);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("{resourceTemplateId}/root")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceTemplateRootResource(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam) throws Exception {
        // Returns the template's root resource with every output type, not the template itself.
        Resource resource = resourceTemplateParam.getValue().getResource();
        return getResourceResource().toJSON(resource, JSONOutputType.ALL);
    }

    @GET
    @Path("{resourceTemplateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceTemplate(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam) throws Exception {
        // Renders every output type of the template.
        return toJSON(resourceTemplateParam.getValue(), JSONOutputType.ALL);
    }

    @GET
    @Path("couldBeParent")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPotentialParents(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        // When forApplication is given, the filter keeps templates whose application equals that
        // one or is null. Without it, the filter keeps only templates that have no application.
        String forApplication = request.getParameter("forApplication");
        DeployTableFilter<ResourceTemplate> resourceTemplateFilter = createTableFilter(uriInfo, request, ResourceTemplate.class);
        
        if (forApplication != null) {
            resourceTemplateFilter.addFilter("application", QueryFilter.FilterType.EQUALS_OR_NULL, newApplicationParam(forApplication).getValue());
        }
        else {
            resourceTemplateFilter.addFilter("application", QueryFilter.FilterType.NULL, "");
        }
        
        return toResponse(resourceTemplateFilter.getResult(), resourceTemplateFilter.getRequestedOutputTypes());
    }

    @GET
    @Path("couldBeParent/{resourceTemplateId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPotentialParent(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam) throws Exception {
        // Answers with exactly the JSON of getResourceTemplate.
        return getResourceTemplate(resourceTemplateParam);
    }

    @POST
    @Path("/{resourceTemplateId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceTemplateResourceTree(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam,
            @QueryParam("orderField") String orderField, @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List <String> filterFields,
            @QueryParam("includeSecurity") Boolean includeSecurity,
            @Context UriInfo uriInfo, @Context HttpServletRequest request, String jsonString) throws Exception {
        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();
        // A new helper is made per request because setIncludeSecurityJson changes its state. Only
        // an explicit false turns security off; a missing parameter arrives as null and keeps the
        // default.
        ResourceAPIHelper helper = new ResourceAPIHelper();

        if (Boolean.FALSE.equals(includeSecurity)) {
            helper.setIncludeSecurityJson(false);
        }

        return helper.getResourceTree(orderField, sortType, filterFields, uriInfo,
                request, jsonString, resourceTemplate);
    }

    @GET
    @Path("/{resourceTemplateId}/resources/{resourceId}/children")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTemplateResourceTreeForResource(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam,
            @PathParam("resourceId") ResourceParam resourceParam, @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType, @QueryParam("includeSecurity") Boolean includeSecurity) throws Exception {
        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();
        // The caller's user is saved so the finally block can put it back even if the resource
        // lookup throws.
        SecurityUser user = UserLookup.getUser();
        Resource parentResource;
        try {
            // When the caller can read the template, the child resource is resolved as the system
            // user. Read access to the template is then enough to browse its resources.
            if (resourceTemplate.hasRead()) {
                UserLookup.setUser(UserLookup.getSystemUser());
            }
            // getValue is called inside the try so the lookup runs while the system user is in
            // place.
            parentResource = resourceParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }
        // Children are limited to those belonging to this template.
        List<Resource> children = parentResource.getChildren(resourceTemplate);
        ResourceAPIHelper helper = new ResourceAPIHelper();

        if (Boolean.FALSE.equals(includeSecurity)) {
            helper.setIncludeSecurityJson(false);
        }

        // Security JSON is included unless includeSecurity is explicitly false.
        JSONArray result = helper.formResourceTree(children, true, null, null, null,
                resourceTemplate, false);

        // Sorting happens after the tree is built, and only when orderField is non-empty. sortType
        // then chooses the direction.
        if (!StringUtils.isEmpty(orderField)) {
            result = helper.sortResourceTree(result, orderField, sortType);
        }

        return result;
    }

    @GET
    @Path("/{resourceTemplateId}/requiredValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getRequiredValues(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam)
            throws Exception {
        ResourceTemplate template = resourceTemplateParam.getValue();
        JSONArray result = new JSONArray();

        // Each map key is a node path, paired with the property sheet definition of the resource
        // at that path. Each key yields one entry of the form {"nodePath": path, "propDefs":
        // [...]}.
        Map<String, PropSheetDef> resourcePropSheetDefs = template.getResourcePropSheetDefs();
        // Keys are copied into a list in the map's own iteration order; no sorting is applied.
        ArrayList<String> orderedPaths = new ArrayList<String>(resourcePropSheetDefs.keySet());
        for (String path : orderedPaths) {
            PropSheetDef propSheetDef = resourcePropSheetDefs.get(path);
            JSONObject propertiesJson = new JSONObject();
            propertiesJson.put("nodePath", path);
            JSONArray propDefs = new JSONArray();
            // The filtering and blanking of property definitions happens in
            // convertPropSheetDefToJSONArray.
            convertPropSheetDefToJSONArray(propSheetDef, propDefs);
            propertiesJson.put("propDefs", propDefs);
            result.put(propertiesJson);
        }

        return result;
    }

    public ResourceTemplate importResourceTemplate(JSONObject resTemplateObject,
            ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {
        // Entry point for importing exported JSON, and the method importParentTemplate calls
        // recursively for each ancestor.
        String name = JSONUtilities.getStringFromJsonObject(resTemplateObject, "name");

        // The parent is imported first so it exists before this template is created with it as
        // parent. On the way down the same createdResourceTemplates map is shared, which lets two
        // children of one parent reuse a single parent template.
        ResourceTemplate parentTemplate = importParentTemplate(resTemplateObject,
                resourceTemplateUpgradeType, createdResourceTemplates);
        // The template's security resource is built from the JSON's "teamMappings" array.
        SecurityResource securityResource = createSecurityResource(ResourceTemplate.class,
                getResourceTemplateFactory(),
                resTemplateObject, "teamMappings", name);

        return getOrCreateResourceTemplate(resTemplateObject, name, parentTemplate, securityResource,
                resourceTemplateUpgradeType, createdResourceTemplates);

    }

    private void setResourceTemplateValues(JSONObject resTemplateObject, ResourceTemplate resourceTemplate)
            throws Exception {
        // The description is set before resources are imported. importDescription keeps the
        // current description when the JSON has none.
        importDescription(resTemplateObject, resourceTemplate);
        importResources(resTemplateObject, resourceTemplate);
    }

    private void importDescription(JSONObject resTemplateObject, ResourceTemplate resourceTemplate) {
        String description = JSONUtilities.getStringFromJsonObject(resTemplateObject,
                "description");
        if (description != null) {
            resourceTemplate.setDescription(description);
        }
    }

    ResourceTemplate getOrCreateResourceTemplate(JSONObject resTemplateObject, String name,
            ResourceTemplate parent, SecurityResource securityResource,
            ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {
        ResourceTemplate resourceTemplate = null;
        // In CREATE_NEW_IF_EXISTS and FAIL_IF_EXISTS the template is always new or came from this
        // run, so values are applied here. FAIL_IF_DOESNT_EXIST returns the stored template
        // untouched. The last two modes apply values themselves, and only when they create or
        // upgrade.
        switch (resourceTemplateUpgradeType) {
            case CREATE_NEW_IF_EXISTS:
                resourceTemplate = createResourceTemplateIfOneAlreadyExists(name, parent,
                        securityResource, createdResourceTemplates,
                        getRootResourceTeams(resTemplateObject));
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
                return resourceTemplate;
            case FAIL_IF_DOESNT_EXIST:
                resourceTemplate = failIfResourceTemplateDoesNotExist(name);
                return resourceTemplate;
            case FAIL_IF_EXISTS:
                resourceTemplate = failIfResourceTemplateExists(name, parent,
                        securityResource, createdResourceTemplates,
                        getRootResourceTeams(resTemplateObject));
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
                return resourceTemplate;
            case UPGRADE_IF_EXISTS:
                resourceTemplate = createResourceTemplateIfItDoesNotExist(name, parent,
                        securityResource, resTemplateObject, createdResourceTemplates, true, getRootResourceTeams(resTemplateObject));
                return resourceTemplate;
            case USE_EXISTING_IF_EXISTS:
                resourceTemplate = createResourceTemplateIfItDoesNotExist(name, parent,
                        securityResource, resTemplateObject, createdResourceTemplates, false, getRootResourceTeams(resTemplateObject));
                return resourceTemplate;
            default:
                throw new IllegalStateException("Unknown enum values: " + resourceTemplateUpgradeType);
        }
    }

    /**
     * On a name clash with a stored template, a new template is made under a suffixed name instead
     * of failing or reusing.
     */
    private ResourceTemplate createResourceTemplateIfOneAlreadyExists(String name, ResourceTemplate parent,
            SecurityResource securityResource, Map<String, ResourceTemplate> createdResourceTemplates,
            Map<TeamSpace, List<SecurityResourceRole>> rootResourceTeams) {
        String origName = name;
        ResourceTemplate resourceTemplate;
        // A name already handled in this run returns the same object, so repeated parents are not
        // duplicated.
        if (createdResourceTemplates.containsKey(name)) {
            resourceTemplate = createdResourceTemplates.get(name);
        }
        else {
            //check to see if already exists to generate a random suffix for the name
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, null);
            if (resourceTemplate != null) {
                //updates the name to include a random suffix
                name = name + UUID.randomUUID().toString().subSequence(0, 7);
            }
            
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(name,
                    securityResource, parent, null, rootResourceTeams);
            // The map is keyed by the original name, so later references to the exported name in
            // the same run find the renamed template.
            createdResourceTemplates.put(origName, resourceTemplate);
        }
        return resourceTemplate;
    }
    
    private ResourceTemplate failIfResourceTemplateDoesNotExist(String name) {
        ResourceTemplate resourceTemplate;
        // The null argument means no application, matching how these imported templates are
        // created.
        resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, null);
        if (resourceTemplate == null) {
            throw new TranslatableException("Resource Template %s does not exist.", name);
        }
        return resourceTemplate;
    }

    /**
     * Only templates created earlier in this same run are reused. Any stored template with the
     * name aborts the import with a translatable error.
     */
    private ResourceTemplate failIfResourceTemplateExists(String name, ResourceTemplate parent,
            SecurityResource securityResource, Map<String, ResourceTemplate> createdResourceTemplates,
            Map<TeamSpace, List<SecurityResourceRole>> rootTeamMappings) {
        ResourceTemplate resourceTemplate;
        if (createdResourceTemplates.containsKey(name)) {
            resourceTemplate = createdResourceTemplates.get(name);
        }
        else {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(
                    name, null);
            if (resourceTemplate != null) {
                throw new TranslatableException("Resource Template %s already exists.", name);
            }
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(name,
                    securityResource, parent, null, rootTeamMappings);
            createdResourceTemplates.put(name, resourceTemplate);
        }
        return resourceTemplate;
    }

    private ResourceTemplate createResourceTemplateIfItDoesNotExist(String name,
            ResourceTemplate parent, SecurityResource securityResource, JSONObject resTemplateObject,
            Map<String, ResourceTemplate> createdResourceTemplates,
            boolean upgradeExisting, Map<TeamSpace, List<SecurityResourceRole>> rootResourceTeams) throws Exception {
        ResourceTemplate resourceTemplate;
        // A name handled earlier in this run is returned as is, even in upgrade mode, so each
        // template is upgraded at most once per run.
        if (createdResourceTemplates.containsKey(name)) {
            resourceTemplate = createdResourceTemplates.get(name);
        }
        else {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForName(
                    name, null);
            // Missing templates are created, filled, and recorded in the map. An existing one is
            // recorded in neither branch, and is left unchanged when upgradeExisting is false
            // (USE_EXISTING_IF_EXISTS).
            if (resourceTemplate == null) {
                resourceTemplate = getResourceTemplateFactory().createResourceTemplate(name,
                        securityResource, parent, null, rootResourceTeams);
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
                createdResourceTemplates.put(name, resourceTemplate);
            } else if (upgradeExisting) {
                // Upgrade applies the description, then upgradeResources, which imports resources
                // and deletes those not in the JSON. setResourceTemplateValues then runs the
                // description and resource import once more.
                importDescription(resTemplateObject, resourceTemplate);
                upgradeResources(resTemplateObject, resourceTemplate);
                setResourceTemplateValues(resTemplateObject, resourceTemplate);
            }
        }
        return resourceTemplate;
    }

    private void upgradeResources(JSONObject resTemplateObject,
            ResourceTemplate resourceTemplate) throws Exception {

        // Whatever the import touched is kept. Every other resource of the template is deleted.
        // For example, if the template holds A, B and C and the JSON names A and C, then B is
        // deleted.
        Set<Resource> importedResources = importResources(resTemplateObject, resourceTemplate);
        // Copied into a HashSet so removeAll can work on it. The set difference relies on Resource
        // equality.
        Set<Resource> children = new HashSet<Resource>(FactoryLookup.getResourceFactory().getResourcesForResourceTemplate(resourceTemplate));
        children.removeAll(importedResources);
        // One timestamp is taken for the whole batch, so all resources removed in this upgrade
        // share the same delete time.
        long deleteTime = System.currentTimeMillis();
        for (Resource resource : children) {
            FactoryLookup.getResourceFactory().deleteResource(resource, deleteTime);
        }
    }

    private Resource createOrUpdateResource(ResourceTemplate resourceTemplate,
            JSONObject resourceJSON, String name, Resource parent) throws Exception {
        Resource resource;
        // Matching is by name under the given parent within this template. A hit is updated in
        // place from the JSON; a miss is imported as a new resource.
        resource = getResourceFactory().getResourceForName(name, parent,
                resourceTemplate);
        if (resource == null) {
            resource = getResourceResource().importResourceForTemplate(resourceJSON,
                    resourceTemplate, parent);
        } else {
            resource = getResourceResource().updateResource(resourceJSON, resource);
        }
        return resource;
    }

    protected Set<Resource> importResources(JSONObject resTemplateObject,
            ResourceTemplate resourceTemplate) throws Exception {
        // The returned set holds every resource created, updated or reused as root. It is empty
        // when the JSON has no "resources" object.
        Set<Resource> importedResources = new HashSet<Resource>();
        JSONObject resourcesJSON = JSONUtilities.getJsonObjectFromJsonObject(resTemplateObject, "resources");
        if (resourcesJSON != null) {
            recursivelyImportResources(resourcesJSON, resourceTemplate, null, importedResources);
        }
        return importedResources;
    }

    /**
     * Reads the root resource's "teamMappings" from the "resources" object, typed for Resource.
     * When "resources" is absent it returns an empty map.
     */
    protected Map<TeamSpace, List<SecurityResourceRole>> getRootResourceTeams(JSONObject resTemplateObject) throws JSONException {
        Map<TeamSpace, List<SecurityResourceRole>> result = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        JSONObject resourcesJson = JSONUtilities.getJsonObjectFromJsonObject(resTemplateObject, "resources");
        if (resourcesJson != null) {
            result = getTeamSpaceMap(JSONUtilities.getJsonArrayFromJsonObject(resourcesJson, "teamMappings"), Resource.class);
        }
        return result;
    }

    /**
     * Walks the exported tree depth first. Each node is attached to the resource produced for its
     * parent; the top call passes null.
     */
    private void recursivelyImportResources(JSONObject resourceJson,
            ResourceTemplate resourceTemplate, Resource parent,
            Set<Resource> importedResources) throws Exception {
        Resource currentResource = null;
        String name = JSONUtilities.getStringFromJsonObject(resourceJson, "name");
        String path = JSONUtilities.getStringFromJsonObject(resourceJson, "path");
        // A node of an invalid type is skipped together with its whole subtree. In upgrade mode
        // those resources are then missing from importedResources and get deleted.
        if (isTypeValid(resourceJson)) {
            // The node is taken as the template root when its path is "/" plus either the template
            // name or its own name. For example, with template "T", a node with path "/T" maps
            // onto the existing root resource, which is renamed to the node's name.
            if (("/" + resourceTemplate.getName()).equals(path) || ("/" + name).equals(path)) {
                currentResource = resourceTemplate.getResource();
                currentResource.setName(name);
            } else {
                currentResource = createOrUpdateResource(resourceTemplate, resourceJson, name, parent);
            }

            // The resource is recorded before its children are visited, and each child is imported
            // with currentResource as its parent.
            importedResources.add(currentResource);
            JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(resourceJson, "children");
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                recursivelyImportResources(child, resourceTemplate, currentResource, importedResources);
            }
        }
    }

    /**
     * Only "agentPool" and "agent" nodes are checked: they are valid when an agent pool or agent
     * named by "typeName" exists. Any other type, including a missing one, counts as valid.
     */
    private boolean isTypeValid(JSONObject resourceJson) {
        String type = JSONUtilities.getStringFromJsonObject(resourceJson, "type");
        String typeName = JSONUtilities.getStringFromJsonObject(resourceJson, "typeName");

        if ("agentPool".equals(type)) {
            AgentPool agentPool = FactoryLookup.getAgentPoolFactory().getAgentPoolForName(typeName);
            return agentPool != null;
        }
        else if ("agent".equals(type)) {
            Agent agent = FactoryLookup.getAgentFactory().getAgentForName(typeName);
            return agent != null;
        }
        return true;
    }

    private ResourceTemplate importParentTemplate(JSONObject resTemplateObject, ResourceTemplateUpgradeType resourceTemplateUpgradeType,
            Map<String, ResourceTemplate> createdResourceTemplates) throws Exception {
        // Takes part in mutual recursion with importResourceTemplate. The chain stops at the first
        // template JSON without "parentTemplate", which then gets a null parent.
        JSONObject parentJSON = JSONUtilities.getJsonObjectFromJsonObject(resTemplateObject, "parentTemplate");
        ResourceTemplate parent = null;
        if (parentJSON != null) {
            parent = importResourceTemplate(parentJSON, resourceTemplateUpgradeType, createdResourceTemplates);
        }
        return parent;
    }

    private void convertPropSheetDefToJSONArray(PropSheetDef propSheetDef, JSONArray propDefs) throws Exception {
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            JSONObject propDefJson = new PropDefResource().toJSON(propDef);
            // Secure properties without a default are given an empty "value", so the output
            // carries an empty string in that key for them.
            if (propDef.getType() == PropDef.PropDefType.SECURE &&
                    StringUtils.isEmpty(propDef.getDefaultValue())) {
                propDefJson.put("value", "");
            }
            String propName = propDef.getName();
            // Properties that the virtual system import fills from node attributes, matched by
            // these name suffixes, are left out of the required values.
            if (!isPropNamePartOfCloudScript(propName)) {
                propDefs.put(propDefJson);
            }
        }
    }

    private boolean isPropNamePartOfCloudScript(String propName) {
        // The match is a case-sensitive suffix test. For example, "db/ucd_port" is excluded, while
        // "db/UCD_PORT" is kept.
        return propName.endsWith("ucd_agent_name") || propName.endsWith("ucd_hostname") || propName.endsWith("ucd_port");
    }

    /**
     * Maps each link source to the list of its targets, using only links of type "HostedOnLink".
     * For example, links a→x and a→y yield {a: [x, y]}. A null array yields an empty map.
     */
    private Map<String, List<String>> findNodeLinks(JSONArray linkArray) throws JSONException {

        Map<String, List<String>> result = new HashMap<String, List<String>>();

        if (linkArray != null) {
            for (int i = 0; i < linkArray.length(); i++) {
                JSONObject linkObj = linkArray.getJSONObject(i);

                if ("HostedOnLink".equals(JSONUtilities.getStringFromJsonObject(linkObj, "type"))) {
                    String source = JSONUtilities.getStringFromJsonObject(linkObj, "source");
                    String target = JSONUtilities.getStringFromJsonObject(linkObj, "target");

                    // The list is put back on every pass. That covers the first target of a
                    // source, for which the list was just created.
                    List<String> targetList = result.get(source);
                    if (targetList == null) {
                        targetList = new ArrayList<String>();
                    }
                    targetList.add(target);
                    result.put(source, targetList);
                }
            }
        }

        return result;
    }

    /**
     * Builds a template from a virtual system pattern. Nodes that are the source of no hosting
     * link become resources in a first pass. A second pass adds each linked node's attributes to
     * the resources of its link targets.
     */
    private ResourceTemplate saveVsysNextTemplate(String templateName, SecurityResource secResource, CloudConnection connection,
            String cloudResourceId) throws Exception {
        VsysHelper helper = createVsysHelper(connection);

        // The pattern is fetched by its cloud id as a JSON body through the helper.
        String result = helper.getBody(helper.get("/resources/virtualSystemPatterns/" + cloudResourceId));
        JSONObject pattern = new JSONObject(result);

        String patternName = JSONUtilities.getStringFromJsonObject(pattern, "name");

        ResourceTemplate resourceTemplate;

        // A blank or whitespace-only template name falls back to the pattern's own name.
        if (templateName == null || templateName.trim().length() == 0) {
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(patternName, secResource, null, null, null);
        }
        else {
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(templateName, secResource, null, null, null);
        }

        JSONObject model = pattern.getJSONObject("model");
        PropSheet resourceTemplatePropSheet = resourceTemplate.getPropSheet();
        // The template's property sheet records the connection id, the pattern id and the raw
        // model JSON.
        resourceTemplatePropSheet.setPropValue("cloudId", connection.getId().toString());
        resourceTemplatePropSheet.setPropValue("patternId", cloudResourceId);
        resourceTemplatePropSheet.setPropValue("model", model.toString());

        JSONArray linkArray = JSONUtilities.getJsonArrayFromJsonObject(model, "links");

        Map<String, List<String>> nodeLinks = findNodeLinks(linkArray);

        JSONArray nodeJsonArray = model.getJSONArray("nodes");


        // Filled by the first pass and read by the second, so the two calls must run in this
        // order.
        Map<String, Resource> nodeResourceMap = new HashMap<String, Resource>();
        createVsysNextNodesFromJSON(resourceTemplate, connection, cloudResourceId,
                resourceTemplatePropSheet, nodeLinks, nodeJsonArray, nodeResourceMap);

        recursivelySetPropDefsForAllNodes(resourceTemplatePropSheet, nodeLinks, nodeJsonArray, nodeResourceMap);

        return resourceTemplate;
    }

    /**
     * Second pass. It handles only nodes that are link sources; these got no resource of their own
     * in the first pass.
     */
    private void recursivelySetPropDefsForAllNodes(PropSheet resourceTemplatePropSheet,
            Map<String, List<String>> nodeLinks, JSONArray nodeJsonArray,
            Map<String, Resource> nodeResourceMap) throws JSONException {
        for (int i = 0; i < nodeJsonArray.length(); i++) {
            JSONObject nodeJsonObject = (JSONObject) nodeJsonArray.get(i);
            String nodeType = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "type");
            if (FIREWALL_CONNECT_OUT_NODE_TYPE.equals(nodeType)
                    || FIREWALL_CONNECT_IN_NODE_TYPE.equals(nodeType)) {
                continue;
            }
            String nodeName = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "id");
            if (nodeLinks.containsKey(nodeName)) {
                JSONObject attributesJson = JSONUtilities.getJsonObjectFromJsonObject(nodeJsonObject, "attributes");
                // Attributes named in the node's "locked" array are excluded from its property
                // definitions.
                JSONArray lockedPropsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(nodeJsonObject, "locked");
                Set<String> lockedPropsSet = lockedPropsSetFromJsonArray(lockedPropsJsonArray);
                setPropDefsForNodeAndLinkedNodes(resourceTemplatePropSheet, nodeLinks,
                        nodeResourceMap, nodeName, attributesJson, lockedPropsSet);
            }
        }
    }

    private void setPropDefsForNodeAndLinkedNodes(PropSheet resourceTemplatePropSheet,
            Map<String, List<String>> nodeLinks, Map<String, Resource> nodeResourceMap,
            String nodeName, JSONObject attributesJson, Set<String> lockedPropsSet) throws JSONException {
        // The loop variable holds link targets, not sources: findNodeLinks maps source to targets.
        // The resources were created in the first pass, so every target must be a non-firewall
        // node that is itself no link source.
        for (String source : nodeLinks.get(nodeName)) {
            Resource nodeResource = nodeResourceMap.get(source);
            setPropDefsForNodeFromJSON(resourceTemplatePropSheet, nodeName, attributesJson,
                    nodeResource, lockedPropsSet);
        }
    }

    private void setPropDefsForNodeFromJSON(PropSheet resourceTemplatePropSheet,
            String nodeName, JSONObject attributesJson, Resource nodeResource,
            Set<String> lockedPropsSet) throws JSONException {
        // For each unlocked attribute, the target resource's "custom" definition is looked up and
        // created if missing. The definition for the source node's attributes is then added to it.
        Iterator<String> it = attributesJson.keys();

        while (it.hasNext()) {
            String attributeName = it.next();
            if (!lockedPropsSet.contains(attributeName)) {
                Object attributeValue = attributesJson.get(attributeName);
                PropSheetGroup propSheetGroup = nodeResource.getPropSheetGroup();
                PropSheetDef propSheetDef = propSheetGroup.getPropSheetDef("custom");
                if (propSheetDef == null) {
                    propSheetDef = getPropSheetDefFactory().createVersionedPropSheetDef(
                            null, propSheetGroup, "custom");
                }

                // An empty agent-name attribute gets a placeholder built from the node name. For
                // example, node "db" gives "${application}_${environment}_db". Matching is
                // case-insensitive and by substring.
                if (StringUtils.containsIgnoreCase(attributeName, "ucd_agent_name") && (attributeValue == null || "".equals(attributeValue))) {
                    attributeValue = "${application}_${environment}_" + nodeName;
                } else if (StringUtils.containsIgnoreCase(attributeName, "ucd_hostname")) {
                    // Host-name attributes are replaced by the host name EnvironmentResource
                    // reports, whatever value the pattern held.
                    attributeValue = new EnvironmentResource().getUCDHostName();
                }

                addPropDefForAttributeForVsysNextNode(nodeName, attributeName, attributeValue, propSheetDef, resourceTemplatePropSheet);
            }
        }
    }

    /**
     * First pass. It creates resources for non-firewall nodes that host nothing in the link map.
     */
    private void createVsysNextNodesFromJSON(ResourceTemplate resourceTemplate,
            CloudConnection connection, String cloudResourceId, PropSheet resourceTemplatePropSheet,
            Map<String, List<String>> nodeLinks, JSONArray nodeJsonArray,
            Map<String, Resource> nodeResourceMap) throws Exception {
        for (int i = 0; i < nodeJsonArray.length(); i++) {
            JSONObject nodeJsonObject = (JSONObject) nodeJsonArray.get(i);
            String nodeType = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "type");
            if (FIREWALL_CONNECT_OUT_NODE_TYPE.equals(nodeType)
                    || FIREWALL_CONNECT_IN_NODE_TYPE.equals(nodeType)) {
                continue;
            }
            String nodeName = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "id");
            if (!nodeLinks.containsKey(nodeName)) {
                createAndConfigureVsysNextNode(resourceTemplate, connection, cloudResourceId,
                        resourceTemplatePropSheet, nodeResourceMap, nodeJsonObject, nodeName);
            }
        }
    }

    private void createAndConfigureVsysNextNode(ResourceTemplate resourceTemplate,
            CloudConnection connection, String cloudResourceId,
            PropSheet resourceTemplatePropSheet, Map<String, Resource> nodeResourceMap,
            JSONObject nodeJsonObject, String nodeName) throws Exception {
        JSONObject attributesJson = JSONUtilities.getJsonObjectFromJsonObject(nodeJsonObject, "attributes");

        // The node's security resource is built from its own "teamMappings".
        SecurityResource resourceSecResource = createSecurityResource(Resource.class,
                getResourceFactory(),
                nodeJsonObject, "teamMappings", nodeName, false);
        // The node resource is created directly under the template's root resource.
        Resource nodeResource = getResourceFactory().createResource(nodeName,
                resourceTemplate.getResource(), resourceTemplate, resourceSecResource);
        // Registered before configuration so the second pass can find it by node id.
        nodeResourceMap.put(nodeName, nodeResource);
        nodeResource.setInheritTeam(true);
        String nodeType = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "type");
        // The node's type becomes the resource description.
        nodeResource.setDescription(nodeType);
        nodeResource.createDefaultChildren();
        PropSheetGroup propSheetGroup = nodeResource.getPropSheetGroup();
        // Reuses an existing "custom" definition, for example one made by createDefaultChildren,
        // and creates it only when missing.
        PropSheetDef propSheetDef = propSheetGroup.getPropSheetDef("custom");
        if (propSheetDef == null) {
            propSheetDef = getPropSheetDefFactory().createVersionedPropSheetDef(null, propSheetGroup, "custom");
        }

        // Looked up by a fixed role name. If no such role exists, the node gets no role and the
        // template's "patternType" is left unset.
        ResourceRole role = getResourceFactory().getResourceRoleForName("IPAS Logical Node");
        if (role != null) {
            Map<String, String> resourceRoleProperties = new HashMap<String, String>();
            resourceRoleProperties.put("cloudId", connection.getId().toString());
            resourceRoleProperties.put("patternId", cloudResourceId);
            resourceRoleProperties.put(PART_ID, JSONUtilities.getStringFromJsonObject(nodeJsonObject, "id"));
            // Set on the template once per node that gets the role; the value is the same each
            // time.
            resourceTemplatePropSheet.setPropValue("patternType", VirtualResourceFactory.PatternType.NEXT.name());
            nodeResource.setResourceRole(role, resourceRoleProperties);
        }

        JSONArray lockedPropsJsonArray = JSONUtilities.getJsonArrayFromJsonObject(nodeJsonObject, "locked");
        Set<String> lockedPropsSet = lockedPropsSetFromJsonArray(lockedPropsJsonArray);

        // Only the node's own unlocked attributes are added here. Attributes of nodes hosted on it
        // are added by the second pass.
        Iterator<String> it = attributesJson.keys();
        while (it.hasNext()) {
            String attributeName = it.next();
            if (!lockedPropsSet.contains(attributeName)) {
                Object attributeValue = attributesJson.get(attributeName);
                addPropDefForAttributeForVsysNextNode(nodeName, attributeName, attributeValue, propSheetDef, resourceTemplatePropSheet);
            }
        }
    }

    private Set<String> lockedPropsSetFromJsonArray(JSONArray lockedPropsJsonArray)
            throws JSONException {
        Set<String> lockedPropsSet = new HashSet<String>();
        // A null array yields an empty set, and empty entries are skipped.
        if (lockedPropsJsonArray != null) {
            int ct = lockedPropsJsonArray.length();
            for (int i = 0; i < ct; i++) {
                String lockedPropName = lockedPropsJsonArray.getString(i);
                if (!StringUtils.isEmpty(lockedPropName)) {
                    lockedPropsSet.add(lockedPropName);
                }
            }
        }
        return lockedPropsSet;
    }

    /**
     * Builds a template from a topology that the Weaver saves for the given connection and cloud
     * resource id, creating one resource per node.
     */
    private ResourceTemplate saveWeaverCloudTemplate(String templateName,
            SecurityResource secResource, CloudConnection connection, String cloudResourceId) throws Exception {
        UUID connectionId = connection.getId();

        Object result = getWeaver().saveTemplate(connection, cloudResourceId);

        // The Weaver's result is parsed through its toString as a JSON object.
        JSONObject topologyJSONObj = new JSONObject(result.toString());

        // The full topology is logged only at trace level, and only when that level is enabled.
        if (log.isTraceEnabled()) {
            log.trace("Printing JSON returned for Cloud Resource");
            log.trace(topologyJSONObj.toString());
        }

        String topologyName = JSONUtilities.getStringFromJsonObject(topologyJSONObj, "name");

        ResourceTemplate resourceTemplate;

        // A blank or whitespace-only name falls back to the topology's name.
        if (templateName == null || templateName.trim().length() == 0) {
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    topologyName, secResource, null, null, null);
        } else {
            resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                    templateName, secResource, null, null, null);
        }

        PropSheet resourceTemplatePropSheet = resourceTemplate.getPropSheet();

        JSONObject cloudInfoJSONObj = JSONUtilities.getJsonObjectFromJsonObject(topologyJSONObj, "cloud_provider");
        // Cloud properties and the CLASSIC pattern type are set only when the topology has a
        // "cloud_provider" object.
        if (cloudInfoJSONObj != null) {
            resourceTemplatePropSheet.setPropValue("cloudId", connectionId.toString());
            resourceTemplatePropSheet.setPropValue("patternId", cloudResourceId);
            resourceTemplatePropSheet.setPropValue("cloudUrl", JSONUtilities.getStringFromJsonObject(cloudInfoJSONObj, "url"));
            resourceTemplatePropSheet.setPropValue("patternType", VirtualResourceFactory.PatternType.CLASSIC.name());
        }

        JSONArray nodeJsonArray = topologyJSONObj.getJSONArray("nodes");
        createResourcesAndSetPropDefsForWeaverJSONArray(resourceTemplate, cloudResourceId,
                connectionId, nodeJsonArray);

        return resourceTemplate;
    }

    /**
     * Each node becomes a resource under the template root, inheriting its team. Its top-level
     * attributes and script attributes become property definitions in a new "custom" definition.
     */
    private void createResourcesAndSetPropDefsForWeaverJSONArray(ResourceTemplate resourceTemplate,
            String cloudResourceId, UUID connectionId, JSONArray nodeJsonArray) throws Exception {
        for (int i = 0; i < nodeJsonArray.length(); i++) {
            JSONObject nodeJsonObject = (JSONObject) nodeJsonArray.get(i);
            String nodeName = JSONUtilities.getStringFromJsonObject(nodeJsonObject, "name");
            JSONArray attributesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(nodeJsonObject, "attributes");

            SecurityResource resourceSecResource = createSecurityResource(Resource.class,
                    getResourceFactory(),
                    nodeJsonObject, "teamMappings", nodeName);

            Resource nodeResource = getResourceFactory().createResource(nodeName,
                    resourceTemplate.getResource(), resourceTemplate, resourceSecResource);

            nodeResource.setInheritTeam(true);

            PropSheetGroup propSheetGroup = nodeResource.getPropSheetGroup();
            // Unlike the virtual system path, this always creates a new "custom" definition
            // without first looking for one.
            PropSheetDef propSheetDef = getPropSheetDefFactory().createVersionedPropSheetDef(
                    null, propSheetGroup, "custom");

            PropSheet resourcePropSheet = nodeResource.getPropSheet();

            // Looked up by a fixed role name. Nodes get no role when it is absent.
            ResourceRole role = getResourceFactory().getResourceRoleForName("SmartCloud Logical Node");
            if (role != null) {
                Map<String, String> resourceRoleProperties = new HashMap<String, String>();
                resourceRoleProperties.put("cloudId", connectionId.toString());
                resourceRoleProperties.put("patternId", cloudResourceId);
                resourceRoleProperties.put(PART_ID, JSONUtilities.getStringFromJsonObject(nodeJsonObject, "part_id"));
                nodeResource.setResourceRole(role, resourceRoleProperties);
            }

            // Top-level attributes pass a null container, so their property names are unprefixed.
            for (int attrIndx = 0; attrIndx < attributesJsonArray.length(); attrIndx++) {
                JSONObject attributeJsonObject = (JSONObject) attributesJsonArray.get(attrIndx);
                addPropDefForAttributeForWeaverTemplate(propSheetDef, resourcePropSheet,
                        null, attributeJsonObject);
            }

            // Script attributes are prefixed with the script name. For example, attribute "port"
            // of script "install" becomes "install/port".
            JSONArray scriptJsonArray = JSONUtilities.getJsonArrayFromJsonObject(nodeJsonObject, "scripts");
            extractWeaverJSONValuesAndSetPropDefs(propSheetDef, resourcePropSheet,
                    scriptJsonArray);
        }
    }

    protected PropSheetDefFactory getPropSheetDefFactory() {
        return PropSheetDefFactoryRegistry.getFactory();
    }
    private void extractWeaverJSONValuesAndSetPropDefs(PropSheetDef propSheetDef,
            PropSheet resourcePropSheet, JSONArray scriptJsonArray) throws JSONException {
        for (int scriptIndx = 0; scriptIndx < scriptJsonArray.length(); scriptIndx++) {
            JSONObject scriptJsonObject = (JSONObject) scriptJsonArray.get(scriptIndx);
            String scriptName = JSONUtilities.getStringFromJsonObject(scriptJsonObject, "name");
            JSONArray scriptAttributesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(scriptJsonObject, "attributes");

            // Scripts without an "attributes" array add nothing.
            if (scriptAttributesJsonArray != null) {
                addAllPropDefForAttributeForWeaverTemplateFromArray(propSheetDef, resourcePropSheet,
                        scriptName, scriptAttributesJsonArray);
            }
        }
    }

    private void addAllPropDefForAttributeForWeaverTemplateFromArray(PropSheetDef propSheetDef,
            PropSheet resourcePropSheet, String scriptName, JSONArray scriptAttributesJsonArray)
            throws JSONException {
        for (int attrIndx = 0; attrIndx < scriptAttributesJsonArray.length(); attrIndx++) {
            JSONObject attributeJsonObject = (JSONObject) scriptAttributesJsonArray.get(attrIndx);
            addPropDefForAttributeForWeaverTemplate(propSheetDef, resourcePropSheet,
                    scriptName, attributeJsonObject);
        }
    }

    /**
     * Creates a new resource template, or edits an existing one when an
     * "existingId" is given.
     *
     * @param input the JSON for the resource template to create or edit.
     * @throws Exception if there is an error during the save
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveResourceTemplate(String input) throws Exception {
        // Either branch yields the template. Root team mappings and the description are then
        // applied to it.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray templateTeamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        JSONArray rootTeamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "rootTeamMappings");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        ResourceTemplate resourceTemplate;
        if (existingId != null) {
            // Editing changes only the name and team mappings here; the description is applied
            // further down.
            resourceTemplate = editExistingResourceTemplate(name, description, templateTeamMappings, existingId);
        }
        else {
            SecurityResource secResource = createSecurityResource(ResourceTemplate.class, getResourceTemplateFactory(),
                    submittedJson, "teamMappings", name);

            UUID connectionId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "connection");
            // A "connection" id routes creation to a cloud pattern or topology, so "parentId",
            // "applicationId" and "sourceResourceId" apply only to plain templates.
            if (connectionId != null) {
                resourceTemplate =
                        createCloudBasedTemplate(submittedJson, name, secResource, connectionId);
            }
            else {
                resourceTemplate =
                        createTemplateFromSecurityResource(submittedJson, name, secResource,
                            getTeamSpaceMap(rootTeamMappings, Resource.class) );
            }
        }
        
        // The boolean tells the factory whether this call edited an existing template.
        getResourceTemplateFactory().saveTeamMappingsToRootResource(resourceTemplate, existingId != null,
                templateTeamMappings, rootTeamMappings);

        // Set for every branch, including edits, where editExistingResourceTemplate only asserted
        // the change.
        resourceTemplate.setDescription(description);

        // The reply carries only the basic fields of the saved template.
        return toJSON(resourceTemplate, JSONOutputType.BASIC);
    }

    private ResourceTemplate createTemplateFromSecurityResource(JSONObject submittedJson, String name, SecurityResource secResource,
            Map<TeamSpace, List<SecurityResourceRole>> rootTeamMappings) {
        // Both ids are optional, and a null id skips its lookup.
        UUID parentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "parentId");
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        ResourceTemplate parent = null;
        Application application = null;
        ResourceTemplate existingTemplate = null;
        // Run these lookups as the system user, then restore the current user
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            if (applicationId != null) {
                application = getApplicationFactory().getApplicationForId(applicationId);
            }
            if (parentId != null) {
                parent = getResourceTemplateFactory().getResourceTemplateForId(parentId);
            }

            // The name lookup is scoped to the application found above, or to none when no
            // application id was given.
            existingTemplate = getResourceTemplateFactory().getResourceTemplateForName(name, application);
        }
        finally {
            UserLookup.setUser(user);
        }
        // The error wording depends on the kind of template: one with an application is reported
        // as a blueprint.
        if (existingTemplate != null) {
            if (application == null) {
                throw new TranslatableException("Resource template already exists with name: %s", name);
            }
            else {
                throw new TranslatableException("Blueprint already exists with name: %s", name);
            }
        }

        ResourceTemplate resourceTemplate = getResourceTemplateFactory().createResourceTemplate(
                name, secResource, parent, application, rootTeamMappings);
        UUID sourceResourceId = JSONUtilities.getUUIDFromJsonObject(
                submittedJson, "sourceResourceId");
        // With a source resource, the template root takes the source's role and role properties.
        // The source's children are then copied under the root, while the source itself is not
        // copied.
        if (sourceResourceId != null) {
            Resource sourceResource = getResourceFactory().getResourceForId(sourceResourceId);
            Resource templateRoot = resourceTemplate.getResource();
            if (sourceResource.getRole() != null) {
                templateRoot.setResourceRole(sourceResource.getRole(),
                        sourceResource.getPropertiesForRole().getPropMap());
            }
            getResourceFactory().copyResources(sourceResource.getChildren(), templateRoot, resourceTemplate);
        }
        return resourceTemplate;
    }

    private ResourceTemplate createCloudBasedTemplate(JSONObject submittedJson, String name,
            SecurityResource secResource, UUID connectionId) throws Exception {

        // The connection is resolved by id before its type of pattern is chosen.
        CloudConnection connection = getVirtualResourceFactory().getCloudConnectionForId(connectionId);
        String cloudResourceId = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudResourceId");

        Boolean isVsysNext = JSONUtilities.getBooleanFromJsonObject(submittedJson, "isVsys");

        ResourceTemplate resourceTemplate;

        // A missing "isVsys" counts as false, so the Weaver path is the default.
        if (isVsysNext != null && isVsysNext) {
            resourceTemplate = saveVsysNextTemplate(name, secResource, connection, cloudResourceId);
        }
        else {
            resourceTemplate = saveWeaverCloudTemplate(name, secResource, connection, cloudResourceId);
        }

        return resourceTemplate;
    }

    private ResourceTemplate editExistingResourceTemplate(String name, String description,
            JSONArray teamMappings, UUID existingId) throws Exception {
        ResourceTemplate resourceTemplate;
        // Looked up by id. A template that is marked deleted cannot be edited and raises a
        // translatable error.
        resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(existingId);
        if (resourceTemplate.isDeleted()) {
            throw new TranslatableException("Cannot update ghosted resource template: #%s(%s)",
                    resourceTemplate.getId(), resourceTemplate.getName());
        }
        // Both changes are checked with the old value, the new value and the "Edit Basic Settings"
        // label, before any setter runs.
        resourceTemplate.assertFieldChange(resourceTemplate.getName(), name, "Edit Basic Settings");
        resourceTemplate.assertFieldChange(resourceTemplate.getDescription(), description, "Edit Basic Settings");

        resourceTemplate.setName(name);

        // Template team mappings are replaced from the submitted array. Root mappings are handled
        // by the caller.
        saveTeamMappings(resourceTemplate, teamMappings);
        return resourceTemplate;
    }

    protected void addPropDefForAttributeForVsysNextNode(String nodeName, String attributeName,
            Object attributeValue, PropSheetDef propSheetDef, PropSheet resourceTemplatePropSheet) {
        // Property names are prefixed by node. For example, node "db" and attribute "port" give
        // "db/port".
        String propName = concat(nodeName, attributeName);

        // A name containing "password" (case-sensitive) or a value starting with "<xor>" makes the
        // property SECURE; everything else is TEXT.
        boolean isPassword = propName.contains("password");
        boolean hasXorValue = attributeValue != null && attributeValue.toString().startsWith("<xor>");

        PropDef propDef;
        if (isPassword || hasXorValue) {
            propDef = propSheetDef.createPropDef(PropDef.PropDefType.SECURE, propName);
        }
        else {
            propDef = propSheetDef.createPropDef(PropDef.PropDefType.TEXT, propName);
        }

        // The JSON value's Java type is recorded on the template sheet under the property name
        // plus "_type". For example, "db/port" with 50000 stores "db/port_type" = "Integer". Any
        // type other than Integer or Boolean is recorded as "String".
        if (attributeValue instanceof Integer) {
            resourceTemplatePropSheet.setPropValue(propName + "_type", "Integer");
        }
        else if (attributeValue instanceof Boolean) {
            resourceTemplatePropSheet.setPropValue(propName + "_type", "Boolean");
        }
        else {
            resourceTemplatePropSheet.setPropValue(propName + "_type", "String");
        }
        // Definitions are optional and labelled with their prefixed name.
        propDef.setRequired(false);
        propDef.setLabel(propName);
        // A null value or the literal "nil" leaves the property without a default.
        if (attributeValue != null && !"nil".equals(attributeValue.toString())) {
            propDef.setDefaultValue(attributeValue.toString());
        }
    }

    /**
     * container is a script name, or null for node-level attributes. resourcePropSheet receives no
     * values here.
     */
    protected void addPropDefForAttributeForWeaverTemplate(PropSheetDef propSheetDef,
            PropSheet resourcePropSheet, String container, JSONObject attributeJsonObject) {
        String attrName = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "name");
        String attrLabel = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "label");
        String attrDescription = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "description");
        String attrDefaultValue = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "default");
        String attrRequired = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "required");
        String attrValue = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "value");

        // Nameless attributes are named from their "pclass" and "key". For example, "db" and
        // "port" give "db_port". A missing pclass becomes the text "null" through string
        // concatenation.
        if (StringUtils.isEmpty(attrName)) {
            String propClass = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "pclass");
            attrName = propClass + "_" + JSONUtilities.getStringFromJsonObject(attributeJsonObject, "key");
        }

        // The type follows the attribute's own "name" field, not the pclass-based fallback name.
        PropDef propDef = propSheetDef.createPropDef(discernType(attributeJsonObject), concat(container, attrName));
        // "value" wins over "default", and "nil" counts as absent for both. When "value" is
        // unusable and "default" is missing, the null default is still passed to setDefaultValue.
        if (attrValue != null && !"nil".equals(attrValue)) {
            propDef.setDefaultValue(attrValue);
        } else if (!"nil".equals(attrDefaultValue)) {
            propDef.setDefaultValue(attrDefaultValue);
        }

        // Only the exact string "true" makes the property required.
        if ("true".equals(attrRequired)) {
            propDef.setRequired(true);
        }
        else {
            propDef.setRequired(false);
        }

        // A description of "nil" is skipped. A missing label keeps the label the definition
        // already has.
        if (!"nil".equals(attrDescription)) {
            propDef.setDescription(attrDescription);
        }
        if (!StringUtil.isEmpty(attrLabel)) {
            propDef.setLabel(attrLabel);
        }
    }

    /**
     * Attempts to get the property type (text or secure) based on the attribute name received from
     * smartcloud.
     * @param attributeJsonObject - the json for the attribute we're trying to convert.
     * @return {@link PropDef.PropDefType} - the type of the property.
     */
    protected PropDef.PropDefType discernType(JSONObject attributeJsonObject) {
        // The match is a case-sensitive substring. For example, "db_password" is SECURE but
        // "adminPassword" is TEXT.
        String attrName = JSONUtilities.getStringFromJsonObject(attributeJsonObject, "name");
        if (attrName != null && attrName.contains("password")) {
            return PropDef.PropDefType.SECURE;
        }
        return PropDef.PropDefType.TEXT;
    }

    private String concat(String nodeName, String attrName) {
        // A null node name returns the attribute name alone. Otherwise the parts are joined with
        // '/', so "install" and "port" give "install/port".
        if (nodeName == null) {
            return attrName;
        }

        return new StringBuilder(nodeName).append('/').append(attrName).toString();
    }

    /**
     * Deletes the resource templates whose ids are listed in the "ids" array.
     *
     * @param input the JSON object holding the "ids" array of resource template ids.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteResourceTemplates(String input) throws JSONException {
        JSONObject json = new JSONObject(input);
        // getJSONArray throws JSONException when "ids" is missing. Each id string is resolved
        // through ResourceTemplateParam and deleted in array order.
        JSONArray ids = json.getJSONArray("ids");
        for (int i = 0; i < ids.length(); i++) {
            String cur = ids.getString(i);
            getResourceTemplateFactory().deleteResourceTemplate(new ResourceTemplateParam(cur).getValue());
        }
    }

    /**
     * Deletes a resource template.
     *
     * @param resourceTemplateParam the resource template to delete
     */
    @DELETE
    @Path("{resourceTemplateId}")
    public void deleteResourceTemplate(@PathParam("resourceTemplateId") ResourceTemplateParam resourceTemplateParam) {
        ResourceTemplate resourceTemplate = resourceTemplateParam.getValue();
        // The template is resolved from the path parameter and handed to the factory for deletion.
        getResourceTemplateFactory().deleteResourceTemplate(resourceTemplate);
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Gives the SecuredResource base class its lookup by id.
        return getResourceTemplateFactory().getResourceTemplateForId(id);
    }

    /**
     * Protected, so a subclass can supply a different helper for the connection.
     */
    protected VsysHelper createVsysHelper(CloudConnection connection) throws GeneralSecurityException {
        return new VsysHelper(connection);
    }

    /**
     * Protected, so a subclass can supply a different filter.
     */
    protected <T> DeployTableFilter<T> createTableFilter(UriInfo info, HttpServletRequest req, Class<T> clazz) {
        return new DeployTableFilter<T>(info, req, clazz);
    }

    /**
     * Protected, so a subclass can change how the forApplication value is resolved.
     */
    protected ApplicationParam newApplicationParam(String param) {
        return new ApplicationParam(param);
    }

    /**
     * Fetched from FactoryLookup on each call rather than cached in a field.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    protected VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

}
