/*
 * Serves CLI endpoints that list, read, create, save, team-map and delete post processing scripts,
 * all backed by one PostProcessingScriptFactory given at construction. Single-script endpoints
 * take a PostProcessingScriptParam query value, which yields the script. Create and save parse a
 * JSON body and pass name, description, body and a security resource to createOrSaveScript. New
 * scripts get a security resource built from their teamMappings, while existing scripts have
 * mappings rewritten only when the body supplies them. The overridden JSON methods at the end
 * supply the basic, extended and export shapes to the SecuredResource base.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.web.param.deploy.PostProcessingScriptParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/postProcessingScript")
@Summary("Resources for working with post processing scripts.")
public class PostProcessingScriptCLIResource extends SecuredResource<PostProcessingScript> {

    /**
     * Help template for the create endpoint; it has no id because createPostProcessingScript
     * always passes a null id.
     */
    public static final JSONObject CREATE_POST_PROCESSING_SCRIPT_JSON_TEMPLATE;
    /**
     * Same as the create template plus id; savePostProcessingScript still runs when id is absent
     * and then acts as a create.
     */
    public static final JSONObject SAVE_POST_PROCESSING_SCRIPT_JSON_TEMPLATE;
    static {
        try {
            // One team mapping entry, shared by both templates; the trailing "(Optional)" string
            // in each array marks the whole list as optional.
            JSONObject TEAMMAPPINGS_TEMPLATE = new JSONObject()
                    .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
                    .put("teamLabel", "Name of the team to map the environment to, either this field or teamId are needed to specify a team")
                    .put("resourceRoleId", "Id of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleLabel")
                    .put("resourceRoleLabel", "Name of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleId");

            CREATE_POST_PROCESSING_SCRIPT_JSON_TEMPLATE = new JSONObject()
                    .put("name", "The name of the script (required)")
                    .put("description", "The description of the script (optional)")
                    .put("body", "The body of the script (required)")
                    .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE).put("(Optional)"));

            SAVE_POST_PROCESSING_SCRIPT_JSON_TEMPLATE = new JSONObject()
                    .put("id", "The id of the script (required)")
                    .put("name", "The name of the script (required)")
                    .put("description", "The description of the script (optional)")
                    .put("body", "The body of the script (required)")
                    .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE).put("(Optional)"));
        }
        catch (JSONException e) {
            // Fails class initialization if the templates cannot be built.
            throw new RuntimeException(e);
        }
    }

    /**
     * Source of every script lookup, save and delete in this class; set once by a constructor.
     */
    private PostProcessingScriptFactory factory;

    /**
     * No-argument constructor takes the factory from FactoryLookup; the other constructor accepts
     * any factory.
     */
    public PostProcessingScriptCLIResource() {
        this(FactoryLookup.getPostProcessingScriptFactory());
    }

    public PostProcessingScriptCLIResource(PostProcessingScriptFactory factory) {
        this.factory = factory;
    }

    @GET
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Get a list of post processing scripts.")
    @Description("Get information about post processing scripts.")
    public JSONArray getPostProcessingScripts() throws Exception {
        List<PostProcessingScript> scripts = this.factory.getAllScripts();
        // Lists scripts in BASIC form only, while the single-script read asks for ALL.
        return toJSON(scripts, new JSONOutputFormatter[] {JSONOutputType.BASIC});
    }

    @GET
    @Path("/script")
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Get information about a post processing script")
    @Description("This command returns a JSON representation of a post processing script.")
    public JSONObject getPostProcessingScript(
            @Required
            @Description("Name/ID of the script")
            @QueryParam("script")
            PostProcessingScriptParam param)
            throws Exception {
        // The query value was already turned into a script by PostProcessingScriptParam; this
        // method does no lookup of its own.
        PostProcessingScript script = param.getValue();
        return toJSON(script, JSONOutputType.ALL);
    }

    @POST
    @Path("/script")
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Get information about a post processing script")
    @Description("This command returns a JSON representation of a post processing script.")
    @Template(value="SAVE_POST_PROCESSING_SCRIPT_JSON_TEMPLATE")
    public JSONObject savePostProcessingScript(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String body = JSONUtilities.getStringFromJsonObject(submittedJson, "body");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        
        SecurityResource resource = null;
        // A missing id selects the create path, where a security resource is built from
        // teamMappings and name; with an id, resource stays null and createOrSaveScript receives
        // the existing id.
        if(existingId == null) {
            resource = createSecurityResource(PostProcessingScript.class, factory, submittedJson, "teamMappings", name);
        }
        PostProcessingScript script = factory.createOrSaveScript(name, description, body, existingId, resource);
        // Mappings are rewritten only for an existing script, because a new script already got
        // them through createSecurityResource. Example: a body with id and teamMappings calls
        // saveTeamMappings after saving, and the same body without id uses the mappings only when
        // the resource is built.
        if (teams != null && existingId != null) {
            saveTeamMappings(script, teams);
        }
        return toJSON(script);
    }
    
    @PUT
    @Path("/teams")
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Add a post processing script to a team")
    public void addPostProcessingScriptToTeam(
        @Required
        @Description("Name/ID of the post processing script")
        @QueryParam("script")
        PostProcessingScriptParam scriptParam,
        
        @Required
        @Description("Name or ID of the team")
        @QueryParam("team")
        TeamParam teamParam,
        
        @Description("Name of the type to use. Leave blank if you are using the type \"Standard Post Processing Script\"")
        @QueryParam("type")
        String typeName)
            throws Exception {
        PostProcessingScript script = scriptParam.getValue();
        TeamSpace team = teamParam.getValue();
        // The caller must be allowed "Manage Teams" on this script; if the check throws, no
        // mapping is added.
        script.assertAction("Manage Teams");
        // typeName is null when the query parameter is omitted and is passed on as given.
        SecuritySchemaHelper.getInstance().addTeamMapping(script, team, typeName);
    }

    @POST
    @Path("/create")
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Create a post processing script from a JSON file")
    @Template(value="CREATE_POST_PROCESSING_SCRIPT_JSON_TEMPLATE")
    public JSONObject createPostProcessingScript(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String body = JSONUtilities.getStringFromJsonObject(submittedJson, "body");
        // Unlike save, this always creates: the id passed is null and the security resource is
        // built from teamMappings.
        SecurityResource resource = createSecurityResource(PostProcessingScript.class, factory, submittedJson, "teamMappings", name);
        PostProcessingScript script = factory.createOrSaveScript(name, description, body, null, resource);
        return toJSON(script);
    }

    @DELETE
    @Produces( { MediaType.APPLICATION_JSON })
    @Path("/delete")
    @Summary("Delete a post processing script.")
    @Description("Used to remove processing scripts.")
    public void deletePostProcessingScript(
            @Required
            @Description("Name/ID of the post processing script.")
            @QueryParam("script")
            PostProcessingScriptParam param) {
        PostProcessingScript script = param.getValue();
        // Deletes by the id of the script the param resolved.
        this.factory.deleteScript(script.getId());
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Resolves a script by UUID through the factory for the SecuredResource base.
        return this.factory.getScript(id);
    }

    @Override
    protected JSONObject getBasicJSON(PostProcessingScript target) throws Exception {
        // getId().toString() throws on a script without an id, so only stored scripts can be
        // rendered.
        return new JSONObject()
            .put("id", target.getId().toString())
            .put("name", target.getName())
            .put("description", target.getDescription())
            .put("body", target.getBody())
            .put("securityResourceId", target.getSecurityResourceId());
    }

    @Override
    protected JSONObject getExtendedJSON(PostProcessingScript target) throws Exception {
        JSONObject result = new JSONObject();
        // The extended form carries only extendedSecurity, which comes from the inherited helper.
        result.put("extendedSecurity", this.getExtendedSecurityJSON(target)); 
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(PostProcessingScript target) throws Exception {
        // The export form adds teamMappings to the basic fields, so it has the same keys as the
        // save template plus securityResourceId.
        JSONObject result = getBasicJSON(target);
        result.put("teamMappings", this.getTeamMappings(target));
        return result;
    }
}
