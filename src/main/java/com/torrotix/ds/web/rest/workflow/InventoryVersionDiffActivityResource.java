/*
 * Turns inventory-version-diff activities into JSON and back, and adds resource details to their
 * traces. traceToJSON runs as the system user while it loads the resource named by the trace, and
 * it restores the caller afterwards. The basic JSON embeds the full component, while the export
 * JSON carries only the trimmed component name. The edit-time fromJSON looks up an existing
 * component by name. The import fromJSON gets or creates a ghosted component, and only for a
 * non-empty name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class InventoryVersionDiffActivityResource 
    extends AbstractActivityResource<InventoryVersionDiffActivity> {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * @return new instance of the resource
     */
    public static InventoryVersionDiffActivityResource getInstance() {
        // Each call creates a new resource, which looks up its own component factory.
        return new InventoryVersionDiffActivityResource();
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    
    /* (non-Javadoc)
     * @see com.torrotix.ds.web.rest.workflow.AbstractActivityResource#traceToJSON(com.torrotix.air.workflow.trace.ActivityTrace)
     */
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The caller is saved before switching, so the finally block can put it back even if the
        // resource lookup throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
        
            // If the trace has no resource id property, the JSON gets no "resource" or
            // "specialNameType" keys.
            String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
            if (resourceIdString != null) {
                UUID resourceId = UUIDUtil.fromString(resourceIdString);
                
                JSONObject resourceJson = ResourceAPIHelper.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
                
                // Set only together with "resource", marking that the entry is named after the
                // resource.
                json.put("specialNameType", "resource");
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        return json;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ds.web.rest.workflow.AbstractActivityResource#getBasicJSON(com.torrotix.air.workflow.Activity)
     */
    @Override
    protected JSONObject getBasicJSON(InventoryVersionDiffActivity target) throws Exception {
        // A null component leaves both component keys out; status is always written.
        JSONObject result = new JSONObject(); 
        
        Component component = target.getComponent();
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }
        
        result.put("status", target.getStatusName());
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(InventoryVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject(); 
        
        Component component = target.getComponent();
        if (component != null) {
            // Export keeps only the trimmed name, which is what the import fromJSON uses to find
            // or ghost the component.
            result.put("componentName", 
                StringUtils.trimToEmpty(component.getName()));
        }
        
        result.put("status", target.getStatusName());
        
        return result;
    }

    
    @Override
    protected String getSimpleType() {
        return "inventoryVersionDiff";
    }
    
    @Override
    protected InventoryVersionDiffActivity fromJSON(JSONObject activityJsonObject, 
            ActivityGraph existingActivityGraph) throws Exception {
        
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
            "componentName");
        
        Component component = null;
        if (componentName != null) {
            // A null name gives a null component. Unlike the import path, an empty string still
            // goes to the lookup.
            component = componentFactory.getComponentForName(componentName);
        }
        
        InventoryVersionDiffActivity result = new InventoryVersionDiffActivity(component, statusName);
        // Children are loaded after the activity exists, because they attach to it.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        
        return result;
    }
    
    @Override
    protected InventoryVersionDiffActivity fromJSON(JSONObject activityJsonObject) 
                                                                          throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
            "componentName");
        
        Component component = null;
        // Both null and empty names skip the ghost lookup, leaving the component null.
        if (componentName != null && componentName.length() > 0) {
            component = componentFactory.getOrCreateGhostedComponent(componentName);
        }
        
        InventoryVersionDiffActivity result = new InventoryVersionDiffActivity(component, statusName);
        // Import path: children come from importChildrenFromJSON, not from an existing graph.
        importChildrenFromJSON(result, activityJsonObject);
        
        return result;
    }
}
