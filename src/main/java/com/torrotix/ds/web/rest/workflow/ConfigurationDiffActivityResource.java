/*
 * Maps configuration diff activities, which carry only a component, to and from JSON. The basic
 * and export views both read the component's name and so expect the activity to have one. The edit
 * path looks the component up by name, and the import path gets or creates a ghosted component
 * with that name. Trace conversion adds the restored resource JSON while running as the system
 * user.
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
import com.torrotix.ds.subsys.deploy.workflow.activity.ConfigurationDiffActivity;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class ConfigurationDiffActivityResource extends AbstractActivityResource<ConfigurationDiffActivity> {

    public static ConfigurationDiffActivityResource getInstance() {
        return new ConfigurationDiffActivityResource();
    }

    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        SecurityUser user = UserLookup.getUser();
        try {
            // Runs as the system user so the resource can be restored whatever the caller may
            // read; the finally block always restores the original user.
            UserLookup.setUser(UserLookup.getSystemUser());
            {
                // do special name and type stuff for Resource
                String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
                // A trace without the resource id property keeps only the base fields; otherwise
                // it gains the resource object and a specialNameType of "resource".
                if (resourceIdString != null) {
                    UUID resourceId = UUIDUtil.fromString(resourceIdString);
                    JSONObject resourceJson = ResourceAPIHelper.getInstance().restoreToJSON(resourceId);
                    json.put("resource", resourceJson);
                    json.put("specialNameType", "resource");
                }
            }
        } finally {
            UserLookup.setUser(user);
        }
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(ConfigurationDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        // There is no null check here, unlike the iterator resource, so the activity must hold a
        // component before it is serialized.
        result.put("componentName", component.getName());
        result.put("component", ComponentResource.getInstance().toJSON(component));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ConfigurationDiffActivity target)  throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        // trimToEmpty turns a null component name into an empty string; the component itself must
        // still be non-null.
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "configurationDiff";
    }

    @Override
    protected ConfigurationDiffActivity fromJSON(JSONObject activityJsonObject,
                                            ActivityGraph existingActivityGraph) throws Exception {
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                                                                     "componentName");
        // The name is passed to the lookup without an emptiness check, whereas the iterator
        // resource skips the lookup for an empty name.
        Component component = componentFactory.getComponentForName(componentName);
        ConfigurationDiffActivity result = new ConfigurationDiffActivity(component);
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected ConfigurationDiffActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                                                                     "componentName");
        // On import the component is got or created as a ghosted component from the name alone, so
        // the named component does not need to exist yet.
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);
        ConfigurationDiffActivity result =
                new ConfigurationDiffActivity(component);
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }

}
