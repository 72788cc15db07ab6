/*
 * Converts SetPluginListVersionMessage to and from a JSONObject holding one field, the plugin list
 * version.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetPluginListVersionMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetPluginListVersionMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String PLUGIN_LIST_VERSION = "pluginListVersion";

    TypeSerializerSetPluginListVersionMessage() {
        super(SetPluginListVersionMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetPluginListVersionMessage msg = (SetPluginListVersionMessage) object;
        JSONObject o = (JSONObject) root;

        // The version is read back with getLong, so the value written here must fit in a long to
        // survive the round trip.
        o.put(PLUGIN_LIST_VERSION, msg.getPluginListVersion());

        return o;
    }

    @Override
    public SetPluginListVersionMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject) root;

        SetPluginListVersionMessage msg = new SetPluginListVersionMessage();
        // A fresh message is built on every call, so no state is shared between deserializations.
        msg.setPluginListVersion(getLong(o, PLUGIN_LIST_VERSION));

        return msg;
    }
}
