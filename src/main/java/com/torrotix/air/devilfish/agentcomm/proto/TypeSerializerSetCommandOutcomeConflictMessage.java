/*
 * Maps SetCommandOutcomeConflictMessage to and from JSON as the actual command state plus its
 * version number. serialize validates the version first and writes the state as text; deserialize
 * turns the text back into a CommandState with valueOf.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerSetCommandOutcomeConflictMessage 
        extends TypeSerializerBaseJSONObjectSingleType {
    
    private static final String ACTUAL_STATE_VERSION = "actualStateVersion";
    
    private static final String ACTUAL_STATE = "actualState";

    TypeSerializerSetCommandOutcomeConflictMessage() {
        super(SetCommandOutcomeConflictMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root,
            SerializationContext context) throws JSONException {
        SetCommandOutcomeConflictMessage msg = (SetCommandOutcomeConflictMessage) object;
        JSONObject o = (JSONObject) root;
        // Checked before any put, so a version such as -1 throws and leaves the root unchanged;
        // zero is accepted.
        if (msg.getActualStateVersion() < 0) {
            throw new RuntimeException("actualStateVersion invalid");
        }
        // The state goes out as its toString text and comes back through CommandState.valueOf, so
        // the two must agree on the spelling, or reading throws.
        o.put(ACTUAL_STATE, msg.getActualState().toString());
        o.put(ACTUAL_STATE_VERSION, msg.getActualStateVersion());
        return o;
    }

    @Override
    public SetCommandOutcomeConflictMessage deserialize(Class<?> type,
            Object root, SerializationContext context) throws JSONException, MessageDeserializationException {
        SetCommandOutcomeConflictMessage msg = new SetCommandOutcomeConflictMessage();
        JSONObject o = (JSONObject) root;
        msg.setActualState(CommandState.valueOf(getString(o, ACTUAL_STATE)));
        // No range check on the way in, so a negative version read here is accepted even though
        // serialize would reject it.
        msg.setActualStateVersion(getInt(o, ACTUAL_STATE_VERSION));
        return msg;
    }

}
