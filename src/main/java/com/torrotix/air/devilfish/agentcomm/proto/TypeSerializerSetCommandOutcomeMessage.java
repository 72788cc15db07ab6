/*
 * Converts SetCommandOutcomeMessage to and from a Jettison JSONObject with five fields: the
 * expected command state and version, the outcome, a string map of output properties and a set of
 * secure output property names. serialize writes into the root object the caller supplies and
 * returns that same object, while deserialize builds a new message from such an object. Both enums
 * travel as text, so toString on write must yield the exact name that valueOf accepts on read.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetCommandOutcomeMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String SECURE_OUTPUT_PROPERTIES = "secureOutputProperties";
    private static final String OUTPUT_PROPERTIES = "outputProperties";
    private static final String OUTCOME = "outcome";
    private static final String EXPECT_VERSION = "expectVersion";
    private static final String EXPECT_STATE = "expectState";

    TypeSerializerSetCommandOutcomeMessage() {
        super(SetCommandOutcomeMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandOutcomeMessage msg = (SetCommandOutcomeMessage) object;
        JSONObject o =(JSONObject)root;

        o.put(EXPECT_STATE, msg.getExpectState().toString());
        o.put(EXPECT_VERSION, msg.getExpectVersion());
        o.put(OUTCOME, msg.getOutcome().toString());
        o.put(OUTPUT_PROPERTIES, msg.getOutputProperties());
        o.put(SECURE_OUTPUT_PROPERTIES, msg.getSecureOutputProperties());

        return o;
    }

    @Override
    public SetCommandOutcomeMessage deserialize(Class<?> type, Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        SetCommandOutcomeMessage msg = new SetCommandOutcomeMessage();
        JSONObject o = (JSONObject)root;

        // getString, getInt and getJSONObject throw JSONException when a key is absent, so expect
        // state, expect version, outcome and the output properties object are all required. A name
        // that matches no constant exactly makes valueOf throw IllegalArgumentException.
        msg.setExpectState(CommandState.valueOf(o.getString(EXPECT_STATE)));
        msg.setExpectVersion(o.getInt(EXPECT_VERSION));
        msg.setOutcome(CommandOutcome.valueOf(o.getString(OUTCOME)));

        Map<String,String> props = new HashMap<String, String>();
        JSONObject po = o.getJSONObject(OUTPUT_PROPERTIES);
        Iterator<?> i = po.keys();
        while (i.hasNext()) {
            // Each value is read as a string, so {"a":"1"} becomes the map entry a -> "1".
            String k = i.next().toString();
            String v = po.getString(k);
            props.put(k, v);
        }
        msg.setOutputProperties(props);

        Set<String> secProps = new HashSet<String>();
        // The secure list is optional: when it is absent, or is not an array, optJSONArray returns
        // null and the message gets an empty set rather than null. Repeated names collapse to one
        // entry in the HashSet.
        JSONArray spa = o.optJSONArray(SECURE_OUTPUT_PROPERTIES);
        if (spa != null) {
            for (int i1 = 0; i1 < spa.length(); i1++) {
                secProps.add(spa.getString(i1));
            }
        }
        msg.setSecureOutputProperties(secProps);

        return msg;
    }
}
