/*
 * Maps remove-inventory-status steps for one component to and from JSON, and formats their traces.
 * Reading JSON resolves the component by name through the component factory. The one-argument path
 * first makes sure an inventory status with the given name exists, then delegates to the
 * two-argument path. Basic JSON gives the component's id and name and its full ComponentResource
 * JSON. Export JSON holds only the status and the trimmed component name, which are the fields
 * fromJSON reads back.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredInventoryActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class RemoveDesiredInventoryActivityResource extends AbstractActivityResource<RemoveDesiredInventoryActivity> {

    public static RemoveDesiredInventoryActivityResource getInstance() {
        return new RemoveDesiredInventoryActivityResource();
    }
    
    /**
     * Resolved once per instance; getInstance returns a new instance on every call, so each caller
     * does its own lookup.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The trace's status name fills both the "status" field and the %s in the localized label,
        // so "Active" gives "Remove Inventory Status: Active".
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove Inventory Status: %s", statusName));
        
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RemoveDesiredInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", target.getStatusName());
        // The component id and name are written both as flat keys and inside the nested component
        // JSON, so clients can read either.
        Component component = target.getComponent();
        result.put("componentId", component.getId());
        result.put("componentName", component.getName());
        result.put("component", ComponentResource.getInstance().toJSON(component));
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(RemoveDesiredInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", target.getStatusName());
        Component component = target.getComponent();
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "removeDesiredInventory";
    }

    @Override
    protected RemoveDesiredInventoryActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        
        // The component is resolved by name alone, which matches the export JSON: it stores
        // componentName but no id.
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);
        
        RemoveDesiredInventoryActivity result = new RemoveDesiredInventoryActivity(component, statusName);
        result.setName(name);
        
        return result;
    }

    @Override
    protected RemoveDesiredInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        
        // A missing inventory status is created here, so by the time the activity is built, the
        // status name in the JSON names an existing inventory status.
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
