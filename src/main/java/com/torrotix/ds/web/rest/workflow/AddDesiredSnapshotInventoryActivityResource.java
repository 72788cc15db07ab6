/*
 * Converts the activity that adds a snapshot to inventory, which has no settings of its own. Its
 * basic and export JSON are both empty objects, and reading JSON back restores only the name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredSnapshotInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class AddDesiredSnapshotInventoryActivityResource
        extends AbstractActivityResource<AddDesiredSnapshotInventoryActivity> {

    /**
     * @return a new instance of this class
     */
    public static AddDesiredSnapshotInventoryActivityResource getInstance() {
        // Returns a new object on every call.
        return new AddDesiredSnapshotInventoryActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The display name takes no parameters, unlike the inventory-status activities.
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Snapshot to Inventory"));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddDesiredSnapshotInventoryActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(AddDesiredSnapshotInventoryActivity target)
            throws Exception {
        return new JSONObject();
    }

    @Override
    protected String getSimpleType() {
        return "addDesiredSnapshotInventory";
    }

    @Override
    protected AddDesiredSnapshotInventoryActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        // Only the name is read; the existing graph is ignored.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        AddDesiredSnapshotInventoryActivity result = new AddDesiredSnapshotInventoryActivity();
        result.setName(name);
        return result;
    }

    @Override
    protected AddDesiredSnapshotInventoryActivity fromJSON(
            JSONObject activityJsonObject) throws Exception {
        // There is no status or component to prepare, so this simply hands off with no graph.
        return fromJSON(activityJsonObject, null);
    }
}
