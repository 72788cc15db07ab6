/*
 * Rebuilds a WorkflowTrace and its ActivityTrace tree from the JSON shape that TraceJSONWriter
 * produces. The public entry points parse the text, then a private method reads the workflow
 * fields and hands the root activity object to a recursive reader. That reader creates each node,
 * links it to its parent and the shared WorkflowTrace, and descends into its children. A boolean
 * from the caller, or one derived from a format number, decides whether most property values are
 * replaced by a fixed mask. A missing required key surfaces as a RuntimeException wrapping the
 * JSONException.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.json.ErrorLengthLimitedJSONTokenizer;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TraceJSONReader {

    public WorkflowTrace getWorkflowTraceFromJSON(String workflowJson, Integer format) throws JSONException {
        // A null format is treated as 0 before WorkflowTraceRecord turns it into the masking flag.
        if (format == null) {
            format = 0;
        }

        return getWorkflowTraceFromJSON(workflowJson, WorkflowTraceRecord.isObfuscationRequired(format));
    }

    public WorkflowTrace getWorkflowTraceFromJSON(String workflowJson, boolean obfuscate) throws JSONException {
        // Errors in the text itself propagate here as a checked JSONException, unlike the field
        // errors below, which are wrapped.
        JSONObject obj = new JSONObject(new ErrorLengthLimitedJSONTokenizer(workflowJson));

        return getWorkflowTraceFromJSON(obj, obfuscate);
    }

    private WorkflowTrace getWorkflowTraceFromJSON(JSONObject workflowJson, boolean obfuscate) {
        WorkflowTrace result = null;
        try {
            // The keys id, paused and rootActivityTrace are required, and their getters throw if
            // any is absent. warningCount is optional and defaults to 0.
            String traceIdString = workflowJson.getString("id");
            UUID traceId = UUIDUtil.fromString(traceIdString);
            boolean paused = Boolean.TRUE.equals(workflowJson.getBoolean("paused"));
            JSONObject rootActivityJson = workflowJson.getJSONObject("rootActivityTrace");
            
            result = new WorkflowTrace();
            result.id = traceId;
            result.paused = paused;
            result.warningCount = workflowJson.optInt("warningCount", 0);
            // The WorkflowTrace is created before its activities, so every node can point back to
            // it.
            result.root = getActivityTraceFromJson(rootActivityJson, result, null, obfuscate);
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }

    private ActivityTrace getActivityTraceFromJson(JSONObject activityJson,
            WorkflowTrace workflowTrace, ActivityTrace parent, boolean obfuscateProperties) {
        ActivityTrace result = null;
        try {
            // Required keys are id, activityClassName, children and properties. The name, dates,
            // status, result and warningMessage are optional. Status and result must exactly match
            // an enum constant name, or valueOf throws IllegalArgumentException, which is not
            // caught here.
            String traceIdString = activityJson.getString("id");
            UUID traceId = UUIDUtil.fromString(traceIdString);

            String name = activityJson.optString("name", null);
            String activityClassName = activityJson.getString("activityClassName");

            Date startDate = null;
            if (activityJson.has("startDate")) {
                startDate = new Date(activityJson.getLong("startDate"));
            }

            Date endDate = null;
            if (activityJson.has("endDate")) {
                endDate = new Date(activityJson.getLong("endDate"));
            }

            ExecutionStatus status = null;
            if (activityJson.has("status")) {
                status = ExecutionStatus.valueOf(activityJson.getString("status"));
            }

            ExecutionResult execResult = null;
            if (activityJson.has("result")) {
                execResult = ExecutionResult.valueOf(activityJson.getString("result"));
            }

            JSONArray childrenJson = activityJson.getJSONArray("children");

            JSONObject propertiesJson = activityJson.getJSONObject("properties");

            result = new ActivityTrace();
            result.id = traceId;
            result.name = name;
            result.activityClassName = activityClassName;
            result.startDate = startDate;
            result.endDate = endDate;
            result.status = status;
            result.result = execResult;
            result.warningMessage = activityJson.optString("warningMessage", null);
            result.workflowTrace = workflowTrace;
            result.parent = parent;

            // The node already exists when its children are read, so it can be passed to them as
            // their parent; the child order follows the array.
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                ActivityTrace childTrace = getActivityTraceFromJson(childJson, workflowTrace, result, obfuscateProperties);
                result.children.add(childTrace);
            }

            Iterator<String> keys = propertiesJson.keys();

            // When masking, these exact keys keep their values, as does any key starting with
            // activity., edge_ or offset_ or ending with .id. Every other value becomes ****.
            // Example: step.id keeps its value, while a key named command is stored as ****.
            Set<String> stringsToLeave = new HashSet<String>();
            stringsToLeave.add("activityId");
            stringsToLeave.add("working.dir");
            stringsToLeave.add("pluginId");
            stringsToLeave.add("displayName");
            stringsToLeave.add("snapshotId");
            stringsToLeave.add("environmentId");
            stringsToLeave.add("taskId");
            stringsToLeave.add("process.name");
            stringsToLeave.add("roleId");
            stringsToLeave.add("childRequestId");
            stringsToLeave.add("traceIterationProperties");
            
            while (keys.hasNext()) {
                String key = keys.next();
                String value = propertiesJson.getString(key);
                
                // Without masking, every property is copied unchanged.
                if (obfuscateProperties) {
                    if (key.startsWith("activity.")
                            || key.endsWith(".id")
                            || key.startsWith("edge_")
                            || key.startsWith("offset_")
                            || stringsToLeave.contains(key)) {
                        result.properties.put(key, value);
                    }
                    else {
                        result.properties.put(key, "****");
                    }
                }
                else {
                    result.properties.put(key, value);
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
}
