/*
 * Turns workflow activity traces into JSON for the web layer and rebuilds activity trees from
 * submitted JSON. traceToJSON builds one trace's object and, through WorkflowTraceResource, the
 * objects of its children, rolling child warning messages and counts up into the parent so every
 * node carries the totals for its whole subtree. Parsing a single activity is left to subclasses,
 * while setChildrenFromJSON and importChildrenFromJSON hand each child to ActivityResource, so a
 * tree is built top-down. getChildByName and getChildById find existing activities that submitted
 * JSON refers to.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

abstract public class AbstractActivityResource<T extends Activity> extends AbstractResource<T> {

    /**
     * These keys are written into the output, and WARNING_MESSAGE_SET and WARNING_COUNT are also
     * read back from each child's JSON in traceToJSON, so both sides depend on the same names.
     */
    public static final String WARNING_MESSAGE = "warningMessage";
    public static final String WARNING_MESSAGE_SET = "warningMessages";
    public static final String WARNING_COUNT = "warningCount";
    public static final String IGNORE_CHILD_WARNINGS = "isIgnoreChildWarnings";
    
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = new JSONObject();
        
        json.put("id", activityTrace.getId());
        json.put("type", getSimpleType());
        String displayName = activityTrace.getPropertyValue("displayName");
        json.put("displayName", displayName);
        json.put("name", activityTrace.getName());
        // A trace with no status is reported with an empty state string rather than a missing key.
        json.put("state", activityTrace.getStatus() == null ? "" : activityTrace.getStatus().name());
        ExecutionResult result = activityTrace.getResult();
        // A trace with no result yet is reported as NONE.
        if (result == null) {
            result = ExecutionResult.NONE;
        }
        json.put("result", result.toString());
        
        // Zero stands for "not started" in the duration check below.
        long startTime = 0;
        long endTime = 0;
        
        if (activityTrace.getStartedOn() != null) {
            startTime = activityTrace.getStartedOn().getTime();
            json.put("startDate", startTime);
        }
        if (activityTrace.getEndedOn() != null) {
            endTime = activityTrace.getEndedOn().getTime();
            json.put("endDate", endTime);
        }
        else {
            endTime = new Date().getTime();  // use current time for elapsed time if not ended
        }
        
        // A trace that never started reports 0 even if it has an end date; for one started at 1000
        // and still running when the clock reads 5000, duration is 4000.
        if (startTime == 0) {
            json.put("duration", 0);
        }
        else {
            json.put("duration", endTime - startTime);
        }
        
        // Only root traces carry the paused flag, which is read from the owning workflow trace.
        if (activityTrace.getParent() == null) {
            json.put("paused", activityTrace.getWorkflowTrace().isPaused());
        }
        
        json.put("workflowTraceId", activityTrace.getWorkflowTrace().getId());
        json.put("notNeeded", activityTrace.getPropertyValue("activity.not.needed"));
        String failureCaught = activityTrace.getPropertyValue("_SYS_FAILURE_CAUGHT");
        // Any non-null value, even an empty one, sets failureCaught to true; otherwise the key is
        // left out.
        if (failureCaught != null) {
            json.put("failureCaught", true);
        }
        String detailsLink = activityTrace.getPropertyValue("detailsLink");
        if (detailsLink != null) {
            json.put("detailsLink", detailsLink);
        }
        String errorMessage = activityTrace.getPropertyValue("error");
        if (errorMessage != null) {
            json.put("error", errorMessage);
        }
        String faultMessage = activityTrace.getPropertyValue("activity.fault.message");
        String faultType = activityTrace.getPropertyValue("activity.fault.type");
        // The fault object is added when either the message or the type is present.
        if (faultMessage != null || faultType != null) {
            JSONObject fault = new JSONObject();
            String faultTrace = activityTrace.getPropertyValue("activity.fault.trace");
            fault.put("message", faultMessage);
            fault.put("type", faultType);
            fault.put("trace", faultTrace);
            json.put("fault", fault);
        }
        
        String iterationProperties = activityTrace.getPropertyValue("traceIterationProperties");
        if (iterationProperties != null) {
            // The property holds serialized JSON text; if it cannot be parsed, a JSONException
            // leaves this method.
            json.put("iterationProperties", new JSONObject(iterationProperties));
        }
        
        JSONObject warningMessages = new JSONObject();
        JSONArray childrenJson = new JSONArray();
        int totalWarningCount = 0;
        List<ActivityTrace> childTraces = activityTrace.getChildren();
        // Child conversion can return null, and those children are skipped; every child object
        // that is kept must contain warningCount, or getInt throws.
        if (!childTraces.isEmpty()) {
            for (ActivityTrace child : childTraces) {
                JSONObject childJson = WorkflowTraceResource.getInstance().toJSON(child);
                if (childJson != null) {
                    childrenJson.put(childJson);
                    JSONObject childWarningMessages = childJson.optJSONObject(WARNING_MESSAGE_SET);
                    // Merged maps are keyed by trace id, so warnings from nested levels
                    // accumulate: two children with 1 and 2 warnings plus a warning on this trace
                    // give a count of 4.
                    warningMessages = JSONUtilities.mergeJsonObjects(warningMessages, childWarningMessages);
                    totalWarningCount += childJson.getInt(WARNING_COUNT);
                }
            }
            // The children key is present only when the trace has at least one child.
            json.put("children", childrenJson);
        }
        String warningMessage = activityTrace.getWarningMessage();
        if (!StringUtil.isEmpty(warningMessage)) {
            // The trace's own warning is counted after the children's, so the total covers the
            // whole subtree.
            warningMessages.put(activityTrace.getId().toString(), warningMessage);
            ++totalWarningCount;
        }
       
        json.put(WARNING_MESSAGE_SET, warningMessages);
        // Holds only this trace's own warning and may be null.
        json.put(WARNING_MESSAGE, warningMessage);
        json.put(WARNING_COUNT, totalWarningCount);
        
        return json;    
    }
    
    protected abstract T fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception;
    
    protected abstract T fromJSON(JSONObject activityJsonObject) throws Exception;

    /**
     * Children are built in array order with the same existing graph passed down; without a
     * children array the activity is left unchanged.
     */
    protected void setChildrenFromJSON(T activity, JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
        if (children != null) {
            for(int i = 0; i < children.length(); i++){
                JSONObject childJson = children.getJSONObject(i);
                Activity childActivity = ActivityResource.getInstance().fromJSON(childJson, existingActivityGraph);
                activity.addChild(childActivity);
            }
        }
    }
    
    /**
     * Only JSONException is wrapped in a RuntimeException; other exceptions from child import pass
     * through unchanged.
     */
    protected void importChildrenFromJSON(T activity, JSONObject activityJsonObject) throws Exception {
        try {
            JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
            if (children != null) {
                for(int i = 0; i < children.length(); i++){
                    JSONObject childJson = children.getJSONObject(i);
                    Activity childActivity = ActivityResource.getInstance().importFromJSON(childJson);
                    activity.addChild(childActivity);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException("Could not read activity children from JSON", e);
        }
    }
    
    /**
     * By default an import is a plain parse with no existing graph to match against.
     */
    protected Activity importFromJSON(JSONObject activityJson) throws Exception {
        return fromJSON(activityJson);
    }
    
    abstract protected String getSimpleType();
    
    /**
     * Only direct children are searched, and when several share a name the last one wins; a null
     * name matches a child whose name is null.
     */
    protected Activity getChildByName(Activity parent, String name) {
        Activity result = null;
        for (Activity child : parent.getChildren()) {
            if (ObjectUtils.equals(child.getName(),name)) {
                result = child;
            }
        }
        return result;
    }
    
    /**
     * Returns null when the JSON has no id or no graph is given; the root itself is never
     * compared, only its descendants.
     */
    protected Activity getChildById(ActivityGraph graph, JSONObject submittedJson) {
        Activity result = null;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");
        if (existingId != null && graph != null) {
            result = getChildById(graph.getRootActivity(), existingId);
        }
        return result;
    }
    
    /**
     * Depth-first search in child order that stops at the first match, whether it is a direct
     * child or deeper.
     */
    private Activity getChildById(Activity parent, UUID id) {
        Activity result = null;
        if (parent != null) {
            for (Activity child : parent.getChildren()) {
                if (child.getId().equals(id)) {
                    result = child;
                } else {
                    result = getChildById(child, id);
                }
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }
}
