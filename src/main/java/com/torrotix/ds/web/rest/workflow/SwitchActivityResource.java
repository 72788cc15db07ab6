/*
 * Maps switch workflow activities to and from JSON. Only the property name is configured and
 * exported, and traces also report the recorded value. Both parse overloads build a new activity
 * from the name and property name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SwitchActivity;

import org.codehaus.jettison.json.JSONObject;

public class SwitchActivityResource extends AbstractActivityResource<SwitchActivity> {
    
    public static SwitchActivityResource getInstance() {
        return new SwitchActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // Both trace properties are copied without a null check, whether or not the trace recorded
        // them.
        String value = activityTrace.getPropertyValue("value");
        json.put("value", value);
        
        String propertyName = activityTrace.getPropertyValue("propertyName");
        json.put("propertyName", propertyName);
        
        return json;
    }
    
    @Override
    protected JSONObject getBasicJSON(SwitchActivity target) throws Exception {
        return new JSONObject().put("propertyName", target.getPropertyName());
    }
    
    @Override
    protected JSONObject getExportJSON(SwitchActivity target) throws Exception {
        // Export reuses the display form, so propertyName is the only exported field.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "switch";
    }
    
    @Override
    protected SwitchActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String propertyName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "propertyName");
        // propertyName is not validated here and goes to the constructor as read from the JSON.
        return new SwitchActivity(name, propertyName);
    }
    
    @Override
    protected SwitchActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Delegates with a null graph, which the two-argument form never reads.
        return fromJSON(activityJsonObject, null);
    }
}
