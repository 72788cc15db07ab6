/*
 * Converts AgentJavaInfo to and from a JSON object holding home, vendor and version strings. Home
 * is required. Vendor and version are optional, but when present they must pass the same check as
 * home: not empty and no whitespace at either end. The check is applied before writing and again
 * after reading.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentJavaInfo extends TypeSerializerBaseJSONObjectSingleType {

    private static final String VERSION = "version";

    private static final String VENDOR = "vendor";

    private static final String HOME = "home";

    TypeSerializerAgentJavaInfo() {
        super(AgentJavaInfo.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        AgentJavaInfo msg = (AgentJavaInfo)object;
        String home = msg.getHome();
        // Home is checked unconditionally, so a null home fails inside checkSerializedString when
        // its length is taken.
        checkSerializedString(HOME, home);
        String vendor = msg.getVendor();
        if (vendor != null) {
            checkSerializedString(VENDOR, vendor);
        }
        String version = msg.getVersion();
        if (version != null) {
            checkSerializedString(VERSION, version);
        }
        JSONObject o = (JSONObject)root;
        o.put(HOME, home);
        o.put(VENDOR, vendor);
        o.put(VERSION, version);
        return o;
    }

    @Override
    public AgentJavaInfo deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject)root;
        String home = getString(o, HOME);
        // A failed check here raises MessageDeserializationException, while serialize raises
        // IllegalArgumentException; a home of "/opt/jdk " is rejected in both directions.
        checkDeserializedString(HOME, home);
        String vendor = optString(o, VENDOR);
        // Vendor is checked only when optString returned a non-null value, so an absent vendor
        // passes through as null.
        if (vendor != null) {
            checkDeserializedString(VENDOR, vendor);
        }
        String version = optString(o, VERSION);
        if (version != null) {
            checkDeserializedString(VERSION, version);
        }
        AgentJavaInfo msg = new AgentJavaInfo();
        msg.setHome(home);
        msg.setVendor(vendor);
        msg.setVersion(version);
        return msg;
    }
}
