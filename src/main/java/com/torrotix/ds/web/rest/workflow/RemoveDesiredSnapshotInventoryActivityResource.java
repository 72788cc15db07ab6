/*
 * Serializes the remove-snapshot-from-inventory workflow step, which has no settings of its own.
 * Basic and export JSON are empty objects, and reading JSON restores only the step name. Traces
 * get a fixed localized label on top of the superclass fields.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredSnapshotInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class RemoveDesiredSnapshotInventoryActivityResource
    extends AbstractActivityResource<RemoveDesiredSnapshotInventoryActivity> {

    public static RemoveDesiredSnapshotInventoryActivityResource getInstance() {
        return new RemoveDesiredSnapshotInventoryActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove Snapshot from Inventory"));
        
        return json;
    }
    
    @Override
    protected JSONObject getBasicJSON(RemoveDesiredSnapshotInventoryActivity target) throws Exception {
        // Empty because the activity is built with a no-argument constructor, so this class has
        // nothing of its own to write.
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(RemoveDesiredSnapshotInventoryActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected String getSimpleType() {
        return "removeDesiredSnapshotInventory";
    }

    @Override
    protected RemoveDesiredSnapshotInventoryActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        // Only "name" is read; any other keys and the graph argument are ignored.
        RemoveDesiredSnapshotInventoryActivity result = new RemoveDesiredSnapshotInventoryActivity();
        result.setName(name);
        
        return result;
    }

    @Override
    protected RemoveDesiredSnapshotInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Both overloads give the same result because the graph is never used.
        return fromJSON(activityJsonObject, null);
    }
}
