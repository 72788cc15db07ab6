/*
 * Converts acquire-lock workflow activities between objects and REST JSON. The lock name is the
 * activity's only own data: it is read from JSON together with the activity name, and written out
 * in the basic and export forms. Traces are shown as "Acquire Lock" with the lock name recorded on
 * the trace.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.AcquireLockActivity;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class AcquireLockActivityResource extends AbstractActivityResource<AcquireLockActivity> {

    /**
     * Returns a new, stateless instance on every call.
     */
    public static AcquireLockActivityResource getInstance() {
        return new AcquireLockActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        json.put("displayName", TranslateUtil.getInstance().getValue("Acquire Lock"));
        // The lock name for a trace is read from the trace's "traceLockName" property.
        json.put("lockName", activityTrace.getPropertyValue("traceLockName"));

        return json;
    }

    /**
     * Builds the activity from "lockName" and "name" alone; the existing graph is not used.
     */
    @Override
    protected AcquireLockActivity fromJSON(JSONObject activityJsonObject,
                                           ActivityGraph existingActivityGraph)
    throws Exception {

        String lockName =
            JSONUtilities.getStringFromJsonObject(
                activityJsonObject,
                "lockName"
            );

        String name =
            JSONUtilities.getStringFromJsonObject(
                activityJsonObject,
                "name"
            );

        AcquireLockActivity result = new AcquireLockActivity(lockName);
        result.setName(name);

        return result;
    }

    @Override
    protected String getSimpleType() {
        return "acquireLock";
    }

    @Override
    protected JSONObject getBasicJSON(AcquireLockActivity target) throws Exception {
        // The lock name is the only field specific to this activity type.
        JSONObject result = new JSONObject();

        result.put("lockName", target.getLockName());

        return result;
    }

    @Override
    protected JSONObject getExportJSON(AcquireLockActivity target) throws Exception {
        JSONObject result = new JSONObject();

        // Export the lock name trimmed, empty when missing
        result.put("lockName", StringUtils.trimToEmpty(target.getLockName()));

        return result;
    }

    /**
     * Parses without an existing graph, which the two-argument form ignores anyway.
     */
    @Override
    protected AcquireLockActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        return fromJSON(activityJsonObject, null);
    }
}
