/*
 * Converts component environment iterator activities between domain objects and JSON for the REST
 * layer: a basic view for the editor, an export view, an enriched trace view, and two inbound
 * paths. The edit path (fromJSON with an existing graph) resolves the component by name and the
 * tag by id or by tag object. The import path (fromJSON alone) gets or creates a ghosted component
 * by name and merges a "properties" array into the activity's property map. Trace and export
 * conversion may switch the current user to the system user, and they always restore the caller in
 * a finally block. Both inbound paths build the activity from a property map and then hand child
 * activities to the base class.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ComponentEnvironmentIteratorActivityResource extends AbstractActivityResource<ComponentEnvironmentIteratorActivity> {

    /**
     * Returns a fresh instance on every call, not a shared one, so each caller also gets its own
     * component factory lookup.
     */
    public static ComponentEnvironmentIteratorActivityResource getInstance() {
        return new ComponentEnvironmentIteratorActivityResource();
    }

    /**
     * Looked up once per instance and shared by trace conversion and both fromJSON paths.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        SecurityUser user = UserLookup.getUser();
        try {
            // Runs the component lookup as the system user so it is not limited by the caller's
            // permissions; the finally block puts the original user back even if the lookup or
            // serialization throws.
            UserLookup.setUser(UserLookup.getSystemUser());

            // add the component and its display name
            String componentIdString = activityTrace.getPropertyValue("activity.component.id");
            // A trace without the component id property passes through with only the fields from
            // the base class.
            if (componentIdString != null) {
                UUID componentId = UUIDUtil.fromString(componentIdString);
                Component component = componentFactory.getComponentForId(componentId);
                result.put("component", new ComponentResource().toJSON(component));
                // Keeps any displayName already set by the base trace conversion; the component
                // name is used only as a fallback.
                if (!result.has("displayName")) {
                    result.put("displayName", component.getName());
                }
            }
        } finally {
            UserLookup.setUser(user);
        }
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ComponentEnvironmentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        Tag tag = target.getTag();
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }
        if (tag != null) {
            result.put("tagId", tag.getId());
        }
        result.put("tag", new TagResource().toJSON(tag));
        // Boolean.valueOf returns false for a missing property, so an unset flag is sent as false
        // rather than omitted.
        result.put("runOnlyOnFirst", Boolean.valueOf(target.getProperty("runOnlyOnFirst")));
        result.put("failFast", Boolean.valueOf(target.getProperty("failFast")));
        result.put("isIgnoreChildWarnings", Boolean.parseBoolean(target.getProperty("isIgnoreChildWarnings")));
        String maxIterString = target.getProperty("maxIteration");
        // maxIteration is sent as its raw string and only when set, so clients must handle the key
        // being absent.
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ComponentEnvironmentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        // Reading the component can raise SecurityException when the caller lacks access; the
        // handler checks again as the system user to tell a deleted component apart from a plain
        // permission failure.
        try {
            Component comp = target.getComponent();
            if (comp != null) {
                result.put("componentName", StringUtils.trimToEmpty(comp.getName()));
            }
        }
        catch (SecurityException e) {
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                Component comp = target.getComponent();
                // A deleted component becomes a translatable error that names it; in every other
                // case the original SecurityException is rethrown unchanged, and the caller's user
                // is restored either way.
                if (comp.isDeleted()) {
                    throw new TranslatableException( "Cannot export component %s (referenced by process) because it has been deleted.", comp.getName());
                }
                else {
                    throw e;
                }
            }
            finally {
                UserLookup.setUser(user);
            }
        }

        Tag tag = target.getTag();
        if (tag != null) {
            result.put("tag", new TagResource().toJSON(tag, JSONOutputType.EXPORT));
        }
        result.put("preconditionScript", target.getPreconditionScript());

        JSONArray props = new JSONArray();
        for (String propName : target.getPropertyNames()) {
            JSONObject propJson = new JSONObject();
            String value = target.getProperty(propName);
            // Leaves out the id-valued properties and the precondition script. Component and tag
            // are exported by name and tag object, and the script has its own field. Only the
            // rest, such as runOnlyOnFirst or maxIteration, go into the array that the import path
            // reads back.
            if (!propName.equals("activity.component.id")
                && !propName.equals("activity.role.id")
                && !propName.equals("preconditionScript")
                && !propName.equals("activity.tag.id")) {
                propJson.put("name", propName);
                propJson.put("value", value);
                props.put(propJson);
            }
        }
        result.put("properties", props);

        return result;
    }

    @Override
    protected String getSimpleType() {
        return "componentEnvironmentIterator";
    }

    @Override
    protected ComponentEnvironmentIteratorActivity fromJSON(
            JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // A missing or empty component name leaves the component null instead of failing the
        // lookup.
        if (componentName != null && componentName.length() != 0) {
            component = componentFactory.getComponentForName(componentName);
        }
        String tagId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "tagId");
        Tag tag = null;
        if (!StringUtils.isEmpty(tagId)) {
            tag = new TagParam(tagId, Resource.class).getValue();
        }

        // fall back on the tag object if it is there
        JSONObject tagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject,
                "tag");
        // A tagId takes precedence. The embedded tag object is used only when no id is given or
        // the id yields no tag.
        if (tag == null && tagJson != null) {
            tag = new TagResource().fromJSON(tagJson);
        }

        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        Map<String, String> props = new HashMap<String, String>();
        // Unlike the import path, these keys are always put, with null values when the JSON lacks
        // them; isIgnoreChildWarnings falls back to "false" through optString.
        props.put("runOnlyOnFirst", JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst"));
        props.put("failFast", JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast"));
        props.put("maxIteration", JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration"));
        props.put("isIgnoreChildWarnings", activityJsonObject.optString("isIgnoreChildWarnings", "false"));

        ComponentEnvironmentIteratorActivity result = new ComponentEnvironmentIteratorActivity(component,
                    tag, props, preconditionScript);
        result.setName(name);
        // Children are rebuilt against the existing graph, unlike importChildrenFromJSON on the
        // import path.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected ComponentEnvironmentIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {

        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        if (StringUtils.isNotEmpty(componentName)) {
            // The import path does not require the component to exist already: a missing name
            // leaves it null, and a known or new name goes through getOrCreateGhostedComponent.
            component = componentFactory.getOrCreateGhostedComponent(componentName);
        }
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "properties");
        Map<String, String> props = new HashMap<String, String>();
        String runOnlyFirst = JSONUtilities.getStringFromJsonObject(activityJsonObject, "runOnlyOnFirst");
        // Top-level flags are stored only when non-empty, so an empty string never reaches the
        // property map.
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            props.put("runOnlyOnFirst", runOnlyFirst);
        }
        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            props.put("failFast", failFast);
        }
        // Optional maxIterations property - will be null if it doesn't exist.
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            props.put("maxIteration", maxIterations);
        }

        // Optional - default to false
        props.put("isIgnoreChildWarnings",
                activityJsonObject.optString("isIgnoreChildWarnings",
                        "false"));

        // Array entries are applied after the top-level fields and override them by name. For
        // example, a top-level failFast of "false" followed by an array entry failFast "true"
        // leaves "true".
        if (propsArray != null) {
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(propObject,
                        "name");
                String value = JSONUtilities.getStringFromJsonObject(propObject,
                        "value");
                props.put(name, value);
            }
        }

        // Import reads only the embedded tag object; a tagId is ignored here, unlike on the edit
        // path.
        Tag tag = null;
        JSONObject tagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "tag");
        if (tagJson != null) {
            tag = new TagResource().fromJSON(tagJson);
        }

        ComponentEnvironmentIteratorActivity result = new ComponentEnvironmentIteratorActivity(component, tag,
                props, preconditionScript);
        result.setName(actName);
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }

}
