/*
 * Exposes REST endpoints under /environmentTemplate for reading, creating, updating and deleting
 * environment templates, their property definitions and their environment gate. Each endpoint
 * resolves the template from a query parameter object and checks permissions where it needs to. It
 * then hands the work to EnvironmentTemplateCLIHelper, PropSheetDefAPIHelper, the template factory
 * or the template's own gate methods. The static JSON fields are built once at class load and
 * serve as example request bodies, named by the @Template annotations. The gate endpoints must
 * attach the application template parameter to the environment template parameter before resolving
 * it. The class keeps no instance state, so every instance behaves the same.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.web.param.deploy.ApplicationTemplateParam;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This API can be used to perform CRUD operations on environment templates.
 */
@Path("/environmentTemplate")
@Summary("Resources for working with environment templates.")
public class EnvironmentTemplateCLIResource {

    public static final JSONObject ENVIRONMENT_TEMPLATE_JSON_TEMPLATE;
    /**
     * Shape of one entry in the teamMappings array: a team is picked by id or label, and a
     * resource role may be added the same way.
     */
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;
    /**
     * Holds the same object as the shared property definition example in PropSheetDefAPIHelper, so
     * whatever that template contains shows up here too.
     */
    public static final JSONArray ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE;
    /**
     * Example gate: an OR operator holding one AND operator, whose list mixes status UUID
     * placeholders with NOT operators that each wrap a single UUID.
     */
    public static final JSONObject ENVIRONMENT_GATE_TEMPLATE;

    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw, hence the try block around all four assignments.
        try {
            // Assigned before ENVIRONMENT_TEMPLATE_JSON_TEMPLATE because that object puts it into
            // its teamMappings array; reading this blank final before assigning it would not
            // compile.
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
            .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
            .put("teamLabel", "Name of the team to map the environment to, either this field or teamId are needed to specify a team")
            .put("resourceRoleId", "Id of Resource Type to apply to this team mapping (Optional, can specify either this or resourceRoleLabel")
            .put("resourceRoleLabel", "Name of Resource Type to apply to this team mapping (Optional, can specify either this or resourceRoleId");

            // The keys exemptProcessesArray and lockSnapshots are put twice; JSONObject.put
            // replaces an existing value, so the later descriptions are the ones that appear. The
            // teamMappings value is an array holding the mapping example followed by the string
            // (Optional).
            ENVIRONMENT_TEMPLATE_JSON_TEMPLATE =
                new JSONObject()
                    .put("name", "name of the environment template")
                    .put("applicationTemplateId", "ID of the application template to which the environment template belongs")
                    .put("resourceTemplate", "ID of the resource template to use")
                    .put("description", "description of the template (Optional)")
                    .put("environmentType", "type of environment, leave blank for Standard Environment")
                    .put("requireApprovals", "Whether approvals will be required (Optional)")
                    .put("externalApprovalAgent", "Name or id of agent to run external approval processes on (Optional).")
                    .put("externalApprovalAgentPool", "Name or id of agent pool to run external approval processes on (Optional).")
                    .put("externalApprovalProcess", "Name or id of external approval process(Optional).")
                    .put("noSelfApprovals", "When this option is selected, users that submit deployment requests cannot approve their own requests "
                        + "(Optional)")
                    .put("exemptProcessesArray", "array of exempt process (Optional)")
                    .put("lockSnapshots", "lock all snapshots in a request on the environment (Optional)")
                    .put("snapshotLockType", "type of snapshot lock: ALL, VERSIONS, CONFIGURATION (Required with \"lockSnapshots\"")
                    .put("color", "HTML color code for the environment template")
                    .put("exemptProcessesArray", "An array of process Ids. These processes will be exempt from approvals for this environment "
                            + "(Optional).")
                    .put("lockSnapshots", "Whether snapshots will be locked when deployed to this environment (Optional)")
                    .put("snapshotDaysToKeep", "Number of days to keep snapshots deployed to this environment (Optional)")
                    .put("cleanupDaysToKeep", "Number of days to keep versions deployed to this environment (Optional)")
                    .put("cleanupCountToKeep", "Number of most recently deployed versions to keep (Optional)")
                    .put("useSystemDefaultDays", "Whether or not to use the system default number of days to keep application process history "
                            + "for this environment (Optional)")
                    .put("historyCleanupDaysToKeep", "Number of days to keep application process history for this environment (Optional)")
                    .put("requireSnapshot", "If enabled, all deployments must use a snapshot instead of loose versions (Optional)")
                    .put("teamMappings",
                            new JSONArray().put(TEAMMAPPINGS_TEMPLATE)
                            .put("(Optional)"));
            ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE =
                    PropSheetDefAPIHelper.PROP_SHEET_DEF_JSON_ARRAY_TEMPLATE;
            // Built from Map.of and List.of values passed to the JSONObject(Map) constructor, so
            // the nesting reads OR, then a list with one AND, then that AND's list of placeholders
            // and NOT objects.
            ENVIRONMENT_GATE_TEMPLATE = new JSONObject(Map.of(
                    "OR", List.of(
                            Map.of("AND", List.of("<uuid>", "<uuid>", "...", Map.of("NOT", List.of("<uuid>")), Map.of("NOT", List.of("<uuid>")), "...")))));

        }
        catch (JSONException e) {
            // Any JSONException aborts class initialization, so the class fails to load instead of
            // leaving a template field unset.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return EnvironmentTemplateCLIResource
     */
    public static EnvironmentTemplateCLIResource getInstance() {
        // Returns a fresh instance on every call; since the class has no instance fields, any
        // instance serves the same as another.
        return new EnvironmentTemplateCLIResource();
    }

    @GET
    @Path("/info")
    @Produces(value = { MediaType.APPLICATION_JSON })
    @Summary("Get information about an environment template")
    @Description("This command returns a JSON representation of an environment template")
    public JSONObject getEnvironmentTemplate(
            @Required
            @Description("ID of the environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam)
            throws Exception {
        EnvironmentTemplate environmentTemplate = environmentTemplateParam.getValue();
        // Serialization is delegated to the helper, passing both the BASIC and EXTENDED output
        // types.
        return EnvironmentTemplateCLIHelper.getInstance().toJSON(environmentTemplate, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @POST
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a new environment template")
    @Template(value="ENVIRONMENT_TEMPLATE_JSON_TEMPLATE")
    public JSONObject createEnvironmentTemplate(String input)
            throws Exception {

        // Malformed input makes this constructor throw JSONException, which leaves the endpoint
        // before the helper is reached.
        JSONObject submittedJSON = new JSONObject(input);

        return EnvironmentTemplateCLIHelper.getInstance().createNewEnvironmentTemplate(submittedJSON);
    }

    @DELETE
    @Path("/delete")
    @Summary("Delete an environment template")
    public void deleteEnvironmentTemplate(
            @Required
            @Description("ID of the environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam) {

        // The template is resolved from the query parameter and handed straight to the factory's
        // delete; the endpoint returns no body.
        getEnvironmentTemplateFactory().delete(environmentTemplateParam.getValue());
    }

    @PUT
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update the basic settings of an environment template")
    @Template(value="ENVIRONMENT_TEMPLATE_JSON_TEMPLATE")
    public JSONObject updateEnvironmentTemplate(
            @Required
            @Description("ID of the environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam,
            String input)
            throws Exception {

        JSONObject submittedJSON = new JSONObject(input);

        EnvironmentTemplate environmentTemplate = environmentTemplateParam.getValue();

        // The ID from the query parameter is written into the body as existingId, replacing any
        // existingId the client sent, so the helper always receives the ID of the template named
        // in the query.
        submittedJSON.put("existingId", environmentTemplate.getId());

        return EnvironmentTemplateCLIHelper.getInstance().saveEnvironmentTemplate(submittedJSON);
    }

    @GET
    @Path("/propSheetDef")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about the property definitions for the environment template")
    public JSONArray getEnvironmentTemplatePropDefs(
            @Required
            @Description("ID of the environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam)
            throws Exception {

        EnvironmentTemplate environmentTemplate = environmentTemplateParam.getValue();
        // The definitions are read from the template's own prop sheet def and formatted by the
        // shared helper.
        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        return getPropSheetDefAPIHelper().getPropDefs(propSheetDef);
    }

    @PUT
    @Path("/propSheetDef")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update an environment template prop sheet def from a JSON file.")
    @Template(value="ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE")
    public Response updateEnvironmentTemplatePropDefs (
            @Required
            @Description("ID of the environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam,
            String input)
            throws Exception {

        EnvironmentTemplate environmentTemplate = environmentTemplateParam.getValue();
        // The permission check runs before the prop sheet def is read or wrapped, so a failing
        // check ends the request before the helper is called.
        environmentTemplate.assertAction("Manage Properties");
        PropSheetDef propSheetDef = environmentTemplate.getPropSheetDef();
        PropSheetDefParam propSheetDefParam = new PropSheetDefParam(propSheetDef);
        // These fixed values go to the helper as deleteExtraProps and defaultVersion; callers of
        // this endpoint cannot change them.
        boolean deleteExtraProps = true;
        int defaultVersion=0;
        return getPropSheetDefAPIHelper().updatePropDefs(propSheetDefParam, deleteExtraProps, defaultVersion, input);
    }

    @GET
    @Path("/gate")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the environment gate of a given environment template")
    public JSONObject getEnvironmentTemplateGate(
            @Required
            @Description("Name or ID of environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam,
            @Description("Name or ID of applicationTemplate (required if environment template is specified by name)")
            @QueryParam("applicationTemplate")
            ApplicationTemplateParam applicationTemplateParam)
            throws Exception {

        // Must come before getValue, because the application template is what lets a template
        // given by name be found, as the parameter description states.
        environmentTemplateParam.setApplicationTemplateParam(applicationTemplateParam);
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();
        // Reading the gate needs read access on the owning application template.
        envTemplate.getApplicationTemplate().assertRead();
        EnvironmentGate gate = envTemplate.getEnvironmentGate();
        
        JSONObject result = new JSONObject();
        // With no gate set, the endpoint returns an empty JSON object rather than null.
        if (gate != null) {
            result = gate.toJSON();
        }

        return result;
    }

    @POST
    @Path("/gate")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Save the environment gate of a given environment template. "
            + "Environment gates are JSON objects consisting of operators \"OR\", \"AND\", and \"NOT\", "
            + "as well as status UUIDs. A valid operator is a JSON Object with a single key corresponding "
            + "to one of the three operator types, and with a list of operators or UUIDs as its value. "
            + "A valid gate begins with an enclosing OR operator containing one or more AND "
            + "operators. AND operators can contain only UUIDs or NOT operators. "
            + "NOT operators must contain a single UUID "
            + "which corresponds to a known version or snapshot status.")
    @Template(value="ENVIRONMENT_GATE_TEMPLATE")
    public JSONObject saveEnvironmentTemplateGate(
            @Required
            @Description("Name or ID of environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam,
            @Description("Name or ID of applicationTemplate (required if environment template is specified by name)")
            @QueryParam("applicationTemplate")
            ApplicationTemplateParam applicationTemplateParam,
            String input)
            throws Exception {

        environmentTemplateParam.setApplicationTemplateParam(applicationTemplateParam);
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();
        // Both permission checks run before the body is parsed, so they take effect before any
        // JSON error can surface.
        envTemplate.assertAction("Edit Basic Settings");
        envTemplate.getApplicationTemplate().assertRead();
        JSONObject submittedJson = new JSONObject(input);
        EnvironmentGate existingGate = envTemplate.getEnvironmentGate();
        // With no existing gate, a new one is built from the body; otherwise the existing gate's
        // JSON is replaced. Both paths pass the gate to setEnvironmentGate, and the response is
        // that gate's JSON.
        if (existingGate == null) {
            existingGate = new EnvironmentGate(submittedJson);
            envTemplate.setEnvironmentGate(existingGate);
        }
        else {
            existingGate.setJSON(submittedJson);
            envTemplate.setEnvironmentGate(existingGate);
        }
        return existingGate.toJSON();
    }

    @DELETE
    @Path("/gate")
    @Summary("Delete the environment gate of a given environment template")
    public void deleteEnvironmentTemplateGate(
            @Required
            @Description("Name or ID of environment template")
            @QueryParam("environmentTemplate")
            EnvironmentTemplateParam environmentTemplateParam,
            @Description("Name or ID of application template (required if environment template is specified by name)")
            @QueryParam("applicationTemplate")
            ApplicationTemplateParam applicationTemplateParam)
            throws Exception {

        environmentTemplateParam.setApplicationTemplateParam(applicationTemplateParam);
        EnvironmentTemplate envTemplate = environmentTemplateParam.getValue();
        envTemplate.assertAction("Edit Basic Settings");
        envTemplate.getApplicationTemplate().assertRead();
        EnvironmentGate gate = envTemplate.getEnvironmentGate();
        // The gate is cleared only when one exists and its JSON is non-null; in every other case
        // the call does nothing and still returns normally.
        if (gate != null && gate.toJSON() != null) {
            envTemplate.setEnvironmentGate(null);
        }
    }

    private PropSheetDefAPIHelper getPropSheetDefAPIHelper() {
        // Looked up on each call rather than kept in a field.
        return PropSheetDefAPIHelper.getInstance();
    }

    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }
}
