/*
 * Converts a workflow activity that runs once per agent between its domain object and JSON for the
 * REST layer. It covers trace output, the basic view, the export form and two parsing paths.
 * traceToJSON decorates the superclass trace JSON with a translated display name and, for each
 * child trace that carries an "agent.id" property, that agent's JSON; it does this while running
 * as the system user. getBasicJSON and getExportJSON both write "maxIteration" and the tag list;
 * they differ in that export adds a trimmed name and uses the EXPORT tag format. The two fromJSON
 * overloads parse identically and differ only in how children are attached: setChildrenFromJSON
 * against an existing graph, or importChildrenFromJSON.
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
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachAgentIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class EachAgentIteratorActivityResource extends AbstractActivityResource<EachAgentIteratorActivity> {
    
    /**
     * Returns a new instance on every call rather than a shared one, so each caller triggers its
     * own agent factory lookup in the constructor.
     */
    public static EachAgentIteratorActivityResource getInstance() {
        return new EachAgentIteratorActivityResource();
    }

    /**
     * Resolved once at construction from FactoryLookup and used only by traceToJSON to load the
     * agent behind each child trace.
     */
    private final AgentFactory agentFactory;

    public EachAgentIteratorActivityResource() {
        this.agentFactory = FactoryLookup.getAgentFactory();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        
        // The caller's user is captured before switching identity so the finally block can restore
        // it; without the restore the thread would keep running as the system user after this
        // call, including when a lookup throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            json.put("displayName", TranslateUtil.getInstance().getValue(
                    "Each agent in the environment: %s", 
                    activityTrace.getName()));
            
            // Null when the superclass output has no "children" array; in that case only the
            // display name is added.
            JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
            if (childrenJson != null) {
                for (int i = 0; i < childrenJson.length(); i++) {
                    JSONObject childJson = childrenJson.getJSONObject(i);
                    
                    String childTraceId = childJson.getString("id");
                    
                    // Each child JSON entry is matched to its trace by comparing the trace id with
                    // the UUID parsed from the entry's "id". The scan is nested, so the cost grows
                    // with the square of the child count. An entry with no matching trace is left
                    // unchanged.
                    for (ActivityTrace child : activityTrace.getChildren()) {
                        if (child.getId().equals(UUIDUtil.fromString(childTraceId))) {
                            String agentIdString = child.getPropertyValue("agent.id");
                            // Child traces without an "agent.id" property get no "agent" or
                            // "specialNameType" field.
                            if (agentIdString != null) {
                                UUID agentId = UUIDUtil.fromString(agentIdString);
                                Agent agent = agentFactory.getAgentForId(agentId);
                                
                                childJson.put("agent", AgentResource.getInstance().toJSON(agent));
                                // Set together with "agent" so the client can tell that this child
                                // is identified by an agent.
                                childJson.put("specialNameType", "agent");
                            }
                        }
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(EachAgentIteratorActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        
        // The limit is stored as a string property. It is omitted from the output when unset
        // instead of being written as null.
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        
        Set<Tag> tags = target.getTags();
        TagResource tagResource = new TagResource();
        
        JSONArray tagsJSON = new JSONArray();
        // A null or empty tag set still yields an empty "tags" array, so readers always find the
        // key.
        if (tags != null && !tags.isEmpty()) {
            for (Tag tag : tags) {
                tagsJSON.put(tagResource.toJSON(tag));
            }
        }
        
        result.put("tags", tagsJSON);
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(EachAgentIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        // trimToEmpty turns a null name into "" and strips surrounding whitespace, so an export
        // never carries a null name; the basic view writes no name at all.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        
        String maxIterString = target.getProperty("maxIteration");
        if (maxIterString != null) {
            result.put("maxIteration", maxIterString);
        }
        
        Set<Tag> tags = target.getTags();
        TagResource tagResource = new TagResource();
        
        JSONArray tagsJSON = new JSONArray();
        if (tags != null && !tags.isEmpty()) {
            for (Tag tag : tags) {
                // Tags are written in EXPORT form here, unlike the basic view above.
                tagsJSON.put(tagResource.toJSON(tag, JSONOutputType.EXPORT));
            }
        }
        
        result.put("tags", tagsJSON);
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "eachAgentIterator";
    }

    @Override
    protected EachAgentIteratorActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        // Despite its name, this variable holds the "maxIteration" value.
        String maxConcurrentJobs = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");

        // Tags from "tagIds" are added first and then tags from embedded "tags" objects.
        // Duplicates are not removed, and either array may be absent.
        List<Tag> tags = new ArrayList<Tag>();
        JSONArray tagIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tagIds");
        if (tagIds != null) {
            for (int i = 0; i < tagIds.length(); i++) {
                String tagId = tagIds.getString(i);
                
                // TagParam resolves the id string to a tag scoped to Resource.
                TagParam tagParam = new TagParam(tagId, Resource.class);
                tags.add(tagParam.getValue());
            }
        }
        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tags");
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJSON = tagsJson.getJSONObject(i);
                Tag tag = new TagResource().fromJSON(tagJSON);
                tags.add(tag);
            }
        }
        
        EachAgentIteratorActivity result = new EachAgentIteratorActivity(tags);
        result.setName(name);
        
        // A null or empty string leaves the property unset, matching the output methods that omit
        // "maxIteration" when it is absent.
        if (!StringUtils.isEmpty(maxConcurrentJobs)) {
            result.setProperty("maxIteration", maxConcurrentJobs);
        }

        // Children are attached last and resolved against existingActivityGraph.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;
    }

    @Override
    protected EachAgentIteratorActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        String maxIterations = JSONUtilities.getStringFromJsonObject(activityJsonObject, "maxIteration");

        List<Tag> tags = new ArrayList<Tag>();
        JSONArray tagIds = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tagIds");
        if (tagIds != null) {
            for (int i = 0; i < tagIds.length(); i++) {
                String tagId = tagIds.getString(i);
                
                TagParam tagParam = new TagParam(tagId, Resource.class);
                tags.add(tagParam.getValue());
            }
        }
        
        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "tags");
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJSON = tagsJson.getJSONObject(i);
                Tag tag = new TagResource().fromJSON(tagJSON);
                tags.add(tag);
            }
        }
        
        EachAgentIteratorActivity result = new EachAgentIteratorActivity(tags);
        result.setName(name);
        
        if (!StringUtils.isEmpty(maxIterations)) {
            result.setProperty("maxIteration", maxIterations);
        }
        
        // This is the only difference from the graph-aware overload: children are imported rather
        // than matched against an existing graph.
        importChildrenFromJSON(result, activityJsonObject);
        
        return result;
    }

}
