/*
 * Converts PatternStackExecutionActivity to and from JSON for the workflow REST layer under the
 * type key patternStackExecution. Only the name round-trips, and every outgoing JSON, traces
 * included, carries patternActivity set to true.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.web.rest.workflow.AbstractActivityResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class PatternStackExecutionActivityResource extends AbstractActivityResource<PatternStackExecutionActivity>{

    public static PatternStackExecutionActivityResource getInstance() {
        // Returns a new instance on every call; the resource holds no state.
        return new PatternStackExecutionActivityResource();
    }

    @Override
    protected PatternStackExecutionActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        // The existing graph is ignored, so parsing depends on the JSON object alone.
        return fromJSON(activityJsonObject);
    }

    @Override
    protected PatternStackExecutionActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // Only name is read, and any other JSON fields are dropped.
        return new PatternStackExecutionActivity(name);
    }

    @Override
    protected String getSimpleType() {
        return "patternStackExecution";
    }

    @Override
    protected JSONObject getBasicJSON(PatternStackExecutionActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("name", target.getName());
        result.put("patternActivity", true);
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PatternStackExecutionActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // Unlike getBasicJSON, the export trims the name and turns a null name into an empty
        // string.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.put("patternActivity", true);
        return result;
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        json.put("patternActivity", true);
        // The display name is the translated text for "Executing Stack Resources" and overwrites any
        // displayName that the base trace JSON holds.
        json.put("displayName", TranslateUtil.getInstance().getValue("Executing Stack Resources"));
        return json;
    }
}
