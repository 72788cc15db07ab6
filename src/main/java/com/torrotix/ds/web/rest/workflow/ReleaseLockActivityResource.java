/*
 * Converts release-lock workflow steps between JSON and ReleaseLockActivity objects, and adds
 * display fields to their execution traces. Both fromJSON overloads reach the same constructor, so
 * only a lock name and a step name are restored. The basic and export JSON both carry just the
 * lock name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.ReleaseLockActivity;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class ReleaseLockActivityResource extends AbstractActivityResource<ReleaseLockActivity> {

    public static ReleaseLockActivityResource getInstance() {
        return new ReleaseLockActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // Starts from the superclass trace JSON, then adds a fixed localized label and the lock
        // name. The trace stores the lock name under "traceLockName", not "lockName".
        JSONObject json = super.traceToJSON(activityTrace);
        
        json.put("displayName", TranslateUtil.getInstance().getValue("Release Lock"));
        json.put("lockName", activityTrace.getPropertyValue("traceLockName"));
        
        return json;
    }
    
    @Override
    protected ReleaseLockActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String lockName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "lockName");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        // existingActivityGraph is never consulted; the activity is built from the two JSON fields
        // alone.
        ReleaseLockActivity result = new ReleaseLockActivity(lockName);
        result.setName(name);
        
        return result;
    }

    @Override
    protected ReleaseLockActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        return fromJSON(activityJsonObject, null);
    }

    @Override
    protected String getSimpleType() {
        return "releaseLock";
    }

    @Override
    protected JSONObject getBasicJSON(ReleaseLockActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("lockName", target.getLockName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ReleaseLockActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // Export trims the lock name and turns null into an empty string, so "  dbLock " is
        // written as "dbLock"; the basic JSON keeps the raw value.
        result.put("lockName", StringUtils.trimToEmpty(target.getLockName()));
        return result;
    }
}
