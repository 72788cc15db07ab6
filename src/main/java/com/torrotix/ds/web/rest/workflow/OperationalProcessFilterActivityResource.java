/*
 * Maps operational process filter activities, which hold only a component, to and from JSON. The
 * graph variant of fromJSON looks the component up by name, while the import variant gets or
 * creates a ghosted component with that name. Trace output adds the resource recorded on the
 * trace. The basic JSON is always empty, so a component travels only inbound as componentName.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.OperationalProcessFilterActivity;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class OperationalProcessFilterActivityResource extends AbstractActivityResource<OperationalProcessFilterActivity> {

    public static OperationalProcessFilterActivityResource getInstance() {
        return new OperationalProcessFilterActivityResource();
    }

    /**
     * Fetched once per instance in the constructor; since getInstance builds a new instance each
     * time, each call performs a new lookup.
     */
    private final ComponentFactory componentFactory;

    public OperationalProcessFilterActivityResource() {
        this.componentFactory = FactoryLookup.getComponentFactory();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);

        // Only traces that carry a resource id gain the resource JSON and the "resource" name
        // type; others keep the base output unchanged.
        String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
        if (resourceIdString != null) {
            UUID resourceId = UUIDUtil.fromString(resourceIdString);
            JSONObject resourceJson = ResourceAPIHelper.getInstance().restoreToJSON(resourceId);
            result.put("resource", resourceJson);
            result.put("specialNameType", "resource");
        }

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(OperationalProcessFilterActivity activity) throws Exception {
        // Always empty; the filter's component is not shown in this form.
        return new JSONObject();
    }

    @Override
    protected String getSimpleType() {
        return "operationalProcessFilter";
    }

    @Override
    protected OperationalProcessFilterActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // A null name skips the lookup, leaving the filter with no component; an empty string is
        // still passed to the lookup.
        if (componentName != null) {
            component = componentFactory.getComponentForName(componentName);
        }
        OperationalProcessFilterActivity result = new OperationalProcessFilterActivity(component);
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected OperationalProcessFilterActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // An empty name is treated like a missing one here, so no ghosted component is created
        // under an empty name.
        if (componentName != null && componentName.length() > 0) {
            component = componentFactory.getOrCreateGhostedComponent(componentName);
        }
        OperationalProcessFilterActivity result = new OperationalProcessFilterActivity(component);
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }
}
