/*
 * Turns a WorkflowTrace into a nested JSONObject whose keys match what TraceJSONReader expects.
 * The workflow object carries id, paused, warningCount and the root activity. Each activity is
 * written recursively, with its children as an array and its properties as a flat object of
 * strings. JSONException is rethrown unchecked.
 */
package com.torrotix.air.workflow.trace;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TraceJSONWriter {

    public JSONObject getWorkflowTraceJSON(WorkflowTrace workflowTrace) {
        JSONObject result = new JSONObject();
        
        try {
            result.put("id", workflowTrace.getId());
            result.put("paused", workflowTrace.isPaused());
            result.put("warningCount", workflowTrace.getWarningCount());
            result.put("rootActivityTrace", getActivityTraceJson(workflowTrace.getRoot()));
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }

    public JSONObject getActivityTraceJson(ActivityTrace activityTrace) {
        JSONObject result = new JSONObject();
        
        try {
            result.put("id", activityTrace.getId());
            result.put("name", activityTrace.getName());
            result.put("activityClassName", activityTrace.getActivityClassName());
            // Dates are written as epoch milliseconds and left out when null, and the reader then
            // treats them as absent.
            if (activityTrace.getStartedOn() != null) {
                result.put("startDate", activityTrace.getStartedOn().getTime());
            }
            if (activityTrace.getEndedOn() != null) {
                result.put("endDate", activityTrace.getEndedOn().getTime());
            }
            // The reader restores these with valueOf, so what is written must match an enum
            // constant name.
            result.put("status", activityTrace.getStatus());
            result.put("result", activityTrace.getResult());
            result.put("warningMessage", activityTrace.getWarningMessage());
            
            JSONArray childrenJson = new JSONArray();
            // Recursion is depth-first, and the array keeps the getChildren order, which the
            // reader rebuilds in the same order.
            for (ActivityTrace child : activityTrace.getChildren()) {
                childrenJson.put(getActivityTraceJson(child));
            }
            result.put("children", childrenJson);
            
            JSONObject properties = new JSONObject();
            for (String key : activityTrace.getPropertyNames()) {
                properties.put(key, activityTrace.getPropertyValue(key));
            }
            result.put("properties", properties);
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
}
