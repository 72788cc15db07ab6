/*
 * Maps set-status workflow activities to and from JSON, with a single status enum as the only
 * configured value. Export reuses the display form, and both parse overloads build a new activity
 * from the name and status.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SetStatusActivity;

import org.codehaus.jettison.json.JSONObject;

public class SetStatusActivityResource extends AbstractActivityResource<SetStatusActivity> {
    
    public static SetStatusActivityResource getInstance() {
        return new SetStatusActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace)
            throws Exception {
        // The trace's configuredStatus is shown both raw and inside the translated "Set Status:
        // %s" label; an unset value is still passed to the label as null.
        String statusName = activityTrace.getPropertyValue("configuredStatus");    
        return super.traceToJSON(activityTrace)
            .put("displayName", TranslateUtil.getInstance().getValue("Set Status: %s", statusName))
            .put("status", statusName);
    }
    
    @Override
    protected JSONObject getBasicJSON(SetStatusActivity target) throws Exception {
        return new JSONObject()
            .put("status", target.getStatus());
    }
    
    @Override
    protected JSONObject getExportJSON(SetStatusActivity target) throws Exception {
        // Export and display share one form, so changing getBasicJSON also changes exported data.
        return getBasicJSON(target);
    }
    
    @Override
    protected String getSimpleType() {
        return "setStatus";
    }
    
    @Override
    protected SetStatusActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // The status string is read as a SetStatusType constant, and Check.nonNull stops a null
        // result from reaching the constructor.
        SetStatusActivity.SetStatusType status = JSONUtilities.getEnumFromJsonObject(activityJsonObject,
            SetStatusActivity.SetStatusType.class, "status");
        Check.nonNull(status);
        
        return new SetStatusActivity(name, status);
    }
    
    @Override
    protected SetStatusActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // The two-argument form never uses the graph, so import and edit parse identically.
        return fromJSON(activityJsonObject, null);
    }
    
}
