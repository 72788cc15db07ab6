/*
 * Maps sequence activities, which have no settings of their own beyond their ordered children, so
 * their basic and export JSON are both empty objects. Both variants of fromJSON build one named
 * with a new random UUID and add the children from the children array in order.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.SequenceActivity;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class SequenceActivityResource extends AbstractActivityResource<SequenceActivity> {
    public static SequenceActivityResource getInstance() {
        return new SequenceActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(SequenceActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(SequenceActivity target) throws Exception {
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "sequence";
    }

    @Override
    protected SequenceActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        SequenceActivity result = new SequenceActivity(UUID.randomUUID().toString());
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected SequenceActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        SequenceActivity result = new SequenceActivity(UUID.randomUUID().toString());
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }
}
