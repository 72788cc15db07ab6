/*
 * Converts SetCommandStateConflictMessage to and from a JSONObject that holds the actual command
 * state as text and its version. serialize rejects a negative version before it writes anything,
 * so a bad message throws and leaves the root untouched. deserialize reads both fields back
 * through the inherited getString and getInt helpers.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetCommandStateConflictMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String ACTUAL_STATE_VERSION = "actualStateVersion";
    private static final String ACTUAL_STATE = "actualState";

    TypeSerializerSetCommandStateConflictMessage() {
        super(SetCommandStateConflictMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandStateConflictMessage msg = (SetCommandStateConflictMessage)object;
        JSONObject o = (JSONObject)root;

        // Zero is accepted and only values below zero fail. The check comes before every put.
        if (msg.getActualStateVersion() < 0)
            throw new RuntimeException("actualStateVersion invalid");

        o.put(ACTUAL_STATE, msg.getActualState().toString());
        o.put(ACTUAL_STATE_VERSION, msg.getActualStateVersion());

        return o;
    }

    @Override
    public SetCommandStateConflictMessage deserialize(Class<?> type, Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject)root;
        SetCommandStateConflictMessage msg = new SetCommandStateConflictMessage();

        // valueOf throws IllegalArgumentException for any text that does not match a CommandState
        // constant name exactly, case included.
        msg.setActualState(CommandState.valueOf(getString(o, ACTUAL_STATE)));
        msg.setActualStateVersion(getInt(o, ACTUAL_STATE_VERSION));

        return msg;
    }

}
