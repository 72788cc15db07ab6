/*
 * Converts uninstall-all-versions iterator activities between workflow objects and JSON for the
 * REST layer. getBasicJSON and getExportJSON write the component, status and selectionType. The
 * two fromJSON overloads read those keys back, plus an optional roleId, rebuild the activity and
 * pass its child activities to the base class. traceToJSON adds a display name to a run trace and,
 * when the trace recorded a resource, that resource's JSON. The resource is fetched while the
 * system user is set, and the caller's user is restored afterwards.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class UninstallAllVersionsIteratorActivityResource
        extends
        AbstractActivityResource<UninstallAllVersionsIteratorActivity> {
    
    /**
     * Builds a fresh instance on every call rather than sharing one, so each caller also gets its
     * own factory references from the field initialisers below.
     */
    public static UninstallAllVersionsIteratorActivityResource getInstance() {
        return new UninstallAllVersionsIteratorActivityResource();
    }

    /**
     * Both factories are looked up once when the instance is created and are reused by every
     * fromJSON call on that instance.
     */
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // Starts from the base class's trace JSON and only adds keys to it.
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The current user is captured before the switch below so the finally block can put it
        // back, even when the resource lookup throws.
        SecurityUser user = UserLookup.getUser();
        // The display name is built before switching users, with the trace's statusName property
        // filling %s. A status of Active gives Remove All Existing Active in Inventory when the
        // text is not translated.
        json.put("displayName", 
                TranslateUtil.getInstance().getValue("Remove All Existing %s in Inventory",
                        activityTrace.getPropertyValue("statusName")));
        
        try {
            // From here until the finally block the system user is the current user, so the
            // resource JSON is built under that identity rather than the caller's.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            String resourceIdString =
                    activityTrace.getPropertyValue("activity.resource.id"); //$NON-NLS-1$
            // Traces without a resource id get neither the resource key nor the specialNameType
            // key.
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
    
    /**
     * When the activity has no component, both component keys are left out and only status and
     * selectionType are written.
     */
    @Override
    protected JSONObject getBasicJSON(
            UninstallAllVersionsIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }
        result.put("status", target.getStatusName());
        result.put("selectionType", target.getSelectionType());
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(
            UninstallAllVersionsIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        if (component != null) {
            // Unlike getBasicJSON, export trims the name and turns a null name into an empty
            // string, so " Web " becomes "Web". It also nests the component in its export form.
            result.put("componentName", StringUtils.trimToEmpty(component.getName()));
            result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.EXPORT));
        }
        result.put("status", target.getStatusName());
        result.put("selectionType", target.getSelectionType());
        
        return result;
    }
    
    @Override
    protected String getSimpleType() {
        return "uninstallAllVersionsIterator";
    }

    /**
     * Rebuilds an activity being saved into an existing graph. The component is looked up by name
     * with no check for an empty name, and children are resolved against existingActivityGraph.
     */
    @Override
    protected UninstallAllVersionsIteratorActivity fromJSON(
            JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = componentFactory.getComponentForName(componentName);

        final UUID resourceRoleId =
            JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "roleId");
        ResourceRole resourceRole = null;
        // roleId is optional; without it the activity is built with a null role.
        if (resourceRoleId != null) {
            resourceRole = resourceFactory.getResourceRoleForId(resourceRoleId);
        }

        String statusName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                    "status");
        // selectionType is read as the activity's SelectionType enum from the same key that
        // getBasicJSON and getExportJSON write.
        UninstallAllVersionsIteratorActivity.SelectionType selectionType = 
                JSONUtilities.getEnumFromJsonObject(
                        activityJsonObject, 
                        UninstallAllVersionsIteratorActivity.SelectionType.class, 
                        "selectionType");
        
        UninstallAllVersionsIteratorActivity result = new UninstallAllVersionsIteratorActivity(
                component, resourceRole, statusName, selectionType);
        result.setName(name);

        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        
        return result;
    }

    /**
     * Import variant that builds the activity without an existing graph, so children go through
     * importChildrenFromJSON instead of setChildrenFromJSON.
     */
    @Override
    protected UninstallAllVersionsIteratorActivity fromJSON(
            JSONObject activityJsonObject) throws Exception {
        String name = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = 
            JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // An empty or missing componentName leaves the component null without calling the factory;
        // any other name goes through getOrCreateGhostedComponent.
        if (!StringUtils.isEmpty(componentName)) {
            component = 
                componentFactory.getOrCreateGhostedComponent(componentName);
        }

        final UUID resourceRoleId =
            JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "roleId");
        ResourceRole resourceRole = null;
        if (resourceRoleId != null) {
            resourceRole = resourceFactory.getResourceRoleForId(resourceRoleId);
        }

        String statusName =
            JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                    "status");
        UninstallAllVersionsIteratorActivity.SelectionType selectionType = 
                JSONUtilities.getEnumFromJsonObject(
                        activityJsonObject, 
                        UninstallAllVersionsIteratorActivity.SelectionType.class, 
                        "selectionType");
        
        UninstallAllVersionsIteratorActivity result = new UninstallAllVersionsIteratorActivity(
                component, resourceRole, statusName, selectionType);
        result.setName(name);

        importChildrenFromJSON(result, activityJsonObject);
        
        return result;
    }
}
