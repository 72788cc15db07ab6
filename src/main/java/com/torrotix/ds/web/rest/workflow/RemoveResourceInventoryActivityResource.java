/*
 * Maps remove-inventory-status steps that take only a status name, with no component, to and from
 * JSON, and formats their traces. The two fromJSON overloads handle a missing inventory status
 * differently. The two-argument path rejects it with a TranslatableException. The one-argument
 * path creates the status first and then delegates, so the later check passes. Basic and export
 * JSON are identical and hold just the status name.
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
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class RemoveResourceInventoryActivityResource extends AbstractActivityResource<RemoveResourceInventoryActivity> {

    public static RemoveResourceInventoryActivityResource getInstance() {
        return new RemoveResourceInventoryActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The trace's "statusName" fills both the "status" field and the %s in the localized
        // label.
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove Inventory Status: %s", statusName));
        
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RemoveResourceInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", target.getStatusName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(RemoveResourceInventoryActivity target) throws Exception {
        // Export reuses the basic form, so the status name is written untrimmed and the same key
        // round-trips through fromJSON.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "removeResourceInventory";
    }

    @Override
    protected RemoveResourceInventoryActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        // The lookup only validates the name; the activity stores the name string, not the Status
        // object.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        // A name with no matching inventory status, such as "Retired" when none exists, stops
        // creation with a translatable message that quotes the name.
        if (status == null) {
            throw new TranslatableException("Status with name '%s' does not exist.", statusName);
        }
        
        RemoveResourceInventoryActivity result = new RemoveResourceInventoryActivity(statusName);
        result.setName(name);
        
        return result;
    }

    @Override
    protected RemoveResourceInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        
        // Creating the missing status here lets the delegated call below pass its existence check
        // instead of throwing.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        if (status == null) {
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        }
        
        return fromJSON(activityJsonObject, null);
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
