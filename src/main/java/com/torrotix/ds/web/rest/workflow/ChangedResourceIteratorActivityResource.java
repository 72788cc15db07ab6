/*
 * Converts "changedResourceIterator" workflow activities to and from JSON: trace output, basic
 * editor JSON, export JSON, and two parse paths. getBasicJSON reads the activity while running as
 * the system user and always restores the caller afterwards. The export form refers to components
 * and tags by name. The single-argument fromJSON reads that export form back, creating ghosted
 * components for names it does not find. The graph-based fromJSON reads tag and component ids
 * through TagParam and ComponentParam and looks the main component up by name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity.ResourceSelectionMode;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON format for "ChangedResourceIterator" activities.
 */
public class ChangedResourceIteratorActivityResource
    extends AbstractActivityResource<ChangedResourceIteratorActivity> {

    /**
     * Each call returns a new instance, so callers share no state between resources.
     */
    public static ChangedResourceIteratorActivityResource getInstance() {
        return new ChangedResourceIteratorActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // The superclass output is kept, and a display name is only filled in when the superclass
        // did not already set one.
        JSONObject result = super.traceToJSON(activityTrace);

        // Set display name to component name (if available)
        if (! result.has("displayName")) {
            // The component id comes from the trace's property bag; if it is absent, or no
            // component matches it, the trace has no displayName.
            String compId = activityTrace.getPropertyValue("activity.component.id");
            if (compId != null) {
                Component component =
                        getComponentFactory().getComponentForId(UUIDUtil.fromString(compId));
                if (component != null) {
                    result.put("displayName", component.getName());
                }
            }
        }
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ChangedResourceIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // The caller's identity is saved before switching to the system user, so the component,
        // tag and TagResource lookups below all run as the system user.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            Component component = target.getComponent();
            Tag tag = target.getTag();

            if (component != null) {
                result.put("componentName", component.getName());
                result.put("component", ComponentResource.getInstance().toJSON(component));
            }

            // Joins the monitored ids with commas and no trailing separator, e.g. ids a and b give
            // "a,b"; an empty list gives "".
            String componentIdsString = "";
            for (UUID componentId : target.getComponentIdsToMonitor()) {
                if (componentIdsString.length() > 0) {
                    componentIdsString += ",";
                }
                componentIdsString += componentId.toString();
            }
            result.put("componentIds", componentIdsString);

            // The monitor tag is written by id under "monitorTag", which is the same key the
            // graph-based fromJSON reads back.
            Tag tagToMonitor = target.getComponentTagToMonitor();
            if (tagToMonitor != null) {
                result.put("monitorTag", tagToMonitor.getId());
            }

            // Maps each monitored component's id string to its name, so the editor can label the
            // ids listed in componentIds.
            JSONObject componentNames = new JSONObject();
            for (Component comp : target.getComponentsToMonitor()) {
                componentNames.put(comp.getId().toString(), comp.getName());
            }
            result.put("componentNames", componentNames);

            if (tag != null) {
                result.put("tagId", tag.getId());
            }
            result.put("tag", new TagResource().toJSON(tag));

            result.put("resourceSelectionMode", target.getResourceSelectionMode());

            // maxIteration is passed through as the stored string, while the three flags below are
            // converted with Boolean.valueOf, so e.g. "TRUE" becomes true and "yes" becomes false.
            String maxIterString = target.getProperty("maxIteration");
            if (maxIterString != null) {
                result.put("maxIteration", maxIterString);
            }

            String failFast = target.getProperty("failFast");
            // Empty or missing flag properties are left out of the JSON rather than written as
            // false.
            if (!StringUtils.isEmpty(failFast)) {
                result.put("failFast", Boolean.valueOf(failFast));
            }

            String runOnlyOnFirst = target.getProperty("runOnlyOnFirst");
            if (!StringUtils.isEmpty(runOnlyOnFirst)) {
                result.put("runOnlyOnFirst", Boolean.valueOf(runOnlyOnFirst));
            }

            String ignoreChildWarnings = target.getProperty("isIgnoreChildWarnings");
            if (!StringUtils.isEmpty(ignoreChildWarnings)) {
                result.put("isIgnoreChildWarnings", Boolean.valueOf(ignoreChildWarnings));
            }
        }
        finally {
            // Runs in finally so the caller's user is restored even when a lookup or toJSON call
            // throws.
            UserLookup.setUser(user);
        }
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ChangedResourceIteratorActivity target) throws Exception {
        // Export uses trimmed names instead of ids, so the single-argument fromJSON can resolve
        // them on another system; the maxIteration, failFast, runOnlyOnFirst and
        // isIgnoreChildWarnings properties are not written here.
        JSONObject result = new JSONObject();
        Component comp = target.getComponent();
        if (comp != null) {
            result.put("componentName", StringUtils.trimToEmpty(comp.getName()));
        }
        JSONArray componentNames = new JSONArray();

        // The names array keeps the order returned by getComponentsToMonitor, and the import path
        // rebuilds the component list in that same order.
        for (Component component : target.getComponentsToMonitor()) {
            componentNames.put(StringUtils.trimToEmpty(component.getName()));
        }
        result.put("componentNames", componentNames);

        Tag tag = target.getTag();
        if (tag != null) {
            result.put("tagName", StringUtils.trimToEmpty(tag.getName()));
        }
        Tag monitorTag = target.getComponentTagToMonitor();
        if (monitorTag != null) {
            result.put("monitorTagName", StringUtils.trimToEmpty(monitorTag.getName()));
        }

        result.put("resourceSelectionMode", target.getResourceSelectionMode());

        result.put("preconditionScript", target.getPreconditionScript());
        return result;
    }

    @Override
    protected String getSimpleType() {
        // This key identifies the activity type in the JSON.
        return "changedResourceIterator";
    }

    @Override
    protected ChangedResourceIteratorActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName =
                JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // In this path the main component is found by name, while tags and monitored components
        // below are resolved from ids.
        Component component = getComponentFactory().getComponentForName(componentName);
        String tagId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "tagId");
        Tag tag = null;
        // An empty or missing tagId leaves the tag null; a present id is resolved as a tag for
        // Resource, whereas the monitor tag below is resolved for Component.
        if (!StringUtils.isEmpty(tagId)) {
            tag = new TagParam(tagId, Resource.class).getValue();
        }
        String preconditionScript =
                JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");

        List<Component> components = new ArrayList<Component>();
        JSONArray componentIds =
                JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "componentIds");
        // Blank entries in componentIds are skipped, so ["", id] yields a one-element list.
        if (componentIds != null) {
            for (int i = 0; i < componentIds.length(); i++) {
                String componentIdString = componentIds.getString(i);
                if (!StringUtils.isEmpty(componentIdString)) {
                    components.add(new ComponentParam(componentIdString).getValue());
                }
            }
        }

        String monitorTagId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "monitorTag");
        Tag monitorTag = null;
        if (!StringUtils.isEmpty(monitorTagId)) {
            monitorTag = new TagParam(monitorTagId, Component.class).getValue();
        }

        ResourceSelectionMode selectionMode = JSONUtilities.getEnumFromJsonObject(
                activityJsonObject, ResourceSelectionMode.class, "resourceSelectionMode");
        // When the mode is missing, it falls back to ONLY_WHERE_COMPONENTS_CHANGED; the import
        // path applies the same fallback.
        if (selectionMode == null) {
            selectionMode = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;
        }

        ChangedResourceIteratorActivity result = new ChangedResourceIteratorActivity(name,
                component, components, selectionMode, tag, monitorTag, preconditionScript);

        // Flags are stored as raw strings in the activity's properties; getBasicJSON later
        // converts them back to booleans.
        String runOnlyFirst = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "runOnlyOnFirst");
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            result.setProperty("runOnlyOnFirst", runOnlyFirst);
        }

        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            result.setProperty("failFast", failFast);
        }

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }

        String ignoreChildWarnings = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "isIgnoreChildWarnings");
        if (!StringUtils.isEmpty(ignoreChildWarnings)) {
            result.setProperty("isIgnoreChildWarnings", ignoreChildWarnings);
        }

        result.setName(name);
        // Children are attached using the existing graph, unlike the import path, which calls
        // importChildrenFromJSON.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected ChangedResourceIteratorActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "componentName");
        Component comp = null;
        // An empty componentName leaves the component null; otherwise an existing component is
        // used, or a ghosted one is created for an unknown name.
        if (!StringUtils.isEmpty(componentName)) {
            comp = getComponentFactory().getOrCreateGhostedComponent(componentName);
        }

        Tag tag = null;
        String tagName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "tagName");
        // A tagName that is present but unknown aborts the import with a TranslatableException,
        // while an unknown monitorTagName just leaves monitorTag null.
        if (tagName != null) {
            tag = getTagFactory().getTagForName(Resource.class, tagName);
            if (tag == null) {
                throw new TranslatableException("Tag '%s' not found!", tagName);
            }
        }
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "preconditionScript");

        List<Component> components = new ArrayList<Component>();
        JSONArray componentNames = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject,
                "componentNames");
        // Names take precedence; ids are read only when componentNames is missing or empty, e.g.
        // {"componentNames":[], "componentIds":["<uuid>"]} resolves the component by id.
        if ((componentNames != null) && (componentNames.length() > 0)) {
            for (int i = 0; i < componentNames.length(); i++) {
                String checkComponentName = componentNames.getString(i);
                // Name entries are not filtered for blanks, unlike the id entries in the fallback
                // branch.
                Component checkComponent = getComponentFactory().getOrCreateGhostedComponent(
                        checkComponentName);
                components.add(checkComponent);
            }
        }
        else {
            JSONArray componentIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject,
                    "componentIds");
            if (componentIds != null) {
                for (int i = 0; i < componentIds.length(); i++) {
                    String componentIdString = componentIds.getString(i);
                    if (!StringUtils.isEmpty(componentIdString)) {
                        UUID componentId = UUIDUtil.fromString(componentIdString);
                        components.add(getComponentFactory().getComponentForId(componentId));
                    }
                }
            }
        }

        String monitorTagName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "monitorTagName");
        Tag monitorTag = null;
        if (monitorTagName != null) {
            monitorTag = getTagFactory().getTagForName(Component.class, monitorTagName);
        }

        ResourceSelectionMode selectionMode = JSONUtilities.getEnumFromJsonObject(
                activityJsonObject, ResourceSelectionMode.class, "resourceSelectionMode");
        if (selectionMode == null) {
            selectionMode = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;
        }

        ChangedResourceIteratorActivity result = new ChangedResourceIteratorActivity(actName, comp,
                components, selectionMode, tag, monitorTag, preconditionScript);

        result.setName(actName);
        // The generic properties array is read here but applied only after the named flags, so a
        // properties entry named e.g. failFast overrides the top-level failFast value.
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject,
                "properties");

        String runOnlyFirst = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "runOnlyOnFirst");
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            result.setProperty("runOnlyOnFirst", runOnlyFirst);
        }

        String failFast = JSONUtilities.getStringFromJsonObject(activityJsonObject, "failFast");
        if (!StringUtils.isEmpty(failFast)) {
            result.setProperty("failFast", failFast);
        }

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }

        String ignoreChildWarnings = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "isIgnoreChildWarnings");
        if (!StringUtils.isEmpty(ignoreChildWarnings)) {
            result.setProperty("isIgnoreChildWarnings", ignoreChildWarnings);
        }

        if (propsArray != null) {
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
                String name = JSONUtilities.getStringFromJsonObject(propObject, "name");
                String value = JSONUtilities.getStringFromJsonObject(propObject, "value");

                // Each entry's name and value are copied as they are, overwriting any property
                // already set under that name.
                result.setProperty(name, value);
            }
        }
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }

    /**
     * Both factories are fetched from FactoryLookup on every call rather than cached in a field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
