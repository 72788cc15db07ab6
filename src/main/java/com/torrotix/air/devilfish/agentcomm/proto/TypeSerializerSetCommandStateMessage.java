/*
 * Converts SetCommandStateMessage to and from a JSONObject with the expected state, the expected
 * version and the state to set. serialize checks all three before it writes anything, so a failing
 * message throws without changing the root. deserialize reads the fields back through the
 * inherited helpers and parses both states with CommandState.valueOf.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetCommandStateMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String UPDATE_STATE = "updateState";
    private static final String EXPECT_VERSION = "expectVersion";
    private static final String EXPECT_STATE = "expectState";

    TypeSerializerSetCommandStateMessage() {
        super(SetCommandStateMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        SetCommandStateMessage msg = (SetCommandStateMessage)object;
        JSONObject o = (JSONObject)root;

        // fail fast on missing states
        msg.getExpectState().getClass();
        // The checks run in field order: a null expected state, then a negative version, then a
        // null update state, and the first failure is the one thrown. Zero is a valid version.
        if (msg.getExpectVersion() < 0)
            throw new RuntimeException("expectVersion invalid");
        msg.getUpdateState().getClass();

        // The states are put as enum objects rather than strings, and the read side expects their
        // JSON text to be a CommandState name.
        o.put(EXPECT_STATE, msg.getExpectState());
        o.put(EXPECT_VERSION, msg.getExpectVersion());
        o.put(UPDATE_STATE, msg.getUpdateState());

        return o;
    }

    @Override
    public SetCommandStateMessage deserialize(Class<?> type, Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        JSONObject o = (JSONObject)root;
        SetCommandStateMessage msg = new SetCommandStateMessage();

        msg.setExpectState(CommandState.valueOf(getString(o, EXPECT_STATE)));
        msg.setExpectVersion(getInt(o, EXPECT_VERSION));
        msg.setUpdateState(CommandState.valueOf(getString(o, UPDATE_STATE)));
        return msg;
    }

}
