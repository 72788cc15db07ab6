/*
 * Converts uninstall-version-diff activities between workflow objects and JSON for the REST layer.
 * Both JSON writers emit the component, the status and the activity's RollbackType, the last under
 * the key selectionType. Both fromJSON overloads read that same key back into a RollbackType, so
 * the key name must match on both sides. traceToJSON adds the resource recorded in a run trace,
 * looked up as the system user, and restores the caller's user in a finally block. Unlike the
 * iterator resource, no role is read and no display name is added.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class UninstallVersionDiffActivityResource
        extends
        AbstractActivityResource<UninstallVersionDiffActivity> {
    /**
     * Returns a new instance per call; the class keeps no fields, so instances carry no state.
     */
    public static UninstallVersionDiffActivityResource getInstance() {
        return new UninstallVersionDiffActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // Saved before switching to the system user and restored in finally, so the caller's
        // identity is put back even when the resource lookup fails.
        SecurityUser user = UserLookup.getUser();
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            String resourceIdString =
                    activityTrace.getPropertyValue("activity.resource.id"); //$NON-NLS-1$
            // Without activity.resource.id, the trace JSON is returned exactly as the base class
            // built it.
            if (resourceIdString != null) {
                UUID resourceId = UUIDUtil.fromString(resourceIdString);
                JSONObject resourceJson =
                        ResourceAPIHelper.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
                json.put("specialNameType", "resource");
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return json;
    }
    
    @Override
    protected JSONObject getExportJSON(UninstallVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        if (component != null) {
            // In export form a null name becomes an empty string, surrounding spaces are trimmed,
            // and the component is nested in its export output.
            result.put("componentName", StringUtils.trimToEmpty(component.getName()));
            result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.EXPORT));
        }
        result.put("status", target.getStatusName());
        // The rollback type is stored under selectionType, and both fromJSON overloads read it
        // back from that key.
        result.put("selectionType", target.getRollbackType());
        
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(UninstallVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        // A missing component drops both component keys, while status and selectionType are still
        // written.
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }
        result.put("status", target.getStatusName());
        result.put("selectionType", target.getRollbackType());
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "uninstallVersionDiff";
    }

    /**
     * Rebuilds an activity for an existing graph. The component is fetched by name without an
     * empty-name check, and children are linked through setChildrenFromJSON against
     * existingActivityGraph.
     */
    @Override
    protected UninstallVersionDiffActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = getComponentFactory().getComponentForName(componentName);

        String statusName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                    "status");
        UninstallVersionDiffActivity.RollbackType rollbackType = 
                JSONUtilities.getEnumFromJsonObject(
                        activityJsonObject, 
                        UninstallVersionDiffActivity.RollbackType.class, 
                        "selectionType");
        
        UninstallVersionDiffActivity result = new UninstallVersionDiffActivity(
                component, statusName, rollbackType);
        result.setName(name);

        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        
        return result;
    }

    @Override
    protected UninstallVersionDiffActivity fromJSON(JSONObject activityJsonObject) 
            throws Exception {
        String name = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // Import path: a blank componentName keeps the component null, otherwise
        // getOrCreateGhostedComponent supplies one. Children are then added with
        // importChildrenFromJSON.
        Component component = null;
        if (!StringUtils.isEmpty(componentName)) {
            component = getComponentFactory().getOrCreateGhostedComponent(componentName);
        }

        String statusName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                    "status");
        UninstallVersionDiffActivity.RollbackType rollbackType = 
                JSONUtilities.getEnumFromJsonObject(
                        activityJsonObject, 
                        UninstallVersionDiffActivity.RollbackType.class, 
                        "selectionType");
        
        UninstallVersionDiffActivity result = new UninstallVersionDiffActivity(
                component, statusName, rollbackType);
        result.setName(name);

        importChildrenFromJSON(result, activityJsonObject);
        
        return result;
    }

    /**
     * Looks the factory up on every call instead of caching it in a field as the iterator resource
     * does.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
