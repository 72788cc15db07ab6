/*
 * Turns a binned resource into JSON for REST output. The JSON holds its id, name, path, the time
 * it was binned and who binned it, plus its agent, agent pool, component tag and role when these
 * are set. One shared instance serves every call. getCacheId returns the NAME constant as the key
 * for this format.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceBinMetadata;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.security.SecurityUser;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ResourceBinOutputType implements JSONOutputFormatter<Resource> {
    /**
     * The cache ID of the output type.
     */
    public static final String NAME = "RESOURCE_BIN";
    /**
     * Singleton INSTANCE
     */
    public static final ResourceBinOutputType INSTANCE = 
            new ResourceBinOutputType();

    /* (non-Javadoc)
     * @see com.torrotix.commons.webext.util.JSONOutputFormatter#getJSON(java.lang.Object)
     */
    @Override
    public JSONObject getJSON(Resource resource) throws Exception {
        // The bin metadata and its binning user are used without null checks, so the resource must
        // carry bin metadata with a user; otherwise a NullPointerException is thrown before any
        // JSON is built.
        ResourceBinMetadata md = resource.getBinMetadata();
        Agent agent = resource.getAgent();
        AgentPool agentPool = resource.getAgentPool();
        Tag compTag = resource.getComponentTag();
        ResourceRole role = resource.getRole();
        SecurityUser user = md.getBinningUser();
        try {
            // Each chained put returns the same object, so result ends up holding every required
            // field, with the user nested as its own object.
            JSONObject result = new JSONObject()
                    .put("id", resource.getId())
                    .put("name", resource.getName())
                    .put("originalPath", resource.getPath())
                    .put("binnedTime", md.getDateBinned())
                    .put("binningUser", new JSONObject()
                            .put("id", user.getId())
                            .put("name", user.getName())
                            .put("displayName", user.getDisplayName())
                    );
            // The optional links are added only when set, so the key is missing rather than null
            // when, for example, a resource has no agent.
            if (agent != null) {
                result.put("agent", new JSONObject()
                        .put("id", agent.getId())
                        .put("name", agent.getName()));
            }
            if (agentPool != null) {
                result.put("agentPool", new JSONObject()
                        .put("id", agentPool.getId())
                        .put("name", agentPool.getName()));
            }
            if (compTag != null) {
                result.put("componentTag", new JSONObject()
                        .put("id", compTag.getId())
                        .put("color", compTag.getColor())
                        .put("name", compTag.getName()));
            }
            if (role != null) {
                result.put("role", new JSONObject()
                        .put("id", role.getId())
                        .put("specialType", role.getSpecialType())
                        .put("name", role.getName()));
            }
            return result;
        }
        catch (JSONException e) {
            // A checked JSONException is rethrown as an unchecked one that keeps the original
            // message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.commons.webext.util.JSONOutputFormatter#getCacheId()
     */
    @Override
    public String getCacheId() {
        // This returns the same NAME constant that is exposed publicly, so both give the same id
        // for this format.
        return NAME;
    }
}
