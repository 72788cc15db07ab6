/*
 * Converts multi-component environment iterator activities to and from JSON for the workflow REST
 * layer. getBasicJSON shows tags as nested objects with their ids and turns flags into booleans.
 * getExportJSON writes whole tag objects plus a name/value properties array. Two fromJSON variants
 * rebuild the activity: the graph variant resolves tags by id or name through the tag factory, and
 * the import variant rebuilds them from exported tag objects. Both collect settings into one
 * string map that goes to the activity constructor, and both attach children only after the
 * activity exists.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.MultiComponentEnvironmentIteratorActivity;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.tag.TagResource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MultiComponentEnvironmentIteratorActivityResource
        extends AbstractActivityResource<MultiComponentEnvironmentIteratorActivity> {

    /**
     * Each call builds a fresh instance, so callers never share state through it.
     */
    public static MultiComponentEnvironmentIteratorActivityResource getInstance() {
        return new MultiComponentEnvironmentIteratorActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(MultiComponentEnvironmentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", target.getName());

        Tag componentTag = target.getComponentTag();
        Tag resourceTag = target.getResourceTag();

        TagResource tagResource = new TagResource();

        // The componentTag entry is written whether or not a tag is set, while componentTagId is
        // added only for a non-null tag.
        result.put("componentTag", tagResource.toJSON(componentTag, JSONOutputType.BASIC));
        if (componentTag != null) {
            result.put("componentTagId", componentTag.getId());
        }

        result.put("componentProcessName", target.getComponentProcessName());
        if (resourceTag != null) {
            // The resource tag's id goes out under the key "tagId", next to the nested resourceTag
            // object.
            result.put("tagId", resourceTag.getId());
        }
        result.put("resourceTag", tagResource.toJSON(resourceTag, JSONOutputType.BASIC));

        // Boolean.valueOf returns false for null or any text other than "true" in any case, so a
        // missing property shows as false.
        result.put("runOnlyOnFirst", Boolean.valueOf(target.getProperty("runOnlyOnFirst")));
        result.put("failFast", Boolean.valueOf(target.getProperty("failFast")));
        
        // Iteration limits are passed through as the stored strings, unparsed, and the key is left
        // out entirely when the property is absent.
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        
        String maxCompIterString = target.getProperty("maxCompIteration");
        if (maxCompIterString != null) {
            result.put("maxCompIteration", maxCompIterString);
        }
        
        result.put("isIgnoreChildWarnings", Boolean.parseBoolean(target.getProperty("isIgnoreChildWarnings")));

        return result;
    }

    @Override
    protected JSONObject getExportJSON(MultiComponentEnvironmentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        // trimToEmpty turns a null name into "" and strips surrounding whitespace.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        TagResource tagResource = new TagResource();
        
        Tag compTag = target.getComponentTag();
        if (compTag != null) {
            result.put("componentTag", tagResource.toJSON(compTag, JSONOutputType.EXPORT));
        }
        
        Tag tag = target.getResourceTag();
        if (tag != null) {
            result.put("tag", tagResource.toJSON(tag, JSONOutputType.EXPORT));
        }
        // The precondition script is written at top level, which is why it is filtered out of the
        // properties array below.
        result.put("preconditionScript", target.getPreconditionScript());
        
        JSONArray props = new JSONArray();
        for (String propName : target.getPropertyNames()) {
            JSONObject propJson = new JSONObject();
            
            String value = target.getProperty(propName);
            
            // Drops preconditionScript and the four id-valued properties; every other property,
            // such as runOnlyOnFirst, failFast and the iteration limits, is copied as a name/value
            // pair.
            if (!propName.equals("activity.component.id") && !propName.equals("activity.role.id") &&
                    !propName.equals("preconditionScript") &&
                    !propName.equals("activity.tag.id") && !propName.equals("activity.component.tag.id")) {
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
        return "multiComponentEnvironmentIterator";
    }

    @Override
    protected MultiComponentEnvironmentIteratorActivity fromJSON(JSONObject activityJsonObject,
                                                                 ActivityGraph existingActivityGraph)
            throws Exception {
        // Rebuilds the activity from editor JSON and attaches children that are resolved against
        // the existing graph.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentTagId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentTagId");
        String componentTagName = activityJsonObject.optString("componentTagName");
        Tag componentTag = null;
        // An id takes priority; the name is tried only when no id was given or the id resolved to
        // no tag, e.g. an empty componentTagId with componentTagName "web" looks up the Component
        // tag named "web".
        if (!StringUtils.isEmpty(componentTagId)) {
            componentTag = new TagParam(componentTagId, Component.class).getValue();
        }
        if (componentTag == null && !StringUtils.isEmpty(componentTagName)) {
            componentTag = getTagFactory().getTagForName(Component.class, componentTagName);
        }

        String componentProcessName = activityJsonObject.optString("componentProcessName");
        // The resource tag is resolved only by UUID, with no name fallback, so a missing id leaves
        // it null.
        UUID resourceTagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "resourceTagId");
        if (resourceTagId == null) {
            resourceTagId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "tagId");
        }
        Tag resourceTag = null;
        if (resourceTagId != null) {
            resourceTag = getTagFactory().getTagForId(resourceTagId);
        }
        String preconditionScript = activityJsonObject.optString("preconditionScript");
        Map<String, String> props = new HashMap<String, String>();
        
        // optString returns "" for a missing key, so all four settings are always stored, possibly
        // as empty strings.
        props.put("runOnlyOnFirst",
                activityJsonObject.optString("runOnlyOnFirst"));
        props.put("failFast",
                activityJsonObject.optString("failFast"));
        props.put("maxIteration",
                activityJsonObject.optString("maxIteration"));
        props.put("maxCompIteration",
                activityJsonObject.optString("maxCompIteration"));
        // Defaults to "false" so the flag always has a parseable value.
        props.put("isIgnoreChildWarnings",
                activityJsonObject.optString("isIgnoreChildWarnings", "false"));

        MultiComponentEnvironmentIteratorActivity result =
                new MultiComponentEnvironmentIteratorActivity(componentTag,
                        resourceTag, componentProcessName, props, preconditionScript);

        result.setName(name);

        // Children are attached after construction because they are set on the new activity
        // object.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;
    }

    @Override
    protected MultiComponentEnvironmentIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Rebuilds the activity from exported JSON; settings may arrive as top-level keys or in
        // the properties array.
        String actName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String compProcName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentProcessName");
        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "properties");

        Map<String, String> props = new HashMap<String, String>();
        String runOnlyFirst = activityJsonObject.optString("runOnlyOnFirst");
        // Unlike the graph variant, empty or missing settings are not stored here.
        if (!StringUtils.isEmpty(runOnlyFirst)) {
            props.put("runOnlyOnFirst", runOnlyFirst);
        }
        
        String failFast = activityJsonObject.optString("failFast");
        if (!StringUtils.isEmpty(failFast)) {
            props.put("failFast", failFast);
        }
        
        String maxIterations = activityJsonObject.optString("maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            props.put("maxIteration", maxIterations);
        }
        
        String maxCompIterations = activityJsonObject.optString("maxCompIteration");
        if (!StringUtils.isEmpty(maxCompIterations)) {
            props.put("maxCompIteration", maxCompIterations);
        }
        
        props.put("isIgnoreChildWarnings",
                activityJsonObject.optString("isIgnoreChildWarnings", "false"));
        
        // The array is applied after the top-level keys, so its entries win: a top-level failFast
        // of "true" followed by an array entry failFast "false" leaves "false". A missing array
        // skips this step.
        if (propsArray != null) {
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
    
                String name = JSONUtilities.getStringFromJsonObject(propObject, "name");
                String value = JSONUtilities.getStringFromJsonObject(propObject, "value");
    
                props.put(name, value);
            }
        }

        Tag componentTag = null;
        JSONObject componentTagJson =
                JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "componentTag");
        // Tags are rebuilt from the nested export objects, and the key "tag" matches what
        // getExportJSON writes for the resource tag.
        if (componentTagJson != null) {
            componentTag = new TagResource().fromJSON(componentTagJson);
        }

        Tag tag = null;
        JSONObject tagJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "tag");
        if (tagJson != null) {
            tag = new TagResource().fromJSON(tagJson);
        }

        MultiComponentEnvironmentIteratorActivity result =
                new MultiComponentEnvironmentIteratorActivity(
                        componentTag, tag, compProcName, props, preconditionScript);
        result.setName(actName);
        // Uses the import path for children instead of graph resolution.
        importChildrenFromJSON(result, activityJsonObject);

        return result;
    }

    /**
     * Looks up the factory on every call rather than caching it.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
