/*
 * Formats application process requests for history: it takes the base summary, adds an optional
 * snapshot block and an application process block, and turns on the external approval id only for
 * environments that have an external approval process.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import org.codehaus.jettison.json.JSONObject;

public class ApplicationRequestHistoryOutputType
        extends AbstractProcessRequestHistoryOutputType<ApplicationProcessRequest> {

    /**
     * NAME is returned as the cache id. INSTANCE holds no state, so one shared object serves all
     * requests.
     */
    public static final String NAME = "APPLICATION_REQUEST_HISTORY";
    public static final ApplicationRequestHistoryOutputType INSTANCE =
            new ApplicationRequestHistoryOutputType();

    @Override
    public JSONObject getJSON(ApplicationProcessRequest target) throws Exception {

        JSONObject result = super.getJSON(target);

        Snapshot snap = target.getSnapshot();
        if (snap != null) {
            result.put("snapshot", new JSONObject()
                .put("name", snap.getName())
                .put("id", snap.getId()));
        }

        // The application process is not null-checked, unlike the snapshot. Its version is the
        // relative version taken from its persistence data.
        ApplicationProcess proc = target.getApplicationProcess();
        result.put("applicationProcess", new JSONObject()
            .put("id", proc.getId())
            .put("name", proc.getName())
            .put("version", proc.getPersistenceData().getRelativeVersion()));

        return result;
    }

    @Override
    public String getCacheId() {
        return NAME;
    }

    @Override
    protected boolean includeExternalApproval(ApplicationProcessRequest target) {

        Environment env = target.getEnvironment();

        // A request without an environment yields false here. The base class only asks inside its
        // environment block anyway.
        return env != null && env.hasExternalApprovalProcess();
    }
}
