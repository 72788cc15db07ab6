/*
 * Converts a workflow activity that iterates over tags to and from JSON. In trace output it adds a
 * translated display name and, for each child trace that carries "activity.iteration.tag", that
 * tag's JSON; this runs as the system user, and the caller's user is restored in a finally block.
 * The chosen tags are stored on the activity as a comma-separated id string in the property
 * "activity.tag.ids". importFromJSON finds each tag by id or name, or creates it from its JSON.
 * Both fromJSON overloads need every listed tag id to resolve through TagParam. The basic and
 * export views both emit the name, the tags and an optional "maxIteration"; export trims the name
 * and uses the EXPORT tag format.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class EachTagIteratorActivityResource extends AbstractActivityResource<EachTagIteratorActivity> {
    
    private static final String TAGS = "tags";

    private static final String NAME = "name";

    private static final String EACH_TAG_ITERATOR_SIMPLE_TYPE = "eachTagIterator";

    /**
     * The declared return type is the wildcard activity-resource supertype, so callers receive it
     * without the concrete class type.
     */
    public static AbstractActivityResource<? extends Activity> getInstance() {
        return new EachTagIteratorActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The caller's user is saved so the finally block can restore it whether the lookups
        // succeed or throw.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            json.put("displayName", TranslateUtil.getInstance().getValue(
                    "Each Tag in the environment: %s",
                    activityTrace.getName()));

            addChildAndTagToJSON(activityTrace, json);
        }
        finally {
            UserLookup.setUser(user);
        }

        return json;
    }

    /**
     * Matches each "children" JSON entry to its trace by comparing the trace id with the UUID
     * parsed from the entry's "id". If the JSON has no "children" array, nothing happens.
     */
    private void addChildAndTagToJSON(ActivityTrace activityTrace, JSONObject json) throws Exception {
        JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);

                String childTraceId = childJson.getString("id");

                for (ActivityTrace child : activityTrace.getChildren()) {
                    if (child.getId().equals(UUIDUtil.fromString(childTraceId))) {
                        String tagIdString = child.getPropertyValue("activity.iteration.tag");
                        // Children without an iteration tag property are left unchanged.
                        if (tagIdString != null) {
                            UUID tagId = UUIDUtil.fromString(tagIdString);
                            // A fresh TagFactory and TagResource are fetched for each matching
                            // child.
                            Tag tag = getTagFactory().getTagForId(tagId);

                            childJson.put("tag", getTagResource().toJSON(tag));
                            childJson.put("specialNameType", "tag");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Activity importFromJSON(JSONObject activityJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJson, NAME);
        EachTagIteratorActivity result = new EachTagIteratorActivity(name);

        // Children are imported before the tags are resolved.
        importChildrenFromJSON(result, activityJson);

        StringBuilder tagIds = new StringBuilder();
        // The input must contain a "tags" array, because the result is used here without a null
        // check.
        JSONArray tags = JSONUtilities.getJsonArrayFromJsonObject(activityJson, TAGS);
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tagJson = (JSONObject) tags.get(i);
            // Each tag is resolved through importTagIfNotExists, so a tag unknown to this server
            // is created instead of rejected.
            Tag tag = importTagIfNotExists(tagJson);
            // A comma goes only before the second and later ids. For example, three tags with ids
            // a, b and c give "a,b,c", and an empty array gives "".
            if (i > 0) {
                tagIds.append(",");
            }
            tagIds.append(tag.getId().toString());
        }
        result.setProperty("activity.tag.ids", tagIds.toString());

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJson, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        return result;
    }

    @Override
    protected EachTagIteratorActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, NAME);
        EachTagIteratorActivity result = new EachTagIteratorActivity(name);

        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        // Unlike importFromJSON, no tag is created here; each id must already resolve through
        // TagParam.
        result.setProperty("activity.tag.ids", getTagIdsFromJson(activityJsonObject));

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        return result;
    }

    @Override
    protected EachTagIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, NAME);
        EachTagIteratorActivity result = new EachTagIteratorActivity(name);

        importChildrenFromJSON(result, activityJsonObject);

        result.setProperty("activity.tag.ids", getTagIdsFromJson(activityJsonObject));

        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        return result;
    }

    @Override
    protected String getSimpleType() {
        return EACH_TAG_ITERATOR_SIMPLE_TYPE;
    }

    @Override
    protected JSONObject getBasicJSON(EachTagIteratorActivity forEachTagActivity) throws Exception {
        JSONObject result = new JSONObject();

        result.put(NAME, forEachTagActivity.getName());
        // Tags are rendered in BASIC form; the export view below uses EXPORT.
        result.put(TAGS, getTagsJson(forEachTagActivity, JSONOutputType.BASIC));

        String maxIterString = forEachTagActivity.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }

        return result;
    }

    @Override
    protected JSONObject getExportJSON(EachTagIteratorActivity forEachTagActivity) throws Exception {
        JSONObject result = new JSONObject();

        // trimToEmpty turns a null name into "" and strips whitespace in the exported form only.
        result.put(NAME, StringUtils.trimToEmpty(forEachTagActivity.getName()));
        result.put(TAGS, getTagsJson(forEachTagActivity, JSONOutputType.EXPORT));

        String maxIterString = forEachTagActivity.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }

        return result;
    }

    /**
     * Reads each tag object's "id", resolves it through getTag and writes back the resolved tag's
     * own id. The stored string therefore holds the ids of tags that actually exist, joined by
     * commas. Like importFromJSON, it needs the "tags" array to be present.
     */
    private String getTagIdsFromJson(JSONObject activityJson) throws JSONException {
        JSONArray tags = JSONUtilities.getJsonArrayFromJsonObject(activityJson, TAGS);
        StringBuilder tagsBuilder = new StringBuilder();
        for (int i = 0; i < tags.length(); i++) {
            if (i > 0) {
                tagsBuilder.append(",");
            }

            String tagId = JSONUtilities.getStringFromJsonObject((JSONObject) tags.get(i), "id");
            tagsBuilder.append(getTag(tagId).getId().toString());
        }

        return tagsBuilder.toString();
    }

    private JSONArray getTagsJson(EachTagIteratorActivity activity, JSONOutputFormatter<?> outputType) throws Exception {
        // The output follows the order of the list returned by the activity.
        List<Tag> activityTags = activity.getTags();

        JSONArray activityTagsJson = new JSONArray();
        for (Tag tag : activityTags) {
            activityTagsJson.put(new TagResource().toJSON(tag, outputType));
        }

        return activityTagsJson;
    }

    private Tag getTag(String id) {
        // Scoping TagParam to Resource limits the lookup to resource tags, the same scope used for
        // the name lookup in importTagIfNotExists.
        return new TagParam(id, Resource.class).getValue();
    }

    /**
     * Resolves a tag in three steps. First it looks up the "id" with getTagForIdIfExists, which
     * returns null when no tag is found. Next it tries the "name" among Resource tags. Last it
     * creates the tag through TagResource.importTag. A missing id or name skips that step.
     */
    private Tag importTagIfNotExists(JSONObject tagJson) {
        String tagIdString = JSONUtilities.getStringFromJsonObject(tagJson, "id");
        String tagName = JSONUtilities.getStringFromJsonObject(tagJson, "name");

        Tag tag = null;
        if (tagIdString != null) {
            UUID tagId = UUIDUtil.fromString(tagIdString);
            tag = getTagFactory().getTagForIdIfExists(tagId);
        }
        if (tag == null && tagName != null) {
            tag = getTagFactory().getTagForName(Resource.class, tagName);
        }
        if (tag == null) {
            tag = new TagResource().importTag(tagJson);
        }
        return tag;
    }

    private TagResource getTagResource() {
        return new TagResource();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
}
