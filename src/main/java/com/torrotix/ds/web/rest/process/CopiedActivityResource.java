/*
 * Manages a per-user clipboard of copied process steps. A PUT takes an activity reference (owner
 * id, owner version, activity id and process type), loads the owning process through the factory
 * chosen by the process type, finds the activity in its graph and stores a labeled copy; GET and
 * DELETE read or remove copies by id. addCopiedActivitiesToJSON lets step-palette code append a
 * Clipboard folder to an activity tree. That folder keeps only copies whose step types appear in
 * the tree or in an extra allowed set, and copies that now throw SecurityException are deleted.
 * The process type is stored as a property on the copied activity and reported back in each copy's
 * JSON.
 */
package com.torrotix.ds.web.rest.process;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivity;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Served under copiedStep; other code also calls the shared instance directly through getInstance.
 */
@Path("copiedStep")
public class CopiedActivityResource extends AbstractResource<CopiedActivity> {
    
    private static final Logger log = Logger.getLogger(CopiedActivityResource.class);

    /**
     * The single shared instance that getInstance returns; addCopiedActivitiesToJSON also uses it
     * to render copies.
     */
    private static CopiedActivityResource instance = new CopiedActivityResource();
    
    /**
     * The key under which the process type is stored on the copied activity and read back from
     * submitted and rendered JSON.
     */
    public final static String PROCESS_TYPE = "processType";

    
    public static CopiedActivityResource getInstance() {
        return instance;
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * Marks the activity JSON with copy=true and a copyId so a client can tell a pasted step from
     * a native one; processType is read from the property that restoreActivity set.
     */
    @Override
    protected JSONObject getBasicJSON(CopiedActivity copiedActivity) throws Exception {
        JSONObject result = new JSONObject();
        Activity activity = copiedActivity.getActivity();
        JSONObject activityJSON = ActivityResource.getInstance().toJSON(activity);
        activityJSON.put("copyId", copiedActivity.getId());
        activityJSON.put("copy", true);
        result.put("id", copiedActivity.getId());
        result.put("userId", copiedActivity.getUserId());
        result.put("label", copiedActivity.getLabel());
        result.put("activity", activityJSON);
        result.put("copy", true);
        result.put("processType", activity.getProperty(PROCESS_TYPE));
        return result;
    }
    
    @GET
    @Path("/{stepId}")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONObject getCopiedActivity(@PathParam("stepId") String stepId) throws Exception {
        CopiedActivity copiedActivity = getCopiedActivityFactory().getCopiedActivityForId(UUIDUtil.fromString(stepId));
        return toJSON(copiedActivity, JSONOutputType.ALL);
    }
    
    /**
     * Lists the copies through getAllCopiedActivitiesForCurrentUser and renders each one with ALL
     * output.
     */
    @GET
    @Path("user/{userId}")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONArray getCopiedActivitiesForUser(@PathParam("userId") String userId) throws Exception {
        List<CopiedActivity> copiedActivityList = getCopiedActivityFactory().getAllCopiedActivitiesForCurrentUser();
        return toJSON(copiedActivityList, new JSONOutputFormatter[]{JSONOutputType.ALL});
    }
    
    /**
     * 
     * @param input - JSONObject with the following fields:
     *        label - String, the label of the copied activity
     *        ownerId - UUID, the id that identifies the owner object owner of the activity to copy 
     *        ownerVersion - int, the version of the owner's object
     *        activityId - UUID, the id that identifies the activity as the activity copy
     *        processType - IMPORTANT: DIRECTS THE WAY TO INTERPRET activity info,
     *                      {GENERIC, COMPONENT, COMPONENTDRAFT, APPLICATION, APPROVAL}
     * @throws Exception
     */
    @PUT
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public JSONObject copyActivityStep(String input) throws Exception {
        // Parses the raw request body, from which the label and the activity reference fields are
        // read.
        JSONObject submittedJson = new JSONObject(input);
        String label = JSONUtilities.getStringFromJsonObject(submittedJson, "label");
        // restoreActivity returns null when activityId is absent or when processType matches none
        // of the known values, and that null is passed to the factory as it is.
        Activity activity = restoreActivity(submittedJson);
        CopiedActivity copiedActivity = getCopiedActivityFactory().createCopiedActivity(activity, label);
        return toJSON(copiedActivity, JSONOutputType.ALL);
    }

    @DELETE
    @Path("/{copiedActivityId}")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public void deleteCopiedActivity(@PathParam("copiedActivityId") UUID copiedActivityId) {
        CopiedActivity ca = getCopiedActivityFactory().getCopiedActivityForId(copiedActivityId);
        getCopiedActivityFactory().deleteCopiedActivity(ca);
    }

    /**
     * Loads the owning process at the requested version, chosen by processType. APPLICATION,
     * COMPONENT, COMPONENTDRAFT and GENERIC look it up by owner id and version, while APPROVAL
     * treats ownerId as an environment id. Returns null when activityId is missing or processType
     * is not recognised.
     */
    private Activity restoreActivity(JSONObject submittedJson) {
        Activity result = null;
        UUID activityId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "activityId");
        UUID ownerId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "ownerId");
        Integer ownerVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "ownerVersion");
        String processType = JSONUtilities.getStringFromJsonObject(submittedJson, PROCESS_TYPE);
        log.debug(String.format("Restoring activity with activityId: %s, ownerId: %s, processType: %s",
                activityId, ownerId, processType));
        if (activityId != null) {
            PersistentProcess process = null;
            if (StringUtils.equals(processType, "APPLICATION")) {
                process = getApplicationProcessFactory().getApplicationProcessForId(ownerId, ownerVersion);
            }
            else if (StringUtils.equals(processType, "COMPONENT")) {
                process = getComponentProcessFactory().getComponentProcessForId(ownerId, ownerVersion);
            }
            else if (StringUtils.equals(processType, "COMPONENTDRAFT")) {
                process = getComponentProcessFactory().getDraftComponentProcessForId(ownerId, ownerVersion);
            }
            else if (StringUtils.equals(processType, "GENERIC")) {
                process = getProcessFactory().getProcess(ownerId, ownerVersion);
            }
            else if (StringUtils.equals(processType, "APPROVAL")) {
                // For APPROVAL, the environment's current approval process is loaded first; it
                // provides the version count to compare against and the path used to fetch another
                // version.
                Environment environment = getEnvironmentFactory().getEnvironmentForId(ownerId);
                process = getApprovalProcessFactory().getApprovalProcessForEnvironment(environment);
                if (process.getPersistenceData().getVersionCount() != ownerVersion) {
                    // The environment's current approval process is not the requested version; load that version by path
                    process = getApprovalProcessFactory().getApprovalProcessForPath(process.getPersistenceData().getPath(), ownerVersion);
                }
            }
            // Searches all descendants of the root of the process's activity graph, then tags the
            // match with the process type so getBasicJSON can report it.
            if (process != null) {
                result = process.getActivityGraph().getRootActivity().getDescendantWithId(activityId);
                result.setProperty(PROCESS_TYPE, processType);
            }
        }
        return result;
    }
    
    /**
     * Passes no extra allowed step types and no excluded process types, so only the types already
     * in the tree qualify.
     */
    public void addCopiedActivitiesToJSON(JSONArray activityTreeJSON) throws Exception {
        addCopiedActivitiesToJSON(activityTreeJSON, Collections.<String>emptySet(), Collections.<String>emptySet());
    }

    /**
     * Example: the tree holds steps of types A and B, and a copy's chain of activity types is {B,
     * C}; the intersection is {B}, so the copy goes into the folder, while a copy whose types are
     * only {C} is left out.
     */
    public void addCopiedActivitiesToJSON(JSONArray activityTreeJSON,
            Set<String> acceptableStepTypes, Set<String> unacceptableProcessTypes) throws Exception {
        Set<String> acceptableTypes = new HashSet<String>();
        acceptableTypes.addAll(getAcceptableStepTypes(activityTreeJSON));
        acceptableTypes.addAll(acceptableStepTypes);

        JSONArray copiedSteps = new JSONArray();
        List<CopiedActivity> copiedActivities = getCopiedActivityFactory().getAllCopiedActivitiesForCurrentUser();
        for (CopiedActivity copiedActivity : copiedActivities) {
            try {
                // Rendering can throw SecurityException when the user can no longer access the
                // copied activity, and the catch below handles that by deleting the copy.
                JSONObject copiedStepJson = getInstance().toJSON(copiedActivity, JSONOutputType.BASIC);
                String copiedStepProcessType = JSONUtilities.getStringFromJsonObject(copiedStepJson, PROCESS_TYPE);

                // Copies with no processType, or whose processType is in the excluded set, are
                // skipped but not deleted.
                if (copiedStepProcessType != null && !unacceptableProcessTypes.contains(copiedStepProcessType)) {
                    Set<String> activityTypeSet = getAllTypes(copiedStepJson.getJSONObject("activity"));
                    // retainAll keeps only the copy's types that also occur in the tree or the
                    // extra set; any overlap at all keeps the copy.
                    activityTypeSet.retainAll(acceptableTypes);

                    if (!activityTypeSet.isEmpty()) {
                        copiedSteps.put(copiedStepJson);
                    }
                }
            }
            catch (SecurityException e) {
                log.warn("Security on a copied activity has changed and is no longer accessible." 
                        + " Deleting the copy. (" + e.getMessage() + ")");
                if (log.isDebugEnabled()) {
                    log.debug("Full stack trace:", e);
                }
                // Removes the inaccessible copy so it is not tried again on later calls.
                getCopiedActivityFactory().deleteCopiedActivity(copiedActivity);
            }
        }

        // When nothing qualifies no folder is added, and the tree is left unchanged.
        if (copiedSteps.length() > 0) {
            // The folder's name and its path both use the translated Clipboard label, with "/"
            // prefixed for the path.
            String copyBase = "/" + TranslateUtil.getInstance().getValue("Clipboard");
            JSONObject copiedFolder = new JSONObject();
            copiedFolder.put("name", TranslateUtil.getInstance().getValue("Clipboard"));
            copiedFolder.put("type", "folder");
            copiedFolder.put("children", copiedSteps);
            copiedFolder.put("path", copyBase);
            activityTreeJSON.put(copiedFolder);
        }
    }
    
    /**
     * Walks the tree depth first and gathers every non-empty type. The contains check skips
     * repeats within one level, but types from subtrees are appended with addAll, so the list can
     * hold repeats; addCopiedActivitiesToJSON collapses them into a set.
     */
    public List<String> getAcceptableStepTypes(JSONArray activityTree) throws JSONException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < activityTree.length(); i++) {
            JSONObject step = activityTree.getJSONObject(i);
            String type = JSONUtilities.getStringFromJsonObject(step, "type");
            if (!StringUtils.isEmpty(type) &&  !result.contains(type)) {
                result.add(type);
            }

            JSONArray stepChildren = JSONUtilities.getJsonArrayFromJsonObject(step, "children");
            if (stepChildren != null && stepChildren.length() > 0) {
                result.addAll(getAcceptableStepTypes(stepChildren));
            }
        }
        return result;
    }
    
    /**
     * Collects the type of the given activity and of each first child going down, following only
     * the child at index 0; the loop ends at the first node whose children array is empty.
     */
    public Set<String> getAllTypes(JSONObject activityJSON) throws JSONException {
        Set<String> activityTypeSet = new HashSet<String>();
        JSONObject parent = activityJSON;
        
        while (parent != null) {
            activityTypeSet.add(JSONUtilities.getStringFromJsonObject(parent, "type"));
            JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(parent, "children");
            
            if (children.length() > 0) {
                parent = children.getJSONObject(0);
            } 
            else {
                parent = null;
            }
        }
        
        return activityTypeSet;
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private CopiedActivityFactory getCopiedActivityFactory() {
        return FactoryLookup.getCopiedActivityFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
