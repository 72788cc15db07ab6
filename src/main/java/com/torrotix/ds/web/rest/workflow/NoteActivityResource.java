/*
 * Maps note activities, which carry only a name and a text, to and from JSON. Both read paths
 * construct a NoteActivity straight from those two fields, and the trace output adds the text
 * stored on the trace with a "note" name type.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.NoteActivity;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class NoteActivityResource extends AbstractActivityResource<NoteActivity> {

    public static NoteActivityResource getInstance() {
        return new NoteActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // The text comes from the trace's stored property, not from a live activity, and is
        // chained onto the base trace JSON.
        return super.traceToJSON(activityTrace)
                .put("text", activityTrace.getPropertyValue("text"))
                .put("specialNameType", "note");
    }

    @Override
    protected NoteActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        // The existing graph is ignored; both read paths build the note only from its name and
        // text.
        return fromJSON(activityJsonObject);
    }

    @Override
    protected NoteActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String text = JSONUtilities.getStringFromJsonObject(activityJsonObject, "text");
        return new NoteActivity(name, text);
    }

    @Override
    protected String getSimpleType() {
        return "note";
    }

    @Override
    protected JSONObject getBasicJSON(NoteActivity target) throws Exception {
        return new JSONObject()
                .put("name", target.getName())
                .put("text", target.getText());
    }

    @Override
    protected JSONObject getExportJSON(NoteActivity target) throws Exception {
        // Same fields as the basic form, except that the name is trimmed and a null name becomes
        // "".
        return new JSONObject()
            .put("name", StringUtils.trimToEmpty(target.getName()))
            .put("text", target.getText());
    }
}
