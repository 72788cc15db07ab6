/*
 * Serves command-line requests under /applicationProcess to read one process or all processes of
 * an application, create a process from submitted JSON, delete a process, and list properties that
 * still need values. Each handler binds the application parameter into the process, snapshot and
 * environment parameters before resolving them. It then hands off to the
 * ApplicationProcessResource singleton for JSON output, saving and property lookup. Creation runs
 * in two phases: the plain process fields are saved first, and the submitted root activity is then
 * parsed against the saved process's activity graph, validated and set as its root. The static
 * template shows clients the JSON shape that creation reads.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/applicationProcess")
@Summary("Resources for editing and creating application processes.")
public class ApplicationProcessCLIResource {

    public static final JSONObject APPLICATION_PROCESS_JSON_TEMPLATE;
    static {
        // JSONObject.put declares JSONException, so the whole build sits in one try block, and any
        // failure surfaces as a RuntimeException while the class initialises.
        try {
            // This edge has no "from" key and leads into the first step, and the next edge links
            // that step to FINISH. The "to" and "from" values repeat the step names used in the
            // offsets and children below.
            JSONObject firstEdge = new JSONObject()
                .put("to", "First step name")
                .put("type", "ALWAYS")
                .put("value", "");
            JSONObject finishEdge = new JSONObject()
                .put("to", "FINISH")
                .put("from", "First step name")
                .put("type", "ALWAYS")
                .put("value", "");
            JSONArray edges = new JSONArray()
                .put(firstEdge)
                .put(finishEdge);
            // Offsets give each named step a screen position, with x and y stored as strings,
            // placing FINISH 210 units below the first step.
            JSONObject firstOffset = new JSONObject()
                .put("name", "First step name")
                .put("x", "-35")
                .put("y", "210");
            JSONObject finishOffset = new JSONObject()
                .put("name", "FINISH")
                .put("x", "0")
                .put("y", "420");
            JSONArray offsets = new JSONArray()
                .put(firstOffset)
                .put(finishOffset);
            // This is the innermost activity, which runs the component process. The nesting is
            // componentEnvironmentIterator, then the inventoryVersionDiff check, then this step.
            JSONObject firstSubSubChild = new JSONObject()
                .put("componentName", "Component name")
                .put("componentProcessName", "Component process name")
                .put("allowFailure", false)
                .put("properties", new JSONObject())
                .put("type", "componentProcess")
                .put("name", "First step name")
                .put("children", new JSONArray());
            JSONArray firstSubSubChildren = new JSONArray()
                .put(firstSubSubChild);
            JSONObject firstSubChild = new JSONObject()
                .put("componentName", "Component name")
                .put("status", "Active")
                .put("type", "inventoryVersionDiff")
                .put("name", "inventoryVersionCheck")
                .put("children", firstSubSubChildren);
            JSONArray firstSubChildren = new JSONArray()
                .put(firstSubChild);
            // The outer step carries the same name as the edge target. Its flags and maxIteration
            // are given as strings, not as booleans or numbers.
            JSONObject firstChild = new JSONObject()
                .put("componentName", "Component name")
                .put("failFast", "false")
                .put("runOnlyOnFirst", "false")
                .put("maxIteration", "-1")
                .put("type", "componentEnvironmentIterator")
                .put("name", "First step name")
                .put("children", firstSubChildren);
            JSONObject finishChild = new JSONObject()
                .put("type", "finish")
                .put("name", "FINISH")
                .put("children", new JSONArray());
            JSONArray children = new JSONArray()
                .put(firstChild)
                .put(finishChild);
            // The root is a graph activity holding the edges, offsets and children built above.
            // Its own propDefs and versionPresets arrays are empty.
            JSONObject rootActivity = new JSONObject()
                .put("type", "graph")
                .put("name", "GRAPH")
                .put("edges", edges)
                .put("offsets", offsets)
                .put("children", children)
                .put("propDefs", new JSONArray())
                .put("versionPresets", new JSONArray());

            // These propDefs and properties sit at the top level of the request, apart from the
            // empty propDefs inside rootActivity.
            JSONObject propDefJson = new JSONObject()
                .put("name", "Property name")
                .put("label", "Property label")
                .put("type", "TEXT");
            JSONArray propDefs = new JSONArray();
            propDefs.put(propDefJson);

            JSONObject propertyJson = new JSONObject()
                .put("name", "Property name")
                .put("description", "Description")
                .put("secure", true)
                .put("value", "Property value");
            JSONArray properties = new JSONArray();
            properties.put(propertyJson);

            // Of these keys, application, name, inventoryManagementType and offlineAgentHandling
            // are the ones createApplicationProcess rejects when missing. The remaining keys are
            // optional.
            APPLICATION_PROCESS_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application process name")
                .put("application", "Application ID")
                .put("description", "Description. This template includes one step, which deploys a component.")
                .put("inventoryManagementType", "The inventory management for the process request, such as AUTOMATIC")
                .put("offlineAgentHandling", "PRE_EXECUTION_CHECK")
                .put("requiredRoleId", "Required Role Name or ID")
                .put("disableSnapshots", "When true, prevent deployments using any snapshot and this application process")
                .put("propDefs", propDefs)
                .put("properties", properties)
                .put("rootActivity", rootActivity);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about an application process")
    @Description("Returns a JSON representation of an application process.")
    public JSONObject getApplicationProcess(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
            ApplicationParam applicationParam,
            
            @Required
            @Description("Name of the process")
            @QueryParam("applicationProcess")
            ApplicationProcessParam applicationProcessParam)
            throws Exception {
        // The application is bound first, so that getValue looks the process name up within that
        // application.
        applicationProcessParam.setApplicationParam(applicationParam);
        ApplicationProcess appProc = applicationProcessParam.getValue();
        // Returns the BASIC JSON form, whereas createApplicationProcess returns the default toJSON
        // form.
        return ApplicationProcessResource.getInstance().toJSON(appProc, JSONOutputType.BASIC);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all application processes of an application")
    @Description("Returns a JSON representation of all application processes for a specific application.")
    public JSONArray getAllApplicationProcessesForApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
            ApplicationParam applicationParam)
            throws Exception {
        return ApplicationProcessResource.getInstance().getAllApplicationProcessesForApplication(applicationParam);
    }

    @PUT
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create an application process")
    @Template("APPLICATION_PROCESS_JSON_TEMPLATE")
    public JSONObject createApplicationProcess(
            String input)
            throws Exception {
        JSONObject appProc = new JSONObject();
        // rootActivity is checked before any other field, so a body without it fails before any
        // validation or lookup.
        JSONObject submittedJson = new JSONObject(input);
        JSONObject rootActivityJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");

        if (rootActivityJson == null) {
            throw new RuntimeException("Must provide 'rootActivity' for creating an application process.");
        }

        String applicationId = JSONUtilities.getStringFromJsonObject(submittedJson, "application");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // existingId is optional and is copied into the saved JSON only when it is non-empty.
        String existingId = JSONUtilities.getStringFromJsonObject(submittedJson, "existingId");

        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String invMagType = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryManagementType");
        String offlineAgentHandling = JSONUtilities.getStringFromJsonObject(submittedJson, "offlineAgentHandling");
        String requiredRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");
        // disableSnapshots is read as a string and passed on without being parsed to a boolean.
        String disableSnapshots = JSONUtilities.getStringFromJsonObject(submittedJson, "disableSnapshots");

        // These arrays are put into the saved JSON as read, without any checks on their contents.
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        JSONArray properties = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        JSONArray versionPresets = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPresets");

        // appProc holds only the chosen top-level fields. The root activity JSON stays apart until
        // after the save.
        if (!StringUtils.isEmpty(existingId)) {
            appProc.put("existingId", existingId);
        }

        // The required checks run in this order: application, name, inventory management type,
        // then offline agent handling. The first empty value throws its message. Description,
        // requiredRoleId and disableSnapshots may be absent.
        if (StringUtils.isEmpty(applicationId)) {
            throw new RuntimeException("Application id (or name) required.");
        }

        if (StringUtils.isEmpty(name)) {
            throw new RuntimeException("Name is required.");
        }

        if (StringUtils.isEmpty(invMagType)) {
            throw new RuntimeException("An inventory management type is required for creating an application process.");
        }

        if (StringUtils.isEmpty(offlineAgentHandling)) {
            throw new RuntimeException("It is required to specify how this process should" + "react to offline agents.");
        }

        // A name or an ID is resolved to an Application, so the saved JSON always carries the
        // application's ID even when the client sent a name.
        Application application = new ApplicationParam(applicationId).getValue();
        appProc.put("applicationId", application.getId())
                .put("name", name)
                .put("description", description)
                .put("inventoryManagementType", invMagType)
                .put("offlineAgentHandling", offlineAgentHandling)
                .put("requiredRoleId", requiredRoleId)
                .put("disableSnapshots", disableSnapshots)
                .put("propDefs", propDefs)
                .put("properties", properties)
                .put("versionPresets", versionPresets);

        // Save the process first, then attach the submitted root activity to its graph
        ApplicationProcess applicationProcess = ApplicationProcessResource.getInstance().saveApplicationProcessInternal(appProc.toString());

        // The activity graph comes from the process just saved, and fromJSON builds the root
        // activity against that graph.
        ActivityGraph existingActivityGraph = applicationProcess.getActivityGraph();
        Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson, existingActivityGraph);
        // assertValid runs before setRootActivity, so an invalid activity throws and the graph's
        // root is never replaced with it.
        new RootActivityValidator(rootActivity).assertValid();
        applicationProcess.getActivityGraph().setRootActivity(rootActivity);
        // The graph was changed in place on the saved object, so the process is flagged dirty only
        // after the new root is set.
        applicationProcess.getPersistenceData().setDirty(true);
        return ApplicationProcessResource.getInstance().toJSON(applicationProcess);
    }

    @DELETE
    @Path("/delete")
    public void deleteApplicationProcess(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
            ApplicationParam applicationParam,

            @Required
            @Description("Name of the application process")
            @QueryParam("processName")
            ApplicationProcessParam applicationProcessParam) {
        // As in getApplicationProcess, the application is bound before the process is resolved and
        // deleted.
        applicationProcessParam.setApplicationParam(applicationParam);
        ApplicationProcess appProc = applicationProcessParam.getValue();
        appProc.delete();
    }


    @GET
    @Path("/unfilledProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List properties that must be specified for a process")
    @Description("If a snapshot name or ID is specified, results include any component process steps which have some properties "
            + "marked to receive values later for a specific version based on the snapshot.")
    public JSONArray getApplicationProcessUnfilledProperties(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
            ApplicationParam applicationParam,

            @Required
            @Description("Name of the application process")
            @QueryParam("processName")
            ApplicationProcessParam applicationProcessParam,

            @Description("Name or ID of the snapshot (optional)")
            @QueryParam("snapshot")
            SnapshotParam snapshotParam,

            @Description("Get the properties based on if they were deployed to the specified environment (optional)")
            @QueryParam("environment")
            EnvironmentParam environmentParam)
            throws Exception {
        // Snapshot and environment are optional, so each is bound to the application only when it
        // is present.
        applicationProcessParam.setApplicationParam(applicationParam);
        if(snapshotParam != null){
            snapshotParam.setApplicationParam(applicationParam);
        }
        if(environmentParam!=null) {
            environmentParam.setApplicationParam(applicationParam);
        }

        JSONArray result = null;

        ApplicationProcess appProc = applicationProcessParam.getValue();
        UUID processId = appProc.getId();
        if (snapshotParam != null) {
            // An environment counts only when getOriginalParam is non-null. Supplying it alongside
            // a snapshot returns 400 with a plain-text message.
            if (environmentParam != null && environmentParam.getOriginalParam() != null) {
                throw new WebApplicationException(Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity("Cannot specify both snapshot and environment for this command; use one or neither.")
                        .type(MediaType.TEXT_PLAIN)
                        .build());
            }
            // Example: snapshot=S1 with no environment takes this branch and looks up by process
            // ID and snapshot. A request with only environment=E, or with neither, takes the else
            // branch, where environmentParam may be null.
            result = ApplicationProcessResource.getInstance().getUnfilledProperties(processId, snapshotParam);
        }
        else {
            result = ApplicationProcessResource.getInstance().getUnfilledProperties(processId, applicationParam, environmentParam);
        }

        return result;
    }
}
