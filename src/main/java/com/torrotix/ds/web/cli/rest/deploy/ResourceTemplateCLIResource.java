/*
 * Exposes command-line REST endpoints under /resourceTemplate that read, create and update
 * resource templates, mostly by handing work to ResourceTemplateResource and ResourceAPIHelper.
 * The static JSON objects hold field descriptions, and the @Template annotations name them as
 * strings to show callers the expected input shape. Create and update share one save call and
 * differ only in whether existingId must be absent or present. The prototype endpoint saves the
 * template, looks up its root resource, then saves each agent prototype under it followed by
 * component and component-tag children, so each save needs the id returned by the one before.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/resourceTemplate")
@Summary(value = "Resource for working with resource templates.")
public class ResourceTemplateCLIResource {
    /**
     * Shared by several templates so the teamMappings wording stays identical; rootTeamMappings
     * below is the same except that it targets the template's root resource.
     */
    private static final String teamMappingsDescription = "Array of team ids; if not specified, no teams will be mapped to Template; format: [ {teamId: '<ID-of-team-1>'}, {teamId: '<ID-of-team-2>'}, ... ]; (Optional)";
    private static final String rootTeamMappingsDescription = "Array of team ids; if not specified, no teams will be mapped to Root Resource; format: [ {teamId: '<ID-of-team-1>'}, {teamId: '<ID-of-team-2>'}, ... ]; (Optional)";
    
    /**
     * Static blocks run in the order they appear, so this and the agent prototype template must
     * stay above the block that embeds the agent prototype template, or that block would read a
     * field that is still null.
     */
    public static final JSONObject CREATE_RESOURCE_TEMPLATE_JSON_TEMPLATE;
    static {
        try {
            CREATE_RESOURCE_TEMPLATE_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name for the resource template")
                .put("description", "Description")
                .put("parentId", "ID of parent resource template; leave blank when none or creating cloud-based template (Optional)")
                .put("teamMappings", teamMappingsDescription)
                .put("rootTeamMappings", rootTeamMappingsDescription)
                .put("connection", "ID of cloud connection; leave blank when not cloud-based template (Optional)")
                .put("cloudResourceId", "ID of cloud resource; leave blank when not cloud-based template (Optional)")
                .put("isVsys", "Specify 'true' when cloud resource is Virtual System Pattern (non-classic) in IPAS 2.0 or ICO 2.0 cloud product, otherwise specify 'false' when cloud resource is using Weaver (for IWD, SCO, ICO, and IPAS versions before 2.0 and 'classic' virtual system pattern in IPAS 2.0 or ICO 2.0); leave blank when not cloud-based template (Optional)");
        }
        catch (JSONException e) {
            // A static initializer cannot throw the checked JSONException, so it is wrapped; a
            // failure here makes loading the class fail.
            throw new RuntimeException(e);
        }
    }

    /**
     * Backs /update, where existingId must be present even though its description also mentions
     * creating.
     */
    public static final JSONObject UPDATE_RESOURCE_TEMPLATE_JSON_TEMPLATE;
    static {
        try {
            UPDATE_RESOURCE_TEMPLATE_JSON_TEMPLATE = new JSONObject()
                .put("existingId", "ID of resource template; leave blank when creating new template")
                .put("name", "Name for the resource template")
                .put("description", "Description")
                .put("teamMappings", teamMappingsDescription)
                .put("rootTeamMappings", rootTeamMappingsDescription);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static final JSONObject CREATE_AGENT_PROTOTYPE_JSON_TEMPLATE;
    static {
        try {
            CREATE_AGENT_PROTOTYPE_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name for the agent prototype")
                .put("description", "Description")
                .put("teamMappings", teamMappingsDescription)
                .put("agentNamePatterns", "List of name patterns (one per line) for matching agents; (Optional)")
                .put("components", "List of components to be mapped to the prototype; format: [ {component: '<name-or-ID-of-comp-1>'}, {component: '<name-or-ID-of-comp-2>'}, ... ]; (Optional)")
                .put("componentTags", "List of component tags to be mapped to the prototype; format: [ {componentTag: '<name-or-id-of-comp-tag-1>'}, {componentTag: '<name-or-id-of-comp-tag-2>'}, ... ]; (Optional)");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Wraps the agent prototype template in a one-element array to show that agentPrototypes is a
     * list of such objects.
     */
    public static final JSONObject CREATE_RESOURCE_TEMPLATE_WITH_AGENT_PROTOTYPES_JSON_TEMPLATE;
    static {
        try {
            CREATE_RESOURCE_TEMPLATE_WITH_AGENT_PROTOTYPES_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name for the resource template")
                .put("description", "Description")
                .put("teamMappings", teamMappingsDescription)
                .put("agentPrototypes", new JSONArray().put(CREATE_AGENT_PROTOTYPE_JSON_TEMPLATE));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fresh instance on each call; the only shared state is the static templates.
     */
    public static ResourceTemplateCLIResource getInstance() {
        return new ResourceTemplateCLIResource();
    }
    
    @Context
    UriInfo uriInfo;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary(value = "Get a resource template")
    public JSONObject getResourceTemplate(
            @Required @Description("Name or ID of resource template")
            @QueryParam("template") ResourceTemplateParam templateParam) throws Exception {
        // Name-or-ID resolution happens inside the param; this method only forwards it.
        return new ResourceTemplateResource().getResourceTemplate(templateParam);
    }
    
    @GET
    @Path("/getChildren")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary(value = "Get all children or descendants of a resource template")
    @Description(value = "Results include the base resource and resources inherited from ancestors of this template.")
    public JSONArray getResourceTemplateChildren(
            @Required @Description("Name or ID of the resource template. "
                    + "If this is a blueprint identified by name rather than ID, "
                    + "a parent application must also be specified using the -application flag.")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the parent application. "
                    + "Required if the template represents an application blueprint identified by name.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Description("Get all descendants of the template (not just immediate children). "
                    + "Default is false.")
            @QueryParam("recursive") boolean recursive) throws Exception {
        
        JSONArray result = null;
        
        // The application has to be set on the param before getValue resolves it, because a
        // blueprint given by name can only be found within its application.
        if (applicationParam != null) {
            templateParam.setApplication(applicationParam.getValue());
        }
        ResourceTemplate template = templateParam.getValue();
        Resource baseResource = template.getResource();
        
        if (recursive) {
            // Recursive mode fetches every resource of the template, then drops the template's own
            // base resource so only descendants remain in the tree.
            List<Resource> resources = getResourceFactory().getAllResourcesForResourceTemplate(template);
            resources.remove(template.getResource());
            result = new ResourceAPIHelper().formResourceTree(resources, false);
        }
        else {
            // Non-recursive mode asks for the tree below the base resource, passing the two nulls
            // and the true flag straight through.
            result = new ResourceTemplateResource().getResourceTemplateResourceTreeForResource(
                    templateParam, new ResourceParam(baseResource), null, null, true);
        }
        
        return result;
    }
    
    @GET
    @Path("/getAgentPrototypes")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary(value = "Get all agent prototypes with this resource template as their ancestor")
    public JSONArray getAgentPrototypes(
            @Required @Description("Name or ID of resource template")
            @QueryParam("template") ResourceTemplateParam templateParam) throws JSONException {
        ResourceTemplate template = templateParam.getValue();
        // Each Resource in the list is converted to its JSON form before being returned.
        List<Resource> results = getResourceFactory().getLowerLevelAgentPrototypesInTemplate(template);
        JSONArray resultsJson;
        try {
            resultsJson = new ResourceAPIHelper().formResourceTree(results, false);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resultsJson;
    }

    @PUT
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary(value = "Create a resource template from a JSON file")
    @Description(value = "This method supports importing a resource template from a cloud system.")
    @Template(value = "CREATE_RESOURCE_TEMPLATE_JSON_TEMPLATE")
    public JSONObject createResourceTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // Null means the key is missing; any id present is rejected so that creating can never
        // save over an existing template.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId != null) {
            throw new TranslatableException("existingId is not permitted.");
        }
        
        // The parsed JSON is serialized again, so text that fails to parse is rejected before any
        // save happens.
        return ResourceTemplateResource.getInstance().saveResourceTemplate(submittedJson.toString());
    }
    
    @PUT
    @Path("/createWithPrototypes")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary(value = "Create a resource template with agent prototypes from a JSON file")
    @Description(value = "This method supports creating a resource template with multiple agent prototypes")
    @Template(value = "CREATE_RESOURCE_TEMPLATE_WITH_AGENT_PROTOTYPES_JSON_TEMPLATE")
    public JSONObject createResourceTemplateWithAgentPrototypes(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        // Save the resource template
        JSONObject resourceTemplateJson = ResourceTemplateResource.getInstance().saveResourceTemplate(submittedJson.toString());
        // The saved template's name and id come from the save result, not from the input, so
        // generated values are used.
        String resourceTemplateName = resourceTemplateJson.getString("name");
        UUID resourceTemplateId = UUIDUtil.fromString(resourceTemplateJson.getString("id"));
        ResourceTemplate resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(resourceTemplateId);
        // The root resource is found by the template's name with a null parent inside that
        // template; every prototype is then parented to it.
        Resource templateResource = getResourceFactory().getResourceForName(resourceTemplateName, null, resourceTemplate);
        
        // Save the agent prototypes
        JSONArray agentPrototypes = submittedJson.getJSONArray("agentPrototypes");
        List<JSONObject> prototypeResources = new ArrayList<JSONObject>();
        for (int i = 0; i < agentPrototypes.length(); i++) {
            // These puts replace any values the caller sent for the same keys and change the
            // submitted element in place, so its components and componentTags arrays are still
            // available below.
            JSONObject agentPrototype = agentPrototypes.getJSONObject(i)
                .put("agentPlaceholder", true)
                .put("inheritTeam", true)
                .put("prototype", true)
                .put("resourceTemplateId", resourceTemplateJson.getString("id"))
                .put("parentId", templateResource.getId().toString());
            
            // The returned JSON supplies the id that the component and tag children use as their
            // parent.
            JSONObject prototypeResource = new ResourceAPIHelper().saveResource(agentPrototype.toString());
            prototypeResources.add(prototypeResource);
            
            // Save the prototype's child resources
            List<JSONObject> prototypeChildResources = new ArrayList<JSONObject>();
            // Both child lists are optional; a prototype with neither ends up with an empty
            // children array.
            if (agentPrototype.has("components")) {
                JSONArray components = agentPrototype.getJSONArray("components");
                for (int j = 0; j < components.length(); j++) {
                    // The given string is used both to resolve the component and as the child
                    // resource's name, so passing an ID instead of a name yields a resource named
                    // by that ID.
                    String componentName = components.getJSONObject(j).getString("component");
                    // The role comes from the resolved component, so an unknown name or ID fails
                    // here before anything is saved for it.
                    Component component = new ComponentParam(componentName).getValue();
                    JSONObject componentResource = new ResourceAPIHelper().saveResource(new JSONObject()
                        .put("name", componentName)
                        .put("roleId", component.getResourceRole().getId().toString())
                        .put("inheritTeam", true)
                        .put("parentId", prototypeResource.get("id"))
                        .toString());
                    prototypeChildResources.add(componentResource);
                }
            }
            if (agentPrototype.has("componentTags")) {
                JSONArray componentTags = agentPrototype.getJSONArray("componentTags");
                for (int j = 0; j < componentTags.length(); j++) {
                    // The lookup is limited to tags on components, and the child resource takes
                    // the tag's stored name whatever form the caller used.
                    Tag componentTag = new TagParam(componentTags.getJSONObject(j).getString("componentTag"), Component.class).getValue();
                    JSONObject componentTagResource = new ResourceAPIHelper().saveResource(new JSONObject()
                        .put("name", componentTag.getName())
                        .put("componentTagId", componentTag.getId())
                        .put("inheritTeam", true)
                        .put("parentId", prototypeResource.get("id"))
                        .toString());
                    prototypeChildResources.add(componentTagResource);
                }
            }
            // Children are attached to the returned JSON only, to report what was created.
            prototypeResource.put("children", new JSONArray(prototypeChildResources));
        }
        
        // The response is the saved template JSON with every created prototype and its children
        // added under agentPrototypes.
        return resourceTemplateJson.put("agentPrototypes", new JSONArray(prototypeResources));
    }
    
    @PUT
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary(value = "Update a resource template from a JSON file")
    @Description(value = "To update a resource template with this command, you must specify all of the existing data for the resource template as defined in the JSON data template, "
            + "except 'teamMappings' which is optional.")
    @Template(value = "UPDATE_RESOURCE_TEMPLATE_JSON_TEMPLATE")
    public JSONObject updateResourceTemplate(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        // Update needs a target; without existingId the same save call would create a new template
        // instead.
        if (existingId == null) {
            throw new TranslatableException("existingId is required.");
        }
        
        return ResourceTemplateResource.getInstance().saveResourceTemplate(submittedJson.toString());
    }
    
    /**
     * Both factories are looked up on every call instead of being held in fields.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }
}
