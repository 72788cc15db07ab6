/*
 * Converts AgentRelayInfo to and from a JSON object that holds only the relay ID string.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentRelayInfo extends TypeSerializerBaseJSONObjectSingleType {

    private static final String RELAY_ID = "relayId";

    TypeSerializerAgentRelayInfo() {
        super(AgentRelayInfo.class);
    }
    
    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        AgentRelayInfo msg = (AgentRelayInfo)object;
        JSONObject o = (JSONObject)root;
        // Only the ID text is written; deserialize rebuilds the RelayId from that string.
        o.put(RELAY_ID, msg.getRelayId().getId());
        return o;
    }

    @Override
    public AgentRelayInfo deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        AgentRelayInfo msg = new AgentRelayInfo();
        JSONObject o = (JSONObject)root;
        msg.setRelayId(deserializeRelayId(o.getString(RELAY_ID)));
        return msg;
    }

    /**
     * RelayId.isRelayId checks the text before a RelayId is built, so a malformed ID is reported
     * as MessageDeserializationException that includes the rejected text.
     */
    private RelayId deserializeRelayId(String id) throws MessageDeserializationException {
        if (!RelayId.isRelayId(id)) {
            throw new MessageDeserializationException("invalid relay endpoint ID: " + id);
        }
        return new RelayId(id);
    }
}
