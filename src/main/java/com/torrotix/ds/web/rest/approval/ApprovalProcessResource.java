/*
 * Reads and edits approval processes, which are activity graphs attached either to an environment
 * or to an environment template. A lookup by a single id tries an environment first and falls back
 * to a template. Saving parses the submitted graph, checks it against the allowed and required
 * activity class sets, and only then replaces the root and marks the process dirty. Graphs whose
 * root is not a GraphActivity are converted in place before they are written out. The import
 * methods install a root activity from exported JSON, and the HTTP property endpoints locate an
 * approval task's PropSheetDef by activity name.
 */
package com.torrotix.ds.web.rest.approval;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalIteratorActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.EnvironmentApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.EnvironmentTemplateResource;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/approval/approvalProcess")
public class ApprovalProcessResource extends AbstractResource<ApprovalProcess>{
	
	private static final Logger log = Logger.getLogger(ApprovalProcessResource.class);
	/**
	 * A shared instance created eagerly and handed out by getInstance.
	 */
	private static ApprovalProcessResource instance = new ApprovalProcessResource();
	/**
	 * The only activity classes a saved graph may contain, checked with graphOnlyContains in
	 * saveActivities.
	 */
	static private final Set<Class<? extends Activity>> allowedActivities = new HashSet<>(Arrays.asList(
            ApplicationApprovalTaskActivity.class, EnvironmentApprovalTaskActivity.class, 
            ComponentApprovalTaskActivity.class, ComponentApprovalIteratorActivity.class,
            FinishActivity.class));
	/**
	 * Passed to allFinishPathsGoThrough in saveActivities. The error text there states the rule as
	 * the Finish step needing an edge to an approval task and a connection to the Start step.
	 */
	static private final Set<Class<? extends Activity>> mustHaveActivities = new HashSet<>(Arrays.asList(
            ApplicationApprovalTaskActivity.class, EnvironmentApprovalTaskActivity.class,
            ComponentApprovalIteratorActivity.class, ComponentApprovalTaskActivity.class));

	@Context
    UriInfo uriInfo;

    public static ApprovalProcessResource getInstance() {
        return instance;
    }
    
	 /* 
     * JSON Output
     */
    
	@Override
    protected JSONObject getBasicJSON(ApprovalProcess target) throws Exception {
        JSONObject result = new JSONObject();
        
        // Both owner ids are written. getExtendedJSON prefers the environment when environmentId
        // is set.
        result.put("id", target.getId());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());

        result.put("environmentId", target.getEnvironmentId());
        result.put("environmentTemplateId", target.getEnvironmentTemplateId());
       
        return result;
    }
    
	@Override
	protected JSONObject getExtendedJSON(ApprovalProcess approvalProcess) throws Exception {
		JSONObject result = new JSONObject();
		// The cast is required because ActivityGraphUpgrader works on a VersionedActivityGraph.
		VersionedActivityGraph graph = (VersionedActivityGraph) approvalProcess.getActivityGraph();
		Activity activity = graph.getRootActivity();
		if (activity != null) {
		    // The upgrade rewrites the graph in place, so the root is read again afterwards. Even
		    // a plain GET can therefore change the in-memory graph.
		    if (!(activity instanceof GraphActivity)) {
		        // convert activity graph to new format
		        new ActivityGraphUpgrader().upgrade(graph);
		        activity = graph.getRootActivity();
		    }
		    result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
		}
		
		if(approvalProcess.getEnvironmentId() != null){
			// An environment takes precedence. Template details are written only when no
			// environmentId is present. Both variants are limited to the BASIC and SECURITY
			// output.
			result.put("environment", EnvironmentResource.getInstance().toJSON(approvalProcess.getEnvironment(), JSONOutputType.BASIC, JSONOutputType.SECURITY));
		}else if(approvalProcess.getEnvironmentTemplateId() != null){
			result.put("environmentTemplate", EnvironmentTemplateResource.getInstance().toJSON(approvalProcess.getEnvironmentTemplate(), JSONOutputType.BASIC, JSONOutputType.SECURITY));
		}
		
		return result;
	}
	
	/* 
     * JSON Export
     */

    @Override
    protected JSONObject getExportJSON(ApprovalProcess target) throws Exception {
        JSONObject result = new JSONObject();

        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                // convert activity graph to new format
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
            // Export goes through the same upgrade step but passes the owning process and a true
            // flag to ActivityResource. Unlike the other JSON outputs, it carries no id, version
            // or owner details.
            result.put("rootActivity", ActivityResource.getInstance().toJSON(target, activity, true));
        }

        return result;
    }
	
	
	@GET
    @Path("/{environmentId}")
    @Produces("application/json")
	public JSONObject getApprovalProcess(@PathParam("environmentId") String environmentParam) throws Exception {
		
		// check the environmentParam
		UUID id = JSONUtilities.attemptUUIDConversion(environmentParam);
		
		// With writeAccess false, no permission is asserted and no process is created. A template
		// without a process therefore yields null, which is passed on to toJSON.
		ApprovalProcess approvalProcess = getApprovalProcessForEnvironmentOwnerId(id, false);
	    return toJSON(approvalProcess, JSONOutputType.ALL);
	}
	
	@GET
    @Path("/{environmentTemplateId}/{version}")
    @Produces("application/json")
	public JSONObject getApprovalProcess(@PathParam("environmentTemplateId") String environmentTemplateParam, @PathParam("version") Integer version) throws Exception {
		
		// check the environmentTemplateParam
		UUID id = JSONUtilities.attemptUUIDConversion(environmentTemplateParam);
		
		// Reads one specific template version. If that version or its process is missing, null
		// reaches toJSON.
		EnvironmentTemplate envTemplate = this.getEnvironmentTemplateFactory().getEnvironmentTemplateByIdAndVersion(id, version);
		ApprovalProcess approvalProcess = null;
		if(envTemplate != null) {
			approvalProcess = this.getApprovalProcessFactory().getApprovalProcessForEnvironmentTemplate(envTemplate);
		}
		
	    return toJSON(approvalProcess, JSONOutputType.ALL);
	}
	
    @GET
    @Path("/approvalTypeTree")
    @Produces("application/json")
	public JSONArray getApprovalTypeTree() throws Exception {
		// Builds a fixed list of palette entries, each with a type, a display name and a path, and
		// then appends the copied activities.
		JSONArray result = new JSONArray();
		
		// add all types
		
		JSONObject applicationApprovalTask = new JSONObject();
		applicationApprovalTask.put("type", "applicationApprovalTask");
		applicationApprovalTask.put("name", "Application Approval Task");
		applicationApprovalTask.put("path", "/Application Approval Task");
		result.put(applicationApprovalTask);
		
		JSONObject environmentApprovalTask = new JSONObject();
		environmentApprovalTask.put("type", "environmentApprovalTask");
		environmentApprovalTask.put("name", "Environment Approval Task");
		environmentApprovalTask.put("path", "/Environment Approval Task");
		result.put(environmentApprovalTask);

        JSONObject componentApprovalTask = new JSONObject();
        // The component entry's type is the iterator, not the task. The single-child rule in
        // getPropSheetDefParamForApprovalProcess expects the component task to sit under that
        // iterator.
        componentApprovalTask.put("type", "componentApprovalIterator");           
        componentApprovalTask.put("name", "Component Approval Task");
        componentApprovalTask.put("path", "/Component Approval Task");
        result.put(componentApprovalTask);
		
		JSONObject endTask = new JSONObject();
		endTask.put("type", "finish");
		endTask.put("name", "Finish");
		endTask.put("path", "/Finish");
		result.put(endTask);
		
		// add all copied activities
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result);
		
		return result;
	}
	
    
    @GET
    @Path("/{environmentId}/{activityName}/propDefs/resolveHttpValues")
    @Produces("application/json")
    public JSONArray testApprovalTaskHttpPropDefValues(@Context HttpServletResponse response, 
    		@HeaderParam("Range") String range, @PathParam("environmentId") UUID environmentId, @PathParam("activityName") String activityName,
            @QueryParam("label") String labelFilter, @QueryParam("httpUrl") String httpUrl, 
            @QueryParam("httpUsername") String httpUsername, @QueryParam("httpFormat") String httpFormat, 
            @QueryParam("httpBasePath") String httpBasePath, @QueryParam("httpValuePath") String httpValuePath, 
            @QueryParam("httpLabelPath") String httpLabelPath
            , @QueryParam("httpPassword") String httpPassword
            , @QueryParam("propDefName") String propDefName) 
            		throws Exception {
    	
    	// The id must name an environment, because this path never falls back to a template.
    	// getApprovalProcessForEnvironmentOwnerId catches IllegalArgumentException from the same
    	// environment lookup, which shows that a missing environment surfaces here as that
    	// exception.
    	PropSheetDefParam propSheetDef = this.getPropSheetDefParamForApprovalProcess(environmentId, activityName);
	
    	// The test endpoint still works without a matching task: it evaluates the HTTP settings
    	// with no prop sheet and drops propDefName.
    	if (propSheetDef == null) {
            // no matching approval activity, so no PropSheet exists for it
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(labelFilter, range, response, 
                            httpUrl, httpUsername, httpFormat, httpBasePath, 
                            httpValuePath, httpLabelPath, httpPassword);
        }
    	
    	return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, 
    			response, httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword, propDefName);
    }

    
    @GET
    @Path("/{environmentId}/{activityName}/propDefs/resolveHttpValues/{propDefName}")
    @Produces("application/json")
    public JSONArray resolveApprovalTaskHttpPropDefValues(@Context HttpServletResponse response, 
                                                  @HeaderParam("Range") String range, @PathParam("environmentId") UUID environmentId, 
                                                  @PathParam("activityName") String activityName, 
                                                  @PathParam("propDefName") String propDefName, @QueryParam("label") String labelFilter) 
                                                          throws Exception {
        PropSheetDefParam propSheetDef = this.getPropSheetDefParamForApprovalProcess(environmentId, activityName);
        
        // Unlike the test endpoint above, resolving values for a named property needs an existing
        // approval task.
        if (propSheetDef == null) {
            throw new TranslatableException("The process does not contain an approval task");
        }
    
        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName, labelFilter, range, response);
    }
    
    @PUT
    @Path("/{environmentId}/saveActivities")
    @Produces("application/json")
    public JSONObject saveActivities(@PathParam("environmentId") String envParam, String input) throws Exception {
        // check the environmentParam
        UUID id = JSONUtilities.attemptUUIDConversion(envParam);
         
        // With writeAccess true, the "Manage Approval Processes" action is asserted, and a
        // template that has no process gets one created.
        ApprovalProcess approvalProcess = getApprovalProcessForEnvironmentOwnerId(id, true);
        VersionedActivityGraph existingActivityGraph = (VersionedActivityGraph) approvalProcess.getActivityGraph();
        JSONObject submittedJson = new JSONObject(input);
        // Parses against the existing graph rather than building a detached one. The process is
        // not changed until setRootActivity below.
        Activity rootActivity = ActivityResource.getInstance().fromJSON(submittedJson, existingActivityGraph);
        
        // check that the activities chosen are valid
        GraphActivity graphActivity = (GraphActivity) rootActivity;
        // A single activity outside allowedActivities anywhere in the graph rejects the whole
        // save.
        if (!graphActivity.graphOnlyContains(allowedActivities)) {
            throw new TranslatableException("The process does not contain an approval task");
        }
        if (!graphActivity.allFinishPathsGoThrough(mustHaveActivities)) {
            throw new TranslatableException(
                    "Finish step should have an edge to at least one approval task and be connected to Start step");
        }
        
        // The root is replaced only after both checks pass, so rejected input leaves the stored
        // graph as it was. The dirty flag marks the process so the change is persisted.
        approvalProcess.getActivityGraph().setRootActivity(rootActivity);
        approvalProcess.getPersistenceData().setDirty(true);

        return new JSONObject();
    }
    
   /**
    * Parses the exported root activity and installs it on the process the environment already has;
    * unlike the template variant, it creates no process. Any TranslatableException is re-thrown
    * with the environment's name added.
    */
   public void importApprovalProcessFromJson(JSONObject json, Environment env, boolean isUpgrade) throws Exception {
        try {
            JSONObject activityJson = JSONUtilities.getJsonObjectFromJsonObject(json, "rootActivity");
            
            Activity rootActivity = ActivityResource.getInstance().fromJSON(activityJson);
            ApprovalProcess proc = env.getApprovalProcess();
            proc.getActivityGraph().setRootActivity(rootActivity);
            proc.getPersistenceData().setDirty(true);
        }
        catch (TranslatableException e) {
            // Passes the original exception, the environment name and the original message to the
            // new exception. For example, an environment named "QA" produces "Error importing
            // approval process for environment QA: " followed by the original message.
            throw new TranslatableException(
                    "Error importing approval process for environment %s: %s", e, env.getName(), e.getMessage());
        }
    }
    
    /**
     * Creates an approval process when the template has none. Unlike the environment variant,
     * errors propagate without added context.
     */
    public void importApprovalProcessFromJson(JSONObject json, EnvironmentTemplate env, boolean isUpgrade) throws Exception {
        JSONObject activityJson = JSONUtilities.getJsonObjectFromJsonObject(json, "rootActivity");
        
        Activity rootActivity = ActivityResource.getInstance().fromJSON(activityJson);
        ApprovalProcess proc = env.getApprovalProcess();
        
        if(proc == null) {
            // create
            proc = this.getApprovalProcessFactory().createApprovalProcess(env);
        }
        
        proc.getActivityGraph().setRootActivity(rootActivity);
        proc.getPersistenceData().setDirty(true);
    }
	
	 /*
     * HELPERS
     */
    
    private PropSheetDefParam getPropSheetDefParamForApprovalProcess(UUID environmentId, String activityName) {
    	
    	// rootProcess
    	Environment environment = this.getEnvironmentFactory().getEnvironmentForId(environmentId);
    	ApprovalProcess process = environment.getApprovalProcess();
    	Activity rootActivity = process.getActivityGraph().getRootActivity();
    	 
    	// When there is no root or no activity with that name, the method returns null, and each
    	// caller chooses its own fallback.
    	Activity manualTask  = null;
    	if(rootActivity != null) {
    		// find the activityName
    		manualTask = rootActivity.getDescendantWithName(activityName);	
    	}
    	
    	if(manualTask == null) {
    		return null;
    	}
    	
    	String activityClassName = manualTask.getClass().getName();
    	// The check compares exact class names, so a subclass of the iterator is not unwrapped
    	// here.
    	if(activityClassName.equals(ComponentApprovalIteratorActivity.class.getName()) == true) {
    		// make sure the iterator has only one child
    		List<Activity> taskList = manualTask.getChildren();
    		// An iterator's prop sheet belongs to its single child task. For example, one child
    		// means that child's sheet is used, no children returns null, and two children throw.
    		if(taskList.size() > 1) {
    			throw new TranslatableException("There should only be one child of a CompenentApprovalIteratorActivity");
    		}
    		if(taskList.isEmpty()) {
    			return null;
    		}
    		manualTask = taskList.get(0);
    	}
    	
        // Whatever activity ends up here must be an AbstractTaskActivity, because the cast has no
        // fallback.
        return new PropSheetDefParam(((AbstractTaskActivity) manualTask).getPropSheetDef());
    }
	
    /**
     * Resolves an id that may name either an environment or a template. The environment lookup is
     * tried first, and an IllegalArgumentException from it sends the lookup to the template
     * factory. For write access, the owner's "Manage Approval Processes" action is asserted. When
     * neither an environment nor a template matches, a new IllegalArgumentException names the id.
     */
    private ApprovalProcess getApprovalProcessForEnvironmentOwnerId(UUID id, boolean writeAccess) {
        // we dont know if this is an environment or environmentTemplate at this point
    	
    	ApprovalProcess approvalProcess = null;
    	
    	try {
    		Environment environment = getEnvironmentFactory().getEnvironmentForId(id);
        	if(writeAccess == true) {
        		environment.assertAction("Manage Approval Processes");
        	}
        	approvalProcess = environment.getApprovalProcess();
    	}catch (IllegalArgumentException e) {
    		// no environment with this ID, so try an environment template
    		log.debug("No environment found by ID");
    		
    		EnvironmentTemplate envTemplate = FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
    		
    		if(envTemplate == null) {
    			throw new IllegalArgumentException("No environment or environment template exists with ID " + id.toString());
    		}
    		
    		if(writeAccess == true) {
    			envTemplate.assertAction("Manage Approval Processes");
    		}
    		
    		approvalProcess = envTemplate.getApprovalProcess();
    		// A read on a template without a process returns null, while a write creates the
    		// process so that saveActivities always has a graph to replace.
    		if(approvalProcess == null && writeAccess == true) {
    			// create
    			approvalProcess = getApprovalProcessFactory().createApprovalProcess(envTemplate);
    		}
    	}
    	
        return approvalProcess;
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        // Each factory accessor queries FactoryLookup on every call rather than caching the
        // result.
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }
 
    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
	}
}
