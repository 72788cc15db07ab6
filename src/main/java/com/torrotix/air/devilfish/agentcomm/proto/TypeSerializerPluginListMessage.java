/*
 * Converts a PluginListMessage to and from a JSON object with server and agent list versions and
 * an array of plugin entries. Each plugin is delegated to the SerializationContext, which handles
 * it as a PluginInfo, so any per-entry checks live in that serializer. Neither version is
 * validated here.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.PluginInfo;
import com.torrotix.air.devilfish.agentcomm.proto.http.PluginListMessage;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Type serializer for PluginListMessage instances.
 */
class TypeSerializerPluginListMessage extends TypeSerializerBaseJSONObjectSingleType {
    private static final String SERVER_PLUGIN_LIST_VERSION = "serverPluginListVersion";
    private static final String AGENT_PLUGIN_LIST_VERSION = "agentPluginListVersion";
    private static final String PLUGINS = "plugins";

    /**
     * Constructor.
     */
    TypeSerializerPluginListMessage() {
        super(PluginListMessage.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context) throws JSONException {
        PluginListMessage msg = (PluginListMessage) object;

        JSONObject o = (JSONObject) root;

        // Both versions are written as given, with no range check.
        o.put(SERVER_PLUGIN_LIST_VERSION, msg.getServerPluginListVersion());
        o.put(AGENT_PLUGIN_LIST_VERSION, msg.getAgentPluginListVersion());

        JSONArray jsonPlugins = new JSONArray();
        // Entries keep their list order in the JSON array, and an empty plugin list yields an
        // empty array rather than a missing key.
        for (PluginInfo info : msg.getPlugins()) {
            JSONObject jsonInfo = (JSONObject) context.serialize(info);
            jsonPlugins.put(jsonInfo);
        }
        o.put(PLUGINS, jsonPlugins);

        return o;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginListMessage deserialize(
            Class<?> type,
            Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        // The message is created first and filled as each value is read; if any read throws, the
        // partly built message is dropped.
        PluginListMessage msg = new PluginListMessage();

        JSONObject o = (JSONObject) root;

        msg.setServerPluginListVersion(getLong(o, SERVER_PLUGIN_LIST_VERSION));
        msg.setAgentPluginListVersion(getLong(o, AGENT_PLUGIN_LIST_VERSION));

        List<PluginInfo> plugins = new ArrayList<PluginInfo>();
        JSONArray jsonPlugins = getArray(o, PLUGINS);
        // An empty array produces an empty plugin list, and an element that is not an object makes
        // getJSONObject throw JSONException.
        for (int i = 0; i < jsonPlugins.length(); i++) {
            JSONObject jsonInfo = jsonPlugins.getJSONObject(i);
            PluginInfo info = context.deserialize(PluginInfo.class, jsonInfo);
            plugins.add(info);
        }
        msg.setPlugins(plugins);

        return msg;
    }
}
