/*
 * Converts add-warning workflow activities to and from JSON for the REST layer, as one subclass of
 * AbstractActivityResource. Trace output adds a translated display name and the warning message
 * recorded on the trace. The basic and export forms both carry only the configured warning under
 * "warningMessage", so exported JSON reads back through the same fromJSON path that builds an
 * AddWarningActivity from "name" and "warningMessage".
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.AddWarningActivity;

import org.codehaus.jettison.json.JSONObject;

public class AddWarningActivityResource extends AbstractActivityResource<AddWarningActivity>{

    /**
     * A new instance is returned on every call; the class declares no fields of its own.
     */
    public static AddWarningActivityResource getInstance() {
        return new AddWarningActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace)
            throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        String warningMessage = activityTrace.getWarningMessage();
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Warning"));
        json.put("warningMessage", warningMessage);
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddWarningActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("warningMessage", target.getWarning());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AddWarningActivity target) throws Exception {
        // Export reuses the basic form because it holds only the warning text, and that key is the
        // one fromJSON reads back.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "addWarning";
    }

    @Override
    protected AddWarningActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String warningMessage = JSONUtilities.getStringFromJsonObject(activityJsonObject, "warningMessage");
        // Only the warning message is passed to Check.nonNull; the name is read without a check.
        Check.nonNull(warningMessage);
        return new AddWarningActivity(name, warningMessage);
    }

    @Override
    protected AddWarningActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        // Import has no existing graph, so it takes the same path with null.
        return fromJSON(activityJsonObject, null);
    }

}
