/*
 * Maps the finish activity, which carries no settings of its own. Both views emit an empty JSON
 * object, and parsing reads only the "name".
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;

import org.codehaus.jettison.json.JSONObject;

public class FinishActivityResource extends AbstractActivityResource<FinishActivity> {
    
    public static FinishActivityResource getInstance() {
        return new FinishActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(FinishActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(FinishActivity target) throws Exception {
        // The export form is the same empty object as the basic view.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "finish";
    }

    @Override
    protected FinishActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        // Only the name is read; children and properties in the JSON are ignored.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        return new FinishActivity(name);
    }

    @Override
    protected FinishActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        // Delegates with a null graph, which the graph-aware overload never uses.
        return fromJSON(activityJsonObject, null);
    }
}
