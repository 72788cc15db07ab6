/*
 * JSON form of the inventory changes a manually managed application process records: for which
 * component, which inventory status is added or removed, and which versions it applies to. Linked
 * JSON adds the component; the entry that records a deployed snapshot names the application
 * instead of a component and gets no component JSON.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessInventoryChange;

import org.codehaus.jettison.json.JSONObject;

public class ApplicationProcessInventoryChangeResource
        extends AbstractResource<ApplicationProcessInventoryChange> {

    public static ApplicationProcessInventoryChangeResource getInstance() {
        return new ApplicationProcessInventoryChangeResource();
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationProcessInventoryChange change) throws Exception {
        JSONObject result = new JSONObject();
        result.put("componentId", change.getComponentId());
        result.put("status", change.getStatusName());
        result.put("type", change.getChangeType().toString());
        result.put("selection", change.getChangeSelection().toString());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ApplicationProcessInventoryChange change) throws Exception {
        JSONObject result = new JSONObject();
        if (!ApplicationProcessInventoryChange.SNAPSHOT_INVENTORY_STATUS.equals(change.getStatusName())) {
            Component component = change.getComponent();
            if (component != null) {
                result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC));
            }
        }
        return result;
    }
}
