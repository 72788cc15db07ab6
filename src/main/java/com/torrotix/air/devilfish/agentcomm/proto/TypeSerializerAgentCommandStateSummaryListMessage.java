/*
 * Converts an AgentCommandStateSummaryListMessage to and from a top-level JSON array that holds
 * one object per summary, each with ID, state and state version. serialize and deserialize first
 * check the type, then pass the work to serializeList or deserializeList, which call serializeOne
 * or deserializeOne for each entry. It implements TypeSerializer directly and supplies its own
 * JSONArray root creation and parsing.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.commons.util.UUIDUtil;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerAgentCommandStateSummaryListMessage implements TypeSerializer<JSONArray> {
    
    private static final String STATE_VERSION = "stateVersion";

    private static final String STATE = "state";

    private static final String ID = "id";

    @Override
    public JSONArray serialize(Object object, Object root, SerializationContext context) throws JSONException {
        // Only the list message type is accepted; any other object raises RuntimeException naming
        // its class.
        if (object instanceof AgentCommandStateSummaryListMessage) {
            return serializeList((AgentCommandStateSummaryListMessage)object);
        }
        throw new RuntimeException("implemented type: " + object.getClass().getName());
    }

    @Override
    public AgentCommandStateSummaryListMessage deserialize(Class<?> type, Object object, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        // The type is compared by identity, so a subclass of the list message is rejected with
        // MessageDeserializationException.
        if (type == AgentCommandStateSummaryListMessage.class) {
            return deserializeList(object);
        }
        throw new MessageDeserializationException("unsupported message type: " + type.getName());
    }

    @Override
    public JSONArray createSerializationRoot() {
        return new JSONArray();
    }

    @Override
    public JSONArray parseSerializationRoot(String json) throws JSONException {
        return new JSONArray(json);
    }

    @Override
    public List<Class<?>> getKnownTypes() {
        return Arrays.<Class<?>>asList(AgentCommandStateSummaryListMessage.class);
    }

    private JSONArray serializeList(AgentCommandStateSummaryListMessage list) throws JSONException {
        JSONArray array = new JSONArray();
        // Entries are written in the list's iteration order, and deserializeList adds them back by
        // ascending index, so the order survives a round trip.
        for (AgentCommandStateSummary c: list) {
            array.put(serializeOne(c));
        }
        return array;
    }

    private JSONObject serializeOne(AgentCommandStateSummary cmd) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(ID, cmd.getId().toString());
        // deserializeOne parses this text with CommandState.valueOf, so it must match a constant's
        // name.
        o.put(STATE, cmd.getState().toString());
        o.put(STATE_VERSION, cmd.getStateVersion());
        return o;
    }

    private AgentCommandStateSummary deserializeOne(JSONObject o) throws JSONException {
        AgentCommandStateSummary cmd = new AgentCommandStateSummary();
        cmd.setId(UUIDUtil.fromString(o.getString(ID)));
        cmd.setState(CommandState.valueOf(o.getString(STATE)));
        cmd.setStateVersion(o.getInt(STATE_VERSION));
        return cmd;
    }

    private AgentCommandStateSummaryListMessage deserializeList(Object object) throws JSONException {
        // The caller must pass a JSONArray root; any other shape fails here with
        // ClassCastException.
        JSONArray array = (JSONArray)object;
        AgentCommandStateSummaryListMessage list = new AgentCommandStateSummaryListMessage();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which aborts
            // the whole list.
            JSONObject o = array.getJSONObject(i);
            list.add(deserializeOne(o));
        }
        return list;
    }
}
