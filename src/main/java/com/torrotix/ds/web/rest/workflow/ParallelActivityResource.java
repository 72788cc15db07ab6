/*
 * Maps parallel activities, which have no settings of their own, so their basic and export JSON
 * are both empty objects. Only the graph variant of fromJSON builds one, and the children come
 * from setChildrenFromJSON.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class ParallelActivityResource extends AbstractActivityResource<ParallelActivity> {
    public static ParallelActivityResource getInstance() {
        return new ParallelActivityResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(ParallelActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(ParallelActivity target) throws Exception {
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "parallel";
    }
    
    @Override
    protected ParallelActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        
        // Each build gets a new random UUID string as its name, so the same JSON read twice yields
        // activities with different names.
        ParallelActivity result = new ParallelActivity(UUID.randomUUID().toString());
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        
        return result;
    }

    @Override
    protected ParallelActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        // Import without a graph is always rejected with this exception.
        throw new UnsupportedOperationException();
    }
}
