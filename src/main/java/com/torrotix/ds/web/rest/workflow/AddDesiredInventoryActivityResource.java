/*
 * Converts an activity that adds an inventory status for a component between its object and JSON
 * forms. Normal JSON carries the status name plus the component's id, name and basic JSON. Export
 * JSON carries only the status and the trimmed component name, so reading it back finds the
 * component by name through the component factory. The one-argument fromJSON first makes sure the
 * inventory status exists, then hands off to the two-argument form, which builds the activity and
 * sets its name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredInventoryActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class AddDesiredInventoryActivityResource
        extends AbstractActivityResource<AddDesiredInventoryActivity> {

    /**
     * @return a new instance of this class
     */
    public static AddDesiredInventoryActivityResource getInstance() {
        // Returns a new object on every call, so each caller gets its own instance and its own
        // component factory reference.
        return new AddDesiredInventoryActivityResource();
    }

    /**
     * Fetched once, when the object is constructed.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The status comes from the trace's "statusName" property; with a status named Deployed,
        // the untranslated display name is "Add Inventory Status: Deployed".
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Inventory Status: %s", statusName));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddDesiredInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("status", target.getStatusName());
        // The component must be present, since its id and name are read directly.
        Component component = target.getComponent();
        result.put("componentId", component.getId());
        result.put("componentName", component.getName());
        result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC));

        return result;
    }

    @Override
    protected JSONObject getExportJSON(AddDesiredInventoryActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", target.getStatusName());

        Component component = target.getComponent();
        // A null component name becomes an empty string in export output; no component id is
        // exported.
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));

        return result;
    }

    @Override
    protected String getSimpleType() {
        return "addDesiredInventory";
    }

    @Override
    protected AddDesiredInventoryActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        // The existing graph is not used and the status is not checked here. The component is
        // found or created by name alone, so any componentId in the JSON is ignored.
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);
        AddDesiredInventoryActivity result = new AddDesiredInventoryActivity(component, statusName);
        result.setName(name);
        return result;
    }

    @Override
    protected AddDesiredInventoryActivity fromJSON(
            JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        // If no inventory status has this name, one of type INVENTORY is created before the
        // activity is built.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        if (status == null)
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        return fromJSON(activityJsonObject, null);
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
