/*
 * Serializes component approval iterator activities, which carry only a name and child activities.
 * Both the trace and the basic JSON set a translated "Component Approvals" display name, and
 * export reuses the basic form unchanged. The two fromJSON methods build the activity from its
 * name and differ only in how children are attached.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalIteratorActivity;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON format for "ComponentApprovalIterator" activities.
 */
public class ComponentApprovalIteratorActivityResource extends AbstractActivityResource<ComponentApprovalIteratorActivity> {
    /** Logger */
    public static final Logger log = Logger.getLogger(ComponentApprovalIteratorActivityResource.class);

    public static ComponentApprovalIteratorActivityResource getInstance() {
        return new ComponentApprovalIteratorActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);

        // Unlike the changed-resource iterator, this overwrites any displayName the superclass
        // produced.
        result.put("displayName", TranslateUtil.getInstance().getValue("Component Approvals"));

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ComponentApprovalIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("displayName", TranslateUtil.getInstance().getValue("Component Approvals"));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ComponentApprovalIteratorActivity target) throws Exception {
        // Export carries no extra configuration, so it is identical to the basic JSON.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "componentApprovalIterator";
    }

    @Override
    protected ComponentApprovalIteratorActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        ComponentApprovalIteratorActivity result =
            new ComponentApprovalIteratorActivity(name);
        // The graph-based path attaches children through setChildrenFromJSON, while the import
        // path below uses importChildrenFromJSON.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected ComponentApprovalIteratorActivity fromJSON(JSONObject activityJsonObject)
    throws Exception {
        // Only the name is read from the JSON; no other activity settings exist to import.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        ComponentApprovalIteratorActivity result =
            new ComponentApprovalIteratorActivity(name);
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }
}
