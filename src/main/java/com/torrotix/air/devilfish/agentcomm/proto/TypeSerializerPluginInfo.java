/*
 * Converts PluginInfo messages to and from a JSON object with id, version and hash keys. serialize
 * writes into the caller's root, and deserialize builds a new PluginInfo. Id and hash are
 * string-checked in both directions.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.PluginInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Type serializer for PluginInfo instances.
 */
class TypeSerializerPluginInfo extends TypeSerializerBaseJSONObjectSingleType {
    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String HASH = "hash";

    /**
     * Constructor.
     */
    TypeSerializerPluginInfo() {
        super(PluginInfo.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context) throws JSONException {
        PluginInfo msg = (PluginInfo) object;

        String id = msg.getId();
        checkSerializedString("id", id);

        // Version is a long copied without any range check, so zero or negative values pass
        // through in both directions.
        long version = msg.getVersion();

        String hash = msg.getHash();
        checkSerializedString("hash", hash);

        // The root is filled in and returned, so the caller gets back the same object it passed.
        JSONObject o = (JSONObject) root;

        o.put(ID, id);
        o.put(VERSION, version);
        o.put(HASH, hash);

        return o;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginInfo deserialize(
            Class<?> type,
            Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;

        String id = getString(o, ID);
        checkDeserializedString("id", id);

        long version = getLong(o, VERSION);

        // Hash is kept as a plain string, and its format is not checked beyond
        // checkDeserializedString.
        String hash = getString(o, HASH);
        checkDeserializedString("hash", hash);

        PluginInfo info = new PluginInfo();
        info.setId(id);
        info.setVersion(version);
        info.setHash(hash);

        return info;
    }
}
