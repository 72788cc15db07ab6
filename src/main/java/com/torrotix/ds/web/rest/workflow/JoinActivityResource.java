/*
 * Converts join activities, which have no settings of their own, so basic and export JSON are both
 * empty objects. Trace JSON gets a translated "Join" display name. Both fromJSON variants build
 * the activity from its "name" alone and never read the existing graph or any children.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.JoinActivity;

import org.codehaus.jettison.json.JSONObject;

public class JoinActivityResource 
    extends AbstractActivityResource<JoinActivity> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * @return new instance of the resource
     */
    public static JoinActivityResource getInstance() {
        return new JoinActivityResource();
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) 
                                throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // Replaces any displayName set by the base trace JSON with the translated value for
        // "Join".
        json.put("displayName", 
            TranslateUtil.getInstance().getValue("Join"));

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(JoinActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(JoinActivity target) throws Exception {
        // There are no fields to trim, so export JSON is the same as basic JSON.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "join";
    }

    @Override
    protected JoinActivity fromJSON(JSONObject activityJsonObject,
                                    ActivityGraph existingActivityGraph)
                                throws Exception {
        String name =
            JSONUtilities.getStringFromJsonObject(
                activityJsonObject, "name");
        
        // Only the name is carried over, and no children are set.
        JoinActivity activity =
            new JoinActivity(name);
        
        return activity;
    }

    @Override
    protected JoinActivity fromJSON(JSONObject activityJsonObject)
                                throws Exception {
        // Passing null works because the two-argument version never reads the graph.
        return fromJSON(activityJsonObject, null);
    }
}
