/*
 * Converts the activity that adds a named inventory status to a resource, whose only setting is
 * the status name, written the same way in normal and export JSON. The two-argument fromJSON
 * rejects a status name with no matching inventory status. The one-argument form first creates a
 * missing INVENTORY status and then hands off to the two-argument form.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class AddResourceInventoryActivityResource
        extends AbstractActivityResource<AddResourceInventoryActivity> {

    /**
     * @return a new instance of this class
     */
    public static AddResourceInventoryActivityResource getInstance() {
        // Returns a new object on every call.
        return new AddResourceInventoryActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // With a trace status of Staged, the untranslated display name is "Add Inventory Status:
        // Staged".
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Inventory Status: %s", statusName));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddResourceInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", target.getStatusName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AddResourceInventoryActivity target)
            throws Exception {
        // Export output is identical to basic output, so the status name is the whole payload
        // either way.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "addResourceInventory";
    }

    @Override
    protected AddResourceInventoryActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // Unlike the one-argument form, an unknown status is an error here: a
        // TranslatableException with the name filled into the message. The graph argument is
        // unused.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        if (status == null)
            throw new TranslatableException("Status with name '%s' does not exist.", statusName);
        AddResourceInventoryActivity result = new AddResourceInventoryActivity(statusName);
        result.setName(name);
        return result;
    }

    @Override
    protected AddResourceInventoryActivity fromJSON(
            JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        // Creates the status when none has this name, before the checking form runs.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        if (status == null)
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        return fromJSON(activityJsonObject, null);
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
