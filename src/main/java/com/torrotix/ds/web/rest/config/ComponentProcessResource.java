/*
 * Exposes component processes over REST under /deploy/componentProcess: reading them as JSON,
 * editing their metadata, activities and property definitions, and handling activation, deletion,
 * promotion and locks. Every lookup and change goes through factories reached from FactoryLookup
 * on each call, so the resource keeps no state of its own between requests. When safe edit is
 * enabled, metadata and activity saves go to the draft copy of a process, and the draft must not
 * be read-only because of a lock. Most edits compare a client-supplied relative version with the
 * stored one and refuse to change anything when they differ. Direct edits to the property sheet
 * set the persistence data dirty so that the change is stored.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.PromotedComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLock;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.web.cli.rest.deploy.PropDefAPIHelper;
import com.torrotix.ds.web.cli.rest.deploy.PropSheetDefAPIHelper;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.ComponentProcessParam;
import com.torrotix.ds.web.param.deploy.DraftComponentProcessParam;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The four overridden get...JSON methods each build one view of a process (basic, linked,
 * extended, export), and restore turns an id into a process; the inherited toJSON and
 * restoreToJSON helpers combine these according to the output types the caller asks for.
 */
@Path("/deploy/componentProcess")
public class ComponentProcessResource extends AbstractResource<ComponentProcess>{
    /**
     * Used only for trace messages when a submitted version does not match the stored one.
     */
    private static final Logger log = Logger.getLogger(ComponentProcessResource.class);

    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a new plain instance on every call instead of a container-managed one, so fields
     * injected by JAX-RS, such as uriInfo, are null on the returned object.
     */
    public static ComponentProcessResource getInstance() {
        return new ComponentProcessResource();
    }

	/**
	 * Builds the flat view: the process's own settings plus persistence data (version count,
	 * relative version, commit, path and deleted flag). getExportJSON starts from this object and
	 * then strips the identity and version keys.
	 */
	@Override
	protected JSONObject getBasicJSON(ComponentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("defaultWorkingDir", target.getDefaultWorkingDir());
        result.put("takesVersion", target.isTakesVersion());
        result.put("inventoryActionType", target.getInventoryActionType());
        result.put("status", target.getStatus());
        result.put("configActionType", target.getConfigActionType());
        result.put("active", target.isActive());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());
        result.put("deleted", target.getPersistenceData().isDeleted());
        return result;
	}
	/**
	 * Adds related objects: the owning component and component template, each at BASIC plus
	 * SECURITY detail, the required role id, and the lock state for the current user.
	 */
	@Override
	protected JSONObject getLinkedJSON(ComponentProcess target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("component", ComponentResource.getInstance().toJSON(
        		target.getComponent(), 
        		JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("componentTemplate", ComponentTemplateResource.getInstance().toJSON(
        		target.getComponentTemplateAsAdmin(), 
        		JSONOutputType.BASIC, JSONOutputType.SECURITY));
    	result.put("requiredRoleId", target.getRequiredRoleId());
		// A null lock means the process is unlocked. In that case only "locked": false is written,
		// and the lockedBy and currentUserIsLockOwner keys are left out entirely rather than set
		// to empty values.
		ProcessLock lock = getProcessLockFactory().getLockForProcessId(target.getId());
		result.put("locked", lock != null);
		if (lock != null) {
			result.put("lockedBy", lock.getUserHoldingLock().getDisplayName());
			// True only when the user who holds the lock equals the user of the current request,
			// which lets a client tell its own lock apart from someone else's.
			result.put("currentUserIsLockOwner", UserLookup.getUser().equals(lock.getUserHoldingLock()));
		}
        return result;
	}
	/**
	 * Builds the detail view used by the editor: property definitions with process-scoped HTTP
	 * value URLs, unfilled properties and secrets for both the process and its draft (when one
	 * exists), the root activity, and, for drafts, whether a promotion is pending.
	 */
	@Override
	protected JSONObject getExtendedJSON(ComponentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        
        //propSheetDef
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        result.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(target.getPropSheetDef()));
        // A relative URL that matches the testHttpPropDefValues endpoint of this resource; for a
        // process id X it reads rest/deploy/componentProcess/X/propDefs/resolveHttpValues.
        String testHttpValuesUrl = "rest/deploy/componentProcess/"+target.getId().toString()+"/propDefs/resolveHttpValues";
        // JSONObject.put returns the same object, so this stores the propSheetDef JSON again under
        // the same key, now with resolveHttpValuesUrl added to it.
        result.put("propSheetDef", result.getJSONObject("propSheetDef")
                .put("resolveHttpValuesUrl", testHttpValuesUrl));
        // Gives each property definition its own URL by appending its name, which matches
        // resolveHttpPropDefValues; a definition named port gets
        // .../propDefs/resolveHttpValues/port.
        for (int i = 0; i < result.getJSONArray("propDefs").length() ; i++) {
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            propDef.put("resolveHttpValuesUrl", testHttpValuesUrl+"/"+propDef.getString("name"));
        }

        // Looks up the draft with the same id as target; null when no draft exists, and in that
        // case the unfilledDraft* keys below are not written.
        DraftComponentProcess targetDraft = getComponentProcessFactory().getDraftComponentProcessForId(target.getId());
        
        //unfilledProperties
        JSONArray unfilledPropsJson = getUnfilledProperties(target, testHttpValuesUrl);
        result.put("unfilledProperties", unfilledPropsJson);
        // Each secret prompt is turned into JSON and gathered into one JSONArray by the collector;
        // an empty result gives an empty array, not a missing key.
        result.put("unfilledSecrets", target.getUnfilledSecrets(null, new HashSet<>()).stream()
                .map(SecretPrompt::toJSON)
                .collect(JSONUtilities.arrayCollector()));
        
        // The draft's unfilled properties and secrets are reported separately, so a client can
        // compare what the promoted version and the draft still need.
        if (targetDraft != null) {
            JSONArray unfilledDraftPropsJson = getUnfilledProperties(targetDraft, testHttpValuesUrl);
            result.put("unfilledDraftProperties", unfilledDraftPropsJson);
            result.put("unfilledDraftSecrets", targetDraft.getUnfilledSecrets(null, new HashSet<>()).stream()
                    .map(SecretPrompt::toJSON)
                    .collect(JSONUtilities.arrayCollector()));
        }
        
        //activities
        ActivityGraph graph = target.getActivityGraph();
        // A graph with no root activity produces no rootActivity key at all.
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            // A root that is not a GraphActivity is upgraded in place. The root is then read again
            // because the upgrade can install a different root object.
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }
        // promotionPending is written only when the target is itself a draft; for a promoted
        // process the key is missing.
        if (target instanceof DraftComponentProcess) {
            result.put("promotionPending", getComponentProcessPromotionFactory().isPromotionPending((DraftComponentProcess) target));
        }
        return result;
	}
	
	/**
	 * Flattens the unfilled-property tree into one JSON array. Any entry whose HTTP value URL
	 * points at the generic property/propSheetDef endpoints is redirected to this resource's
	 * endpoint for the same property name, so its values resolve in the context of the process.
	 * Entries with no URL, or with another URL, are left as they are.
	 */
	private JSONArray getUnfilledProperties(ComponentProcess target, String testHttpValuesUrl) throws Exception {
	    PropSheetDefTree unfilledProperties = target.getUnfilledProperties();
        JSONArray unfilledPropertiesJson = getPropSheetDefTreeResource().getFlatPropDefArray(unfilledProperties);
        for (int i = 0; i < unfilledPropertiesJson.length(); i++) {
            JSONObject unfilledPropertyJson = unfilledPropertiesJson.getJSONObject(i);
            String resolveHttpValuesUrl = JSONUtilities.getStringFromJsonObject(unfilledPropertyJson, "resolveHttpValuesUrl");
            // Example: an entry named region whose URL contains property/propSheetDef/ is
            // rewritten to testHttpValuesUrl + "/region"; an entry with a null URL is skipped.
            if (resolveHttpValuesUrl != null && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                unfilledPropertyJson.put("resolveHttpValuesUrl", testHttpValuesUrl+"/"+unfilledPropertyJson.getString("name"));
            }
        }
        return unfilledPropertiesJson;
	}
	
	/**
	 * Builds a portable export. It starts from the basic view, removes the id and the version and
	 * commit data, replaces the role id with the role name, and adds property definitions and
	 * activities in export form. updateProcessFromJson turns the role name back into an id when
	 * the export is imported.
	 */
	@Override
	protected JSONObject getExportJSON(ComponentProcess target) throws Exception {
        JSONObject result = getBasicJSON(target);
        
        // export the name trimmed, empty if there is none
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        
        result.remove("id");
        result.remove("versionCount");
        result.remove("version");
        result.remove("commit");
        result.remove("componentRoleId");
        
        // convert security role Id to name
        String requiredRoleIdString = target.getRequiredRoleId();
        // The role name is written only when the id is non-empty and still resolves to a role. An
        // id that no longer resolves gives no requiredRoleName key, and an import then sets the
        // required role to null.
        if (StringUtils.isNotEmpty(requiredRoleIdString)) {
            Role userRole = FactoryLookup.getRoleFactory().getRoleById(requiredRoleIdString);
            if (userRole != null) {
                result.put("requiredRoleName", userRole.getName());
            }
        }
        
        // When the process has no property sheet, the propDefs key is left out of the export.
        PropSheetDef propSheetDef = target.getPropSheetDef();
        // propSheetDef
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance().toJSON(propSheetDef.getPropDefList(),
                    new JSONOutputFormatter[] {JSONOutputType.EXPORT}));
        }
        
        //activities
        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            // Unlike the extended view, this uses the overload that also receives the owning
            // process and a true flag.
            result.put("rootActivity", ActivityResource.getInstance().toJSON(target, activity, true));
        }

        return result;
	}
	
	/**
	 * Only UUID ids are accepted; any other id type fails with an IllegalArgumentException that
	 * names the class it was given.
	 */
	@Override
	public ComponentProcess restore(Object id) {
        if (id instanceof UUID) {
            ComponentProcess result = getComponentProcessFactory().getComponentProcessForId((UUID)id);
            return result;
        } else {
            throw new IllegalArgumentException("Invalid ID type: "+id.getClass());
        }
	}
	
    /**
     * Loads one version of a process. The component query parameter is optional and lets the
     * lookup resolve relative to a given component.
     */
    @GET
    @Path("/{componentProcessId}/{version}")
    @Produces("application/json")
    public JSONObject getComponentProcess(@PathParam("componentProcessId") ComponentProcessParam componentProcessParam, 
                                          @PathParam("version") Integer version,
                                          @QueryParam("component") ComponentParam componentParam) throws Exception {
    	// Both setters must run before getValue, because the param object resolves the process
    	// from the component and version given to it.
    	componentProcessParam.setComponentParam(componentParam);
    	componentProcessParam.setVersion(version);
        ComponentProcess componentProcess = componentProcessParam.getValue();
        return getComponentProcessJson(componentProcess);
    }
    
    /**
     * Returns the draft with the given id and version in the same full JSON view as the promoted
     * endpoint, with its plugin steps upgraded first.
     */
    @GET
    @Path("/draft/{componentProcessId}/{version}")
    @Produces("application/json")
    public JSONObject getDraftComponentProcess(@PathParam("componentProcessId") UUID componentProcessId, 
                                          @PathParam("version") Integer version) throws Exception {
       ComponentProcess componentProcess = 
               getComponentProcessFactory().getDraftComponentProcessForId(componentProcessId, version);
       return getComponentProcessJson(componentProcess);
    }
    
    // activity tree without a process, so the manual task step is left out
    @GET
    @Path("/activityTree")
    @Produces("application/json")
    public JSONArray getComponentProcessActivityTree() throws Exception {
        // A null process id tells the overload to leave out the Manual Task step.
        return getComponentProcessActivityTree(null);
    }

    /**
     * Builds the step palette shown in the process designer. The top level holds, in this order: a
     * Finish item, a Utility Steps folder, every top-level entry of the plugin command tree, and
     * then whatever the copied-activity and resource-discovery resources add. Display names are
     * translated, while paths and types stay fixed strings.
     */
    @GET
    @Path("/{componentProcessId}/activityTree")
    @Produces("application/json")
    public JSONArray getComponentProcessActivityTree(@PathParam("componentProcessId") UUID componentProcessId) 
    throws Exception {

        if (componentProcessId != null) {
            getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        }
        
        JSONArray result = new JSONArray();
        
        // The Finish item gets a new random id on every request, so ids are not stable between two
        // calls.
        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        endTask.put("id", UUID.randomUUID().toString());
        result.put(endTask);
        
        JSONArray utilitySteps = new JSONArray();
        // The children array is added to the folder while still empty and filled afterwards. This
        // works because the folder holds a reference to the same JSONArray object.
        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", "/Utility Steps");
        result.put(utilityFolder);
        
        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", "/Utility Steps/Acquire Lock");
        utilitySteps.put(acquireLock);
        
        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", "/Utility Steps/Release Lock");
        utilitySteps.put(releaseLock);
        
        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", "/Utility Steps/Set Status");
        utilitySteps.put(setStatusTask);
        
        JSONObject addWarningTask = new JSONObject();
        addWarningTask.put("type", "addWarning");
        addWarningTask.put("name", TranslateUtil.getInstance().getValue("Add Warning"));
        addWarningTask.put("path", "/Utility Steps/Add Warning");
        utilitySteps.put(addWarningTask);
        
        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", "/Utility Steps/Switch Task");
        utilitySteps.put(switchTask);
        
        //Add join step
        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", "/Utility Steps/Join");
        utilitySteps.put(joinTask);
        
        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", "/Utility Steps/Note");
        utilitySteps.put(noteTask);

        // Manual Task is offered only when a process id is given; the no-argument endpoint passes
        // null and so never includes it.
        if (componentProcessId != null) {
            JSONObject manualTask = new JSONObject();
            manualTask.put("type", "componentManualTask");
            manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
            manualTask.put("path", "/Utility Steps/Manual Task");
            utilitySteps.put(manualTask);
        }
        
        JSONObject addInventory = new JSONObject();
        addInventory.put("type", "addResourceInventory");
        addInventory.put("name", TranslateUtil.getInstance().getValue("Add Inventory Status"));
        addInventory.put("path", "/Utility Steps/Add Inventory Status");
        utilitySteps.put(addInventory);
        
        JSONObject removeInventory = new JSONObject();
        removeInventory.put("type", "removeResourceInventory");
        removeInventory.put("name", TranslateUtil.getInstance().getValue("Remove Inventory Status"));
        removeInventory.put("path", "/Utility Steps/Remove Inventory Status");
        utilitySteps.put(removeInventory);
        
        JSONObject componentProcessTask = new JSONObject();
        componentProcessTask.put("type", "componentProcess");
        componentProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Component Process"));
        componentProcessTask.put("path", "/Utility Steps/Run Component Process");
        utilitySteps.put(componentProcessTask);
        
        JSONObject genericProcessTask = new JSONObject();
        genericProcessTask.put("type", "runProcess");
        genericProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        genericProcessTask.put("path", "/Utility Steps/Run Generic Process");
        utilitySteps.put(genericProcessTask);
        
        // The plugin tree entries are copied one by one into the top-level array, not nested under
        // a folder.
        JSONArray allPluginSteps = CommandResource.getInstance().getPluginCommandTree();
        for (int i = 0; i < allPluginSteps.length(); i++) {
            result.put(allPluginSteps.get(i));
        }
        
        // The step types plugin and componentProcess are passed as extra acceptable types,
        // together with a one-element set holding APPLICATION, when copied activities are added.
        HashSet<String> additionalAcceptableStepTypes = new HashSet<String>();
        additionalAcceptableStepTypes.add("plugin");
        additionalAcceptableStepTypes.add("componentProcess");
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result, additionalAcceptableStepTypes, Collections.singleton("APPLICATION"));
        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result); 

        return result; 
    }
    
    
    /**
     * Lists the commit history of a process. The version number is the 1-based position of each
     * commit in the list from getCommits, so the third commit in that list is reported as version
     * 3.
     */
    @GET
    @Path("/{componentProcessId}/changelog")
    @Produces("application/json")
    public JSONArray getComponentProcessChangelog(@PathParam("componentProcessId") UUID componentProcessId) throws Exception {
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
                
        JSONArray result = new JSONArray();
        
        List<Commit> commits = getComponentProcessFactory().getCommits(componentProcess);
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            long commitId = commit.getId();
            String committer = commit.getUser();
            // The committer's display name is used when a user with that name exists; otherwise
            // the stored committer name is returned unchanged.
            SecurityUser user = FactoryLookup.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();
            JSONObject historyEntry = new JSONObject();
            historyEntry.put("version", Long.valueOf(counter));
            historyEntry.put("commitId", Long.valueOf(commitId));
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            }
            else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", Long.valueOf(commitTime));
            historyEntry.put("comment", comment);
            result.put(historyEntry);
        }
        
        return result;
    }
    
    /**
     * Sets the active flag to false and returns an empty JSON object. There is no version check,
     * so it applies whatever version the client last saw.
     */
    @PUT
    @Path("/{componentProcessId}/inactivate")
    @Produces("application/json")
    public JSONObject inactivateComponentProcess(@PathParam("componentProcessId") UUID componentProcessId) {
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        componentProcess.setActive(false);
        return new JSONObject();
    }
    
    /**
     * The counterpart of inactivate: it sets the active flag to true, again with no version check,
     * and returns an empty object.
     */
    @PUT
    @Path("/{componentProcessId}/activate")
    @Produces("application/json")
    public JSONObject activateComponentProcess(@PathParam("componentProcessId") UUID componentProcessId) {
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        componentProcess.setActive(true);
        return new JSONObject();
    }
    
    /**
     * Saves the activity graph from the request body. A componentProcessVersion header of -1 skips
     * the conflict check. Any other value must equal the stored relative version; for example, 4
     * against a stored 5 returns 409 CONFLICT and saves nothing.
     */
    @PUT
    @Path("/{componentProcessId}/saveActivities")
    @Produces("application/json")
    public Response saveActivities(
        @PathParam("componentProcessId") ComponentProcessParam componentProcessParam,
        @HeaderParam("componentProcessVersion") int componentProcessVersion,
        @HeaderParam("component") ComponentParam componentParam,
        String input) throws Exception {
        ComponentProcess componentProcess;
        
        // With safe edit on, the same original path value is re-parsed as a draft parameter, so
        // the save goes to the draft. The save is refused when the draft is read-only because of a
        // lock.
        if (SystemConfiguration.getInstance().isSafeEditEnabled()) {
            DraftComponentProcessParam draftComponentProcessParam = 
                            new DraftComponentProcessParam(componentProcessParam.getOriginalParam());
        
            draftComponentProcessParam.setComponentParam(componentParam);
            componentProcess = draftComponentProcessParam.getValue();
            assertNotBlockedByLock(componentProcess);
        }
        else {
            componentProcessParam.setComponentParam(componentParam);
            componentProcess = componentProcessParam.getValue();
        }
        Response response;
        if (componentProcessVersion != -1 && 
                        componentProcess.getPersistenceData().getRelativeVersion() != componentProcessVersion) {
            response = Response.status(Response.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            // optString returns an empty string when the body has no comment, so a commit comment
            // is always passed, even if it is empty.
            String comment = submittedJson.optString("comment");
            getComponentProcessFactory().saveActivities(componentProcess, submittedJson, comment);
            response = Response.ok().build();
        }
        return response;
    }
    
    /**
     * Creates or updates the process described by the request body and returns it with BASIC and
     * LINKED detail.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveComponentProcess(String input) throws Exception {
        ComponentProcess componentProcess = saveComponentProcessInternal(input);
        
        return toJSON(componentProcess, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    /**
     * Parses the submitted JSON and chooses between creating and updating: a missing existingId
     * creates a new process under the given component or template, and a present one updates that
     * process after a version check. The component is looked up only when componentId is present.
     */
    public ComponentProcess saveComponentProcessInternal(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        Component component = null;
        if (componentId != null) {
            component = getComponentFactory().getComponentForId(componentId);
        }
        
        UUID componentTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentTemplateId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defaultWorkingDir = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        InventoryChange.ChangeType type = 
            JSONUtilities.getEnumFromJsonObject(submittedJson, InventoryChange.ChangeType.class, "inventoryActionType");
        String status = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        InventoryChange.ChangeType configType = 
            JSONUtilities.getEnumFromJsonObject(submittedJson, InventoryChange.ChangeType.class, "configActionType");
        String requiredRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");
        
        // An inventory action type needs an inventory status. For example, type ADD with an empty
        // status fails with the message naming Deployment, and any other type names Uninstall.
        if (type != null && StringUtils.isEmpty(status)) {
            String selectedValue;
            if (type == InventoryChange.ChangeType.ADD) {
                selectedValue = "Deployment";
            }
            else {
                selectedValue = "Uninstall";
            }
            throw new TranslatableException("Inventory Status is required for Component Process with type '%s'.", 
                selectedValue);
        }
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ComponentProcess componentProcess = null;
        if (existingId == null) {
            componentProcess = saveNewComponentProcess(component, componentTemplateId, name, description,
                defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);
        }
        else {
            // Only updates read the client's version; it is compared with the stored relative
            // version in updateExistingComponentProcess.
            int componentProcessVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "componentProcessVersion");
            componentProcess = updateExistingComponentProcess(existingId, componentProcessVersion, name, description, defaultWorkingDir,
                takesVersion, requiredRoleId, type, status, configType);
        }
        
        return componentProcess;
    }
    
    /**
     * Shared by the promoted and the draft endpoints, which differ only in how they find the
     * process.
     */
    private JSONArray getPropDefsInternal(ComponentProcess componentProcess) throws Exception {
        return PropSheetDefResource.getInstance().getPropDefs(componentProcess.getPropSheetDef());
    }

    @GET
    @Path("/{componentProcessId}/{version}/propDefs")
    @Produces("application/json")
    public Response getPropDefs(@PathParam("componentProcessId") UUID componentProcessId, @PathParam("version") Integer version) throws Exception {
        // Fetches the given version of the process rather than the latest one.
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId, version);
        JSONArray propDefJsonArray = getPropDefsInternal(componentProcess);
        return JSONUtilities.jsonArrayToResponse(propDefJsonArray);
    }
    
    @GET
    @Path("/draft/{componentProcessId}/{version}/draftPropDefs")
    @Produces("application/json")
    public Response getDraftPropDefs(@PathParam("componentProcessId") UUID draftComponentProcessId, @PathParam("version") Integer version) throws Exception {
        // Same as getPropDefs, but reads the property definitions of the given draft version.
        ComponentProcess draftComponentProcess = getComponentProcessFactory().getDraftComponentProcessForId(draftComponentProcessId, version);
        JSONArray draftPropDefJsonArray = getPropDefsInternal(draftComponentProcess);
        return JSONUtilities.jsonArrayToResponse(draftPropDefJsonArray);
    }
    
    /**
     * Adds or changes one property definition. The submitted componentProcessVersion must equal
     * the stored relative version, or nothing changes. The helper returns the definition to edit
     * in the process's property sheet, and the submitted values are then applied to it. The
     * process JSON is built before the dirty flag is set, and the flag is what marks the change
     * for storage.
     */
    private JSONObject savePropDefsInternal(ComponentProcess componentProcess, String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        int componentProcessVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "componentProcessVersion");

        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", " + 
                componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not added. This process has been modified since you opened it. "
                + "Refresh the page before making changes.");
        }
        
        PropSheetDef group = componentProcess.getPropSheetDef();
        PropDef propDef = PropDefAPIHelper.getInstance().getOrCreatePropDefInGroup(group, submittedJson);
        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);
        
        JSONObject result = toJSON(componentProcess);
        componentProcess.getPersistenceData().setDirty(true);
        return result;
    }
    
    @PUT
    @Path("/{componentProcessId}/savePropDef")
    @Produces("application/json")
    public JSONObject savePropDef(@PathParam("componentProcessId") UUID componentProcessId, String input) throws Exception {
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        return savePropDefsInternal(componentProcess, input);
    }
    
    /**
     * Delegates a batch property update to the shared helper. The key name componentProcessVersion
     * tells the helper which field of the JSON carries the client's version.
     */
    @PUT
    @Path("/{componentProcessId}/savePropDefValuesFromBatch")
    @Produces("application/json")
    public Response updateAllPropDefFromBatch(
            @PathParam("componentProcessId") ComponentProcessParam processParam,
                                                JSONObject json)
    throws Exception {
        ComponentProcess process = processParam.getValue();
        PropSheetDefAPIHelper helper = PropSheetDefAPIHelper.getInstance();
        return helper.updateAllPropDefFromBatchString(process, "componentProcessVersion", json);
    }
    
    /**
     * The draft form of the batch update; the path id is resolved through a draft parameter, so
     * the change goes to the draft.
     */
    @PUT
    @Path("/{componentProcessId}/saveDraftPropDefValuesFromBatch")
    @Produces("application/json")
    public Response updateDraftAllPropDefFromBatch(
            @PathParam("componentProcessId") DraftComponentProcessParam componentProcessParam,
                                                JSONObject json)
    throws Exception {
        ComponentProcess componentProcess = componentProcessParam.getValue();
        PropSheetDefAPIHelper helper = PropSheetDefAPIHelper.getInstance();
        return helper.updateAllPropDefFromBatchString(componentProcess, "componentProcessVersion", json);
    }
    
    /**
     * Resolves the draft by id alone and then applies the same version-checked save as
     * savePropDef.
     */
    @PUT
    @Path("/draft/{componentProcessId}/saveDraftPropDef")
    @Produces("application/json")
    public JSONObject saveDraftPropDef(@PathParam("componentProcessId") UUID draftComponentProcessId, String input) throws Exception {
        ComponentProcess draftComponentProcess = getComponentProcessFactory().getDraftComponentProcessForId(draftComponentProcessId);
        return savePropDefsInternal(draftComponentProcess, input);
    }
    

    /**
     * Moves a property definition from one position in the sheet to another, for example move(0,
     * 2). There is no version check, and the process is marked dirty so the new order is stored.
     */
    @PUT    
    @Path("/{componentProcessId}/movePropDef/{fromIndex}/{toIndex}")
    @Produces("application/json")
    public Response movePropDef(
            @PathParam("componentProcessId") UUID componentProcessId, 
            @PathParam("fromIndex") int from,
            @PathParam("toIndex") int to) {
        
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        PropSheetDef group = componentProcess.getPropSheetDef();
        
        group.move(from,  to);        
        componentProcess.getPersistenceData().setDirty(true);
        
        return Response.ok().build();
    }
    
    /**
     * The draft counterpart of movePropDef, with the same lack of a version check.
     */
    @PUT
    @Path("/{componentProcessId}/moveDraftPropDef/{fromIndex}/{toIndex}")
    @Produces("application/json")
    public Response moveDraftPropDef(
            @PathParam("componentProcessId") UUID componentProcessId, 
            @PathParam("fromIndex") int from,
            @PathParam("toIndex") int to) {
        
        ComponentProcess componentProcess = getComponentProcessFactory().getDraftComponentProcessForId(componentProcessId);
        PropSheetDef group = componentProcess.getPropSheetDef();
        
        group.move(from,  to);        
        componentProcess.getPersistenceData().setDirty(true);
        
        return Response.ok().build();
    }
    
    /**
     * Removes a property by name after the version check. When no property has that name nothing
     * is removed, yet the process is still marked dirty.
     */
    private void deletePropDefsInternal(
            ComponentProcess componentProcess, int componentProcessVersion, String propertyName) throws Exception {
        
        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", " + 
                componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not removed. This process has been modified since you opened it. "
                + "Refresh the page before making changes.");
        }
        
        PropSheetDef group = componentProcess.getPropSheetDef();
        PropDef propDef = group.getPropDef(propertyName);
        
        if (propDef != null) {
            group.removePropDef(propDef);
        }
        
        componentProcess.getPersistenceData().setDirty(true);
    }

    /**
     * Older URL form that carries the property name in the path; the .+ pattern lets the name
     * include slashes. It delegates to the query-parameter form.
     */
    @Deprecated
    @DELETE
    @Path("/{componentProcessId}/deletePropDef/{propName:.+}")
    public void deletePropDefOld(@PathParam("componentProcessId") UUID componentProcessId,
                              @HeaderParam("componentProcessVersion") int componentProcessVersion,
                              @PathParam("propName") String propName) throws Exception {
        deletePropDef(componentProcessId, componentProcessVersion, propName);
    }

    /**
     * Removes a property from the promoted process; the name comes from a query parameter and the
     * version from a request header.
     */
    @DELETE
    @Path("/{componentProcessId}/deletePropDef")
    public void deletePropDef(
            @PathParam("componentProcessId") UUID componentProcessId,
            @HeaderParam("componentProcessVersion") int componentProcessVersion,
            @QueryParam("propName") String propName
    ) throws Exception {
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        deletePropDefsInternal(componentProcess, componentProcessVersion, propName);
    }
    
    /**
     * Older path form of the draft delete; it delegates to deleteDraftPropDef.
     */
    @Deprecated
    @DELETE
    @Path("/draft/{componentProcessId}/deleteDraftPropDef/{propName:.+}")
    public void deleteDraftPropDefOld(@PathParam("componentProcessId") UUID draftComponentProcessId, 
                                   @HeaderParam("componentProcessVersion") int draftComponentProcessVersion,
                                   @PathParam("propName") String propName) throws Exception {
        deleteDraftPropDef(draftComponentProcessId, draftComponentProcessVersion, propName);
    }

    @DELETE
    @Path("/draft/{componentProcessId}/deleteDraftPropDef")
    public void deleteDraftPropDef(
            @PathParam("componentProcessId") UUID draftComponentProcessId,
            @HeaderParam("componentProcessVersion") int draftComponentProcessVersion,
            @QueryParam("propName") String propName
    ) throws Exception {
        ComponentProcess draftComponentProcess = getComponentProcessFactory().getDraftComponentProcessForId(draftComponentProcessId);
        deletePropDefsInternal(draftComponentProcess, draftComponentProcessVersion, propName);
    }
    
    /**
     * The endpoint that the resolveHttpValuesUrl values built in getExtendedJSON point to. It
     * loads the process by id, wraps its property sheet, and passes the HTTP connection settings
     * from the query string, the Range header and the servlet response unchanged to the shared
     * property-sheet resource.
     */
    @GET
    @Path("/{applicationProcessId}/propDefs/resolveHttpValues")
    @Produces("application/json")
    public JSONArray testHttpPropDefValues(@PathParam("applicationProcessId") UUID processId,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormat,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword,
            @QueryParam("propDefName") String propDefName) throws Exception {
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, 
                response, httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, 
                httpPassword, propDefName);
    }
    
    /**
     * Resolves HTTP values for one named property of the process; the per-property URLs built in
     * getExtendedJSON and getUnfilledProperties lead here.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces("application/json")
    public JSONArray resolveHttpPropDefValues(@PathParam("processId") UUID processId, 
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response) throws Exception {
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName, labelFilter, range, response);
    }
    
    /**
     * Applies exported JSON to an existing process during an import or upgrade, and then refreshes
     * its draft from the result. The process must be a PromotedComponentProcess, because of the
     * cast near the end.
     */
    public void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess, boolean isUpgrade) throws Exception {
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defaultWorkingDir = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        Boolean active = JSONUtilities.getBooleanFromJsonObject(submittedJson, "active");
        InventoryChange.ChangeType type =
            JSONUtilities.getEnumFromJsonObject(submittedJson, InventoryChange.ChangeType.class, "inventoryActionType");
        String statusName = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        // A non-blank status name that does not yet exist as an inventory status is created, so an
        // imported process never refers to a missing status. A blank name creates nothing.
        if (statusName != null && statusName.trim().length() > 0){
            Status status = getStatusFactory().getInventoryStatus(statusName);
            if(status == null){
                getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
            }
        }
        
        // convert security role name to internal ID
        String requiredRoleIdString = null;
        // Turns the exported role name back into an id. An empty name leaves the id null, which
        // clears any required role.
        String requiredRoleNameString = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleName");
        if (StringUtils.isNotEmpty(requiredRoleNameString)) {
            Role userRole = FactoryLookup.getRoleFactory().getRoleByName(requiredRoleNameString);
            if (userRole == null) {
                // The error text names the template when there is one, but a component, when
                // present, replaces it. For example, a process under component web reads "Error in
                // component: web".
                String prepend = "Error in component template: ";
                UUID compTempId = componentProcess.getComponentTemplateId();
                if (compTempId != null) {
                    ComponentTemplate compTemp = getComponentTemplateFactory().getComponentTemplateForId(compTempId);
                    prepend += compTemp.getName();
                }
                if (componentProcess.getComponent() != null) {
                    prepend = "Error in component: " + componentProcess.getComponent().getName();
                }
                throw new TranslatableException("%s because component process: %s is using a required role: %s that does not exist.",
                    prepend, componentProcess.getName(), requiredRoleNameString);
            }
            requiredRoleIdString = userRole.getId();
        }
        
        // The setters run only after the role check, so an unknown role name throws before any
        // field of the process changes; an inventory status may already have been created above.
        componentProcess.setDescription(description);
        componentProcess.setDefaultWorkingDir(defaultWorkingDir);
        componentProcess.setTakesVersion(takesVersion);
        componentProcess.setActive(active);
        componentProcess.setRequiredRoleId(requiredRoleIdString);
        componentProcess.setInventoryActionType(type);
        componentProcess.setStatus(statusName);
        
        PropSheetDef group = componentProcess.getPropSheetDef();
        // isUpgrade is passed on so the property-definition import can treat an upgrade
        // differently from a first import.
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        PropDefResource.getInstance().importPropertyDefs(group, propDefs, isUpgrade);
        
        JSONObject rootActivity = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");
        // Activity import errors are wrapped in a message that names the component and the process
        // when a component exists, and only a generic component message otherwise.
        try {
            importProcessActivities(componentProcess, rootActivity);
        } catch (TranslatableException e) {
            if (componentProcess.getComponent() != null) {
                throw new TranslatableException("Error importing component with name %s because of error importing component process %s : %s", e,
                        componentProcess.getComponent().getName(), componentProcess.getName(), e.getMessage());
            }
            else {
                throw new TranslatableException("Error importing component because of : %s", e, e.getMessage());
            }
        }
        
        // Once the promoted process is fully updated, a draft is created for it and the promoted
        // content is copied into that draft, so the draft starts out equal to the imported
        // version.
        PromotedComponentProcess promoted = (PromotedComponentProcess)componentProcess;
        DraftComponentProcess draft = getComponentProcessFactory().createDraftComponentProcess(promoted);
        getComponentProcessFactory().copyPromotedProcessToDraft(promoted, draft);
    }
    
    /**
     * Replaces the whole activity graph with the root activity parsed from JSON.
     */
    private void importProcessActivities(ComponentProcess proc, JSONObject rootActivityJson) throws Exception {
        Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
        proc.getActivityGraph().setRootActivity(rootActivity);
    }
    
    /**
     * Deletes the promoted process and, when one exists, the draft with the same id. A
     * SecurityException from either deletion becomes a translatable permission error.
     */
    @DELETE
    @Path("{componentProcessId}")
    public void deleteComponentProcess(@PathParam("componentProcessId") UUID componentProcessId) {
        try {
            ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(componentProcessId);
            componentProcess.delete();
            DraftComponentProcess draftComponentProcess = getComponentProcessFactory().getDraftComponentProcessForId(componentProcessId);
            if (draftComponentProcess != null) {
                draftComponentProcess.delete();
            }
        }
        catch (SecurityException e) {
            throw new TranslatableException("User does not have permission to delete this process.", e, e.getMessage());
        }
    }
    
    /**
     * Returns one active process per distinct name across the application's components. A tagId of
     * -1 means no tag filter. When two components both have a process called Deploy, only the one
     * met first in the component list is kept. Read access is checked on the application and on
     * every component, even on those the tag filter skips.
     */
    @GET
    @Path("unique/{applicationId}/{tagId}")
    @Produces("application/json")
    public JSONArray getUniqueComponentProcessesForComponentsWithTagForApplication(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("tagId") String tagId) throws Exception {
        Application application = applicationParam.getValue();
        application.assertRead();
        Tag tag = null;
        if (!tagId.equals("-1")) {
            UUID tagUUID = UUIDUtil.fromString(tagId);
            tag = getTagFactory().getTagForId(tagUUID);
        }
        List<Component> components = application.getComponentList();
        Set<ComponentProcess> processes = new HashSet<>();
        Set<String> procNames = new HashSet<>();
        for (Component component : components) {
            component.assertRead();
            if (tag == null || component.getTags().contains(tag)) {
                for (ComponentProcess process : component.getActiveComponentProcessList()) {
                    if (! procNames.contains(process.getName())) {
                        procNames.add(process.getName());
                        processes.add(process);
                    }
                }
            }
        }
        // The processes are held in a HashSet, so the order of the returned array is not defined.
        return toJSON(processes, JSONOutputType.BASIC);
    }
    
    @PUT
    @Path("promote/{componentProcessId}/{version}")
    @Produces("text/plain")
    public Response submitComponentProcessDraftForPromotion(@PathParam("componentProcessId") UUID processId,
            @PathParam("version") int version) {
        
        // A version of 0 or below gets a 400 response with a plain-text message, and no draft is
        // looked up.
        if (version <= 0) {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("Must specify a particular version of the process to promote.").build();
        }
        DraftComponentProcess draft = getComponentProcessFactory()
                .getDraftComponentProcessForId(processId, version);
        // If promotion approval process not enabled, promotes the process draft now
        // otherwise submits promotion request to be approved later.
        if (SystemConfiguration.getInstance().isRequireProcessPromotionApproval()) {
            getComponentProcessPromotionFactory().submitDraftForPromotion(draft);
        }
        else {
            getComponentProcessFactory().promoteDraft(draft);
        }
        return Response.ok().build();
    }
    
    /**
     * sets the lock on the process with the given id for the current user
     * 
     * @param processId
     * @return Response
     */
    @PUT
    @Path("lock/{componentProcessId}")
    @Produces("text/plain") 
    public Response lockComponentProcess(@PathParam("componentProcessId") UUID processId) {
        // Locking must be enabled in the system configuration, and the caller needs Manage Process
        // Lock on the process's template or component before a lock is created.
        if (!SystemConfiguration.getInstance().isProcessLockingAllowed()) {
            throw new TranslatableException("Process locking is not enabled.");
        }
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        assertActionOnTemplateOrComponent(process, "Manage Process Lock");
        getProcessLockFactory().createProcessLock(process);
        return Response.ok().build(); 
    }
    
    /**
     * JSON output for a ComponentProcess, also adding in information regarding
     * property sheets, and any extra information needed for rest 
     * 
     * providing a componentId forces a lookup relative to this id. Often this is 
     * the same, but sometimes a proc is not referencing its parent component. 
     * e.g., components can use component processes defined by their component template.
     * 
     *  @param componentId
     *  @param componentProcessId
     *  @param formatters
     *  @return JSONObject
     *  @throws Exception
     */
    public JSONObject restoreToJSONForComponentId(UUID componentId, UUID componentProcessId, JSONOutputFormatter<?>... formatters) 
    throws Exception {
        // The lookup first asks for the process relative to the component. When that finds
        // nothing, it falls back to the component's template, so a process defined on the template
        // can still be returned through a component that uses it.
        return restoreToJSON(componentProcessId, (procId) -> {
            ComponentProcess proc = getComponentProcessFactory().getComponentProcessForId(componentId, procId);
            if (proc == null) {
                Component component = getComponentFactory().getComponentForId(componentId);
                ComponentTemplate componentTemplate = component.getComponentTemplate();
                if (componentTemplate != null) {
                    proc = getComponentProcessFactory().getComponentProcessForTemplateAndId(componentTemplate, procId);
                }
            }
            return proc;
        }, formatters);
    }
       
    
    /**
     * Resolves the property-sheet-tree resource on each call; being protected, it can be
     * overridden.
     */
    protected PropSheetDefTreeResource getPropSheetDefTreeResource() {
        return PropSheetDefTreeResource.getInstance();
    }

    /**
     * A process with a template id is checked against its template; otherwise the permission is
     * checked against its component.
     */
    private void assertActionOnTemplateOrComponent(ComponentProcess process, String actionName) {
        if (process.getComponentTemplateId() != null) {
            process.getComponentTemplate().assertAction(actionName);
        } else {
            process.getComponent().assertAction(actionName);
        }
    }
    
    /**
     * Removes the lock from the CP.
     * 
     * @param processId
     * @return Response
     */
    @PUT
    @Path("unlock/{componentProcessId}")
    @Produces("text/plain") 
    public Response unlockComponentProcess(@PathParam("componentProcessId") UUID processId) {
        // Unlike lockComponentProcess, this does not check whether locking is enabled, but it
        // needs the same Manage Process Lock permission.
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        assertActionOnTemplateOrComponent(process, "Manage Process Lock");
        getProcessLockFactory().deleteProcessLock(process);
        return Response.ok().build(); 
    }
    
    /**
     * Creates a process under the component when one is given, otherwise under the template, and
     * fails when neither is given. The same settings are then written to the promoted process and
     * to the draft, which is found at the process path prefixed with draft/ using version -1. The
     * promoted process is returned.
     */
    private ComponentProcess saveNewComponentProcess(Component component, UUID componentTemplateId, String name, String description,
        String defaultWorkingDir, Boolean takesVersion, String requiredRoleId, InventoryChange.ChangeType type, String status,
        InventoryChange.ChangeType configType) {
        
        ComponentProcessFactory processFactory = getComponentProcessFactory();
        ComponentProcess componentProcess;
        if (component != null) {
            componentProcess = processFactory.createComponentProcess(component, name);
        }
        else if (componentTemplateId != null) {
            ComponentTemplateFactory templateFactory = getComponentTemplateFactory();
            ComponentTemplate componentTemplate = templateFactory.getComponentTemplateForId(componentTemplateId);
            componentProcess = processFactory.createComponentProcess(componentTemplate, name);
        }
        else {
            throw new TranslatableException("Must specify either a component ID or a component template ID.");
        }
        
        getComponentProcessFactory().updateComponentProcess(componentProcess, name, description,
            defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);

        ComponentProcess draft = getComponentProcessFactory().getComponentProcessForPath(
            "draft/" + componentProcess.getProcessPath(), -1);

        getComponentProcessFactory().updateComponentProcess(draft, name, description,
            defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);
        
        return componentProcess;
    }
    
    /**
     * Before serializing, each plugin command step in the graph is passed through
     * getUpgradedCommand. The full ALL view is then returned.
     */
    private JSONObject getComponentProcessJson(ComponentProcess componentProcess) throws Exception {
        // update all plugin steps
        Activity rootActivity = componentProcess.getActivityGraph().getRootActivity();
        if (rootActivity != null) {
            for (Activity activity : rootActivity.getDescendantsWithClass(PluginCommandActivity.class)) {
                PluginCommandActivity pca = (PluginCommandActivity) activity;
                pca.getUpgradedCommand(pca.getPluginCommand());
            }
        }
        
        return toJSON(componentProcess, JSONOutputType.ALL);
    }
    
    /**
     * Chooses the draft when safe edit is enabled and the promoted process otherwise. The target
     * must not be locked against editing, and the client's version must match before any update is
     * made.
     */
    private ComponentProcess updateExistingComponentProcess(UUID existingId,
            int componentProcessVersion, String name, String description,
            String defaultWorkingDir, Boolean takesVersion,
            String requiredRoleId,
            InventoryChange.ChangeType type, String status, InventoryChange.ChangeType configType) {
        ComponentProcess componentProcess = null;
        if (SystemConfiguration.getInstance().isSafeEditEnabled()) {
            componentProcess = getComponentProcessFactory().getDraftComponentProcessForId(existingId);
            assertNotBlockedByLock(componentProcess);
        }
        else {
            componentProcess = getComponentProcessFactory().getComponentProcessForId(existingId);
        }
        
        // For example, a client that opened version 3 while the stored relative version is now 4
        // gets the refresh message, and nothing is saved.
        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", " +
                componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Process not saved. This process has been modified since you opened it. "
                + "Refresh the page before making changes.");
        }
        
        getComponentProcessFactory().updateComponentProcess(componentProcess, name, description,
            defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);
        return componentProcess;
    }
    
    /**
     * Throws when a process lock makes this process read-only for the current request.
     */
    private void assertNotBlockedByLock(ComponentProcess process) {
        if (process.isReadOnlyDueToLock()) {
            throw new TranslatableException("Cannot edit process due to process locks");
        }
    }
    
    /**
     * This getter and the factory getters below it look their factory up through FactoryLookup on
     * every call and cache nothing in the resource.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
   
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();        
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ProcessLockFactory getProcessLockFactory() {
    		return FactoryLookup.getProcessLockFactory();
    }

    private ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return FactoryLookup.getComponentProcessPromotionFactory();
    }
 }
