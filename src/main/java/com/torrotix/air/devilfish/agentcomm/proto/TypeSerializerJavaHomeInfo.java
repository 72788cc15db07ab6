/*
 * Converts JavaHomeInfo messages to and from a JSON object with name, vendor, version and usable
 * keys. serialize validates the string fields and writes all four into the root object the caller
 * passes in. deserialize reads them from the root, validates them the same way and builds a new
 * JavaHomeInfo. Name and usable are required in both directions, while vendor and version may be
 * null and are only checked when present.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Type serializer for JavaHomeInfo instances.
 */
class TypeSerializerJavaHomeInfo extends TypeSerializerBaseJSONObjectSingleType {
    private static final String NAME = "name";
    private static final String VENDOR = "vendor";
    private static final String VERSION = "version";
    private static final String USABLE = "usable";

    /**
     * Constructor.
     */
    TypeSerializerJavaHomeInfo() {
        super(JavaHomeInfo.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context) throws JSONException {
        JavaHomeInfo msg = (JavaHomeInfo) object;

        String name = msg.getName();
        // Name is checked with no null guard, unlike vendor and version, so it is treated as
        // mandatory.
        checkSerializedString("member name", name);

        String vendor = msg.getVendor();
        if (vendor != null) {
            checkSerializedString("member vendor", vendor);
        }

        String version = msg.getVersion();
        if (version != null) {
            checkSerializedString("member version", version);
        }

        boolean usable = msg.isUsable();

        // Fields are written into the supplied root instead of a new object, so the returned
        // object is that same root.
        JSONObject o = (JSONObject) root;

        o.put(NAME, name);
        o.put(VENDOR, vendor);
        o.put(VERSION, version);
        o.put(USABLE, usable);

        return o;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JavaHomeInfo deserialize(
            Class<?> type,
            Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;

        String name = getString(o, NAME);
        checkDeserializedString("member name", name);

        // The optString result is null-checked here, so a null vendor skips validation and is
        // stored as null; the same holds for version below.
        String vendor = optString(o, VENDOR);
        if (vendor != null) {
            checkDeserializedString("member vendor", vendor);
        }

        String version = optString(o, VERSION);
        if (version != null) {
            checkDeserializedString("member version", version);
        }

        boolean usable = getBoolean(o, USABLE);

        JavaHomeInfo info = new JavaHomeInfo();
        info.setName(name);
        info.setVendor(vendor);
        info.setVersion(version);
        info.setUsable(usable);

        return info;
    }
}
