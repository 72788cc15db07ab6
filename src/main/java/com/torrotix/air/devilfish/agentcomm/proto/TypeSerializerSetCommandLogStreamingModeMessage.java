/*
 * Maps SetCommandLogStreamingModeMessage to and from JSON as a single boolean under
 * "logStreamingMode". serialize writes it into the given root, and deserialize reads it back
 * through the base-class getBoolean helper.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetCommandLogStreamingModeMessage
        extends TypeSerializerBaseJSONObjectSingleType {

    private static final String LOG_STREAMING_MODE = "logStreamingMode";

    TypeSerializerSetCommandLogStreamingModeMessage() {
        super(SetCommandLogStreamingModeMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        SetCommandLogStreamingModeMessage msg = (SetCommandLogStreamingModeMessage) object;
        JSONObject o = (JSONObject) root;
        // The flag is written directly from isLogStreamingMode, so it is always present in the
        // output.
        o.put(LOG_STREAMING_MODE, msg.isLogStreamingMode());
        return o;
    }

    @Override
    public SetCommandLogStreamingModeMessage deserialize(Class<?> type,
            Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        SetCommandLogStreamingModeMessage msg = new SetCommandLogStreamingModeMessage();
        // Uses the base-class helper rather than JSONObject.getBoolean, so the handling of a
        // missing or non-boolean value follows that helper.
        msg.setLogStreamingMode(getBoolean(o, LOG_STREAMING_MODE));
        return msg;
    }

}
