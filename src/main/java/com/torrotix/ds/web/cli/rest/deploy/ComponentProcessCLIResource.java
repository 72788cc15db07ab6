/*
 * Exposes REST endpoints for reading and creating component processes. Reads resolve the
 * component, find the process by name, and render it (or its latest draft) as basic JSON through
 * ComponentProcessResource. Creation runs in two phases: it first saves a process built from the
 * scalar fields of the submitted JSON, then builds the activity graph from the submitted
 * rootActivity and attaches it to that process, or to its draft copy when safe edit is on. If the
 * second phase fails, the process saved in the first phase is deleted so no process is left
 * without its steps. COMPONENT_PROCESS_JSON_TEMPLATE shows clients the expected input shape.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/componentProcess")
@Summary("Resources for working with component processes.")
public class ComponentProcessCLIResource {

    /**
     * Used only to record a failed cleanup delete in createComponentProcess.
     */
    private static final Logger log = Logger.getLogger(ComponentProcessCLIResource.class);

    public static final JSONObject COMPONENT_PROCESS_JSON_TEMPLATE;
    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw, hence the try block.
        try {
            // The first edge has no "from", which makes "First step" the entry node of the graph;
            // the three edges chain First step, Second step and FINISH, each with type ALWAYS.
            JSONObject edge1 = new JSONObject()
                    .put("to", "First step")
                    .put("type", "ALWAYS")
                    .put("value", "");

            JSONObject edge2 = new JSONObject()
                    .put("to", "Second step")
                    .put("from", "First step")
                    .put("type", "ALWAYS")
                    .put("value", "");

            JSONObject edge3 = new JSONObject()
                    .put("to", "FINISH")
                    .put("from", "Second step")
                    .put("type", "ALWAYS")
                    .put("value", "");

            JSONArray edges = new JSONArray()
                    .put(edge1)
                    .put(edge2)
                    .put(edge3);

            // Each offset's "name" must match a child's "name" below so the layout position
            // applies to that step; x and y are stored as strings.
            JSONObject offset1 = new JSONObject()
                    .put("name", "First step")
                    .put("x", "-65")
                    .put("y", "90");

            JSONObject offset2 = new JSONObject()
                    .put("name", "Second step")
                    .put("x", "-70")
                    .put("y", "210");

            JSONObject offset3 = new JSONObject()
                    .put("name", "FINISH")
                    .put("x", "-60")
                    .put("y", "450");

            JSONArray offsets = new JSONArray()
                    .put(offset1)
                    .put(offset2)
                    .put(offset3);

            // First Step

            JSONObject properties1 = new JSONObject()
                    .put("directoryOffset", ".")
                    .put("artifactSetBaseDir", "")
                    .put("fileIncludePatterns", "**/*")
                    .put("fileExcludePatterns", "")
                    .put("syncMode", true)
                    .put("fullVerification", true)
                    .put("setFileExecuteBits", false)
                    .put("verifyFileIntegrity", false)
                    .put("repositoryUrl", "${p:server.url}/vfs")
                    .put("repositoryId", "${p:component/code_station/repository}")
                    .put("label", "${p:version.name}")
                    .put("serverUrl", "${p:server.url}")
                    .put("compId", "${p:component.id}")
                    .put("resId", "${p:resource.id}");

            // The Download Artifacts step; its properties use ${p:...} references such as
            // ${p:version.name}, which are left unresolved here and stored as text.
            JSONObject child1 = new JSONObject()
                    .put("allowFailure", false)
                    .put("useImpersonation", false)
                    .put("showHidden", false)
                    .put("impersonationUseSudo", false)
                    .put("commandName", "Download Artifacts")
                    .put("pluginName", "Versioned File Storage")
                    .put("pluginVersion", 16)
                    .put("type", "plugin")
                    .put("name", "First step")
                    .put("children", new JSONArray())
                    .put("properties", properties1);

            // Second Step

            JSONObject properties2 = new JSONObject()
                    .put("directoryOffset", ".")
                    .put("shellInterpreter", "")
                    .put("scriptBody", "echo \"Hello World\"")
                    .put("runAsDaemon", false)
                    .put("outputFile", "");

            // The shell step; its scriptBody echoes a fixed greeting as a placeholder script.
            JSONObject child2 = new JSONObject()
                    .put("allowFailure", false)
                    .put("useImpersonation", false)
                    .put("showHidden", false)
                    .put("impersonationUseSudo", false)
                    .put("commandName", "Shell")
                    .put("pluginName", "Shell")
                    .put("pluginVersion", 3)
                    .put("type", "plugin")
                    .put("name", "Second step")
                    .put("children", new JSONArray())
                    .put("properties", properties2);

            // Finish step

            JSONObject child3 = new JSONObject()
                    .put("type", "finish")
                    .put("name", "FINISH")
                    .put("children", new JSONArray());

            // Children are listed in the same order as the edges and offsets, ending with the
            // finish node that the last edge targets.
            JSONArray children = new JSONArray()
                    .put(child1)
                    .put(child2)
                    .put(child3);

            // The graph node is the container whose edges, offsets and children make up the whole
            // process flow.
            JSONObject rootActivity = new JSONObject()
                    .put("type", "graph")
                    .put("name", "GRAPH")
                    .put("edges", edges)
                    .put("offsets", offsets)
                    .put("children", children)
                    .put("layoutMode", "auto");

            // "takesVersion" and "active" hold descriptive strings here, not booleans, because the
            // template documents the fields. createComponentProcess reads takesVersion as a
            // boolean and never reads "active", "configActionType" or "propDefs".
            COMPONENT_PROCESS_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the component process")
                    .put("component", "Component ID")
                    .put("description", "Description. This template includes two steps: Download Artifacts and Run Shell as a good starting point for your component process.")
                    .put("defaultWorkingDir", "${p:resource/work.dir}/${p:component.name}")
                    .put("takesVersion", "Specify true for a deployment or rollback process; specify false for an operational (no version needed) process")
                    .put("inventoryActionType", "ADD")
                    .put("status", "Active")
                    .put("configActionType", "ADD")
                    .put("active", "true")
                    .put("propDefs", new JSONArray())
                    .put("rootActivity", rootActivity);

        }
        catch (JSONException e) {
            // Rethrowing unchecked makes class initialization fail, so the class cannot load with
            // a null template.
            throw new RuntimeException(e);
        }
    }

    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about a component process")
    @Description("This command returns a JSON representation of a component process.")
    public JSONObject getComponentProcess(
            @Required
            @Description("Name or ID of the component")
            @QueryParam("component")
                ComponentParam componentParam,

            @Required
            @Description("Name or ID of the component process")
            @QueryParam("componentProcess")
                String componentProcessName,

            @Description("Whether to get the latest draft process. Default is false")
            @QueryParam("draft")
                boolean isDraft)
        throws Exception {
        // ComponentParam turns the "component" query value, a name or an ID, into a Component.
        Component component = componentParam.getValue();

        ComponentProcessFactory compProcFactory = getComponentProcessFactory();
        // The process is looked up by name within the resolved component, so two components can
        // each have a process with the same name.
        ComponentProcess comProc = compProcFactory.getComponentProcessForName(component, componentProcessName);

        // Draft lookup goes through the ID of the process found by name, so the named process must
        // exist even when only its draft is wanted.
        if (isDraft) {
            ComponentProcess draftProc = compProcFactory.getDraftComponentProcessForId(comProc.getId());
            return ComponentProcessResource.getInstance().toJSON(draftProc, JSONOutputType.BASIC);
        }

        return ComponentProcessResource.getInstance().toJSON(comProc, JSONOutputType.BASIC);
    }

    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a new component process")
    @Template("COMPONENT_PROCESS_JSON_TEMPLATE")
    public JSONObject createComponentProcess(String input)
        throws Exception {

        // A new object is built from a subset of the submitted fields rather than passing the
        // input through, so any other keys in the input are dropped. rootActivity is handled
        // separately after the save.
        JSONObject compProc = new JSONObject();
        JSONObject submittedJson = new JSONObject(input);

        // rootActivity is checked before anything is saved, so a missing graph fails the request
        // without creating a process.
        JSONObject rootActivityJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");
        if (rootActivityJson == null) {
            throw new RuntimeException("Must provide 'rootActivity' for creating a component process.");
        }

        // Obtain properties from submittedJson
        String componentId = JSONUtilities.getStringFromJsonObject(submittedJson, "component");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defWorkDir = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        String status = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        String invActType = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryActionType");

        // Empty strings are rejected like missing values.
        if (componentId == null || "".equals(componentId)) {
            throw new RuntimeException("Component id (or name) required.");
        }
        // Like the component check, this runs before any lookup or save.
        if (name == null || "".equals(name)) {
            throw new RuntimeException("Name is required for the component process.");
        }

        // The value is first tried as a component name and only then parsed as a UUID; for example
        // "web-app" resolves by name, while an unmatched value is passed to UUIDUtil.fromString.
        Component component = getComponentFactory().getComponentForName(componentId);
        if (component == null) {
            component = getComponentFactory().getComponentForId(UUIDUtil.fromString(componentId));
        }

        // The resolved component's ID is stored, not the name or ID string the client sent.
        compProc
                .put("componentId", component.getId())
                .put("name", name)
                .put("description", description)
                .put("defaultWorkingDir", defWorkDir)
                .put("takesVersion", takesVersion)
                .put("inventoryActionType", invActType)
                .put("status", status);
                // Not setting propDefs

        ComponentProcess componentProcess = ComponentProcessResource.getInstance().saveComponentProcessInternal(compProc.toString());

        // Everything after the save is in this try so that any failure while attaching activities
        // removes the process just saved.
        try {
            ComponentProcess processToSet = null;
            // With safe edit on, the activity graph goes onto the draft copy found at "draft/"
            // plus the saved process's path, looked up with -1 as the second argument; otherwise
            // it goes onto the saved process itself.
            if (SystemConfiguration.getInstance().isSafeEditEnabled()) {
                processToSet = getComponentProcessFactory().getComponentProcessForPath("draft/"
                        + componentProcess.getProcessPath(), -1);
            } else {
                processToSet = componentProcess;
            }

            // The existing graph is passed so the new activities are built within the graph that
            // will hold them.
            ActivityGraph existingActivityGraph = processToSet.getActivityGraph();
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson, existingActivityGraph);
            processToSet.getActivityGraph().setRootActivity(rootActivity);
            // Marking the process dirty is what flags the changed graph for persistence; without
            // it the graph change may not be written.
            processToSet.getPersistenceData().setDirty(true);
        }
        catch (Exception e) {
            // Delete failures are caught and logged so they do not hide the original exception,
            // which is what the caller sees.
            try {
                ComponentProcessResource.getInstance().deleteComponentProcess(componentProcess.getId());
            }
            catch (Exception deleteException) {
                // log it and rethrow the original failure below
                log.error("Failed to delete component process after failing to create process activities.", 
                        deleteException);
            }

            // wrap as runtimeException
            throw new RuntimeException(e);
        }

        // Returns the process from the first save, not the draft copy, even when safe edit is on.
        return ComponentProcessResource.getInstance().toJSON(componentProcess);
    }

    /**
     * Looked up from FactoryLookup on every call rather than cached in a field.
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

}
