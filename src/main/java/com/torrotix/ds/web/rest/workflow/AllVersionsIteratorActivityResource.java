/*
 * Converts all-versions iterator activities, each tied to one Component, to and from JSON. Trace
 * output turns the resource and component ids stored as trace properties into resource JSON and a
 * translated display name, switching to the system user for the resource lookup. The basic form
 * embeds the component's JSON, while export keeps only trimmed names. Two fromJSON variants
 * rebuild the activity from those names: the edit path looks the component up by name and rebuilds
 * children against the existing graph, while import goes through getOrCreateGhostedComponent and
 * imports children without a graph.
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
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class AllVersionsIteratorActivityResource
    extends AbstractActivityResource<AllVersionsIteratorActivity> {

    public static AllVersionsIteratorActivityResource getInstance() {
        return new AllVersionsIteratorActivityResource();
    }

    /**
     * Looked up once per resource instance; every fromJSON and trace call resolves components
     * through it.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace)
            throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
        if (resourceIdString != null) {
            UUID resourceId = UUIDUtil.fromString(resourceIdString);
            // The current user is saved first so the finally block can restore it even if
            // restoring the resource throws.
            SecurityUser user = UserLookup.getUser();
            try {
                // The user may not have permission to view the resource,
                // so we can grab it as the system user and then revert.
                UserLookup.setUser(UserLookup.getSystemUser());
                JSONObject resourceJson = ResourceAPIHelper.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
            } finally {
                UserLookup.setUser(user);
            }
            // Set only when a resource id was present on the trace.
            json.put("specialNameType", "resource");
        }
        String componentIDString = activityTrace.getPropertyValue("activity.component.id");
        // The component lookup runs for every trace, whether or not a resource id was present; a
        // component named "web", for example, yields the translation of "All Versions for: %s"
        // filled with "web".
        UUID componentID = UUIDUtil.fromString(componentIDString);
        Component traceComponent = this.componentFactory.getComponentForId(componentID);
        json.put("displayName", TranslateUtil.getInstance().getValue(
                "All Versions for: %s", traceComponent.getName()));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AllVersionsIteratorActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        result.put("componentName", component.getName());
        // Both the plain name and the component's basic JSON are sent; fromJSON reads back only
        // "componentName".
        result.put("component", ComponentResource.getInstance().toJSON(component,
                JSONOutputType.BASIC));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AllVersionsIteratorActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        // trimToEmpty turns a null name into "", so export never writes null under these keys.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        Component component = target.getComponent();
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "allVersionsIterator";
    }

    @Override
    protected AllVersionsIteratorActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // The edit path resolves the component by name alone, not by id, and builds the activity
        // around whatever getComponentForName returns.
        Component component = this.componentFactory.getComponentForName(componentName);
        AllVersionsIteratorActivity result = new AllVersionsIteratorActivity(component);
        result.setName(name);
        // Children come from the same JSON object and are resolved with the existing graph, unlike
        // the import path below.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected AllVersionsIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // Import resolves the name through getOrCreateGhostedComponent instead of the plain lookup
        // used when editing.
        Component component = this.componentFactory.getOrCreateGhostedComponent(componentName);
        AllVersionsIteratorActivity result = new AllVersionsIteratorActivity(component);
        result.setName(name);
        // importChildrenFromJSON takes no graph, matching the one-argument fromJSON used on
        // import.
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }
}
