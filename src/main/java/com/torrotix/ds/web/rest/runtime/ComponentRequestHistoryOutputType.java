/*
 * Produces the JSON row for the component request history view: it starts from the superclass's
 * history JSON and adds small stubs for the component process, the resource and the component
 * version, each only when present. ComponentProcessRequestResource checks for this output type to
 * decide whether to enable the "component-request-history" fetch profile before its table query.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;

import org.codehaus.jettison.json.JSONObject;

public class ComponentRequestHistoryOutputType extends AbstractProcessRequestHistoryOutputType<ComponentProcessRequest> {

    /**
     * Returned as the cache id that identifies this output type.
     */
    public static final String NAME = "COMPONENT_REQUEST_HISTORY";
    /**
     * A single shared instance, which the table filter checks against the requested output types.
     */
    public static final ComponentRequestHistoryOutputType INSTANCE = new ComponentRequestHistoryOutputType();

    @Override
    public String getCacheId() {
        return NAME;
    }

    @Override
    public JSONObject getJSON(ComponentProcessRequest target) throws Exception {
        JSONObject result = super.getJSON(target);

        ComponentProcess componentProcess = target.getComponentProcess();
        if (componentProcess != null) {
            result.put("componentProcess", new JSONObject().put("id", componentProcess.getId())
                                                      .put("name", componentProcess.getName())
                                                      .put("version",
                                                              componentProcess.getPersistenceData()
                                                                              .getRelativeVersion()));
        }

        Resource resource = target.getResource();
        if (resource != null) {
            // The resource stub carries id and path but no name, unlike the linked JSON.
            result.put("resource", new JSONObject().put("id", resource.getId())
                                               .put("path", resource.getPath()));
        }

        Version componentVersion = target.getComponentVersion();
        if (componentVersion != null) {
            // The version stub adds the archived flag alongside id and name.
            result.put("version", new JSONObject().put("id", componentVersion.getId())
                                               .put("name", componentVersion.getName())
                                               .put("archived", componentVersion.isArchived()));
        }

        return result;
    }

    @Override
    protected boolean includeExternalApproval(ComponentProcessRequest target) {
        Environment environment = target.getEnvironment();
        return environment != null && target.getParentRequest() == null && environment.hasExternalApprovalProcess();
    }
}
