/*
 * Converts VerifyServerConfigMessage to and from a JSONObject with a single verification id. The
 * class is public, but its constructor is package-private, so only code in this package can create
 * it. The key constant is also package-visible for use within the same package.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.commons.util.UUIDUtil;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TypeSerializerVerifyServerConfigMessage extends TypeSerializerBaseJSONObjectSingleType {
    static final String VERIFICATION_ID_KEY = "verificationId";

    TypeSerializerVerifyServerConfigMessage() {
        super(VerifyServerConfigMessage.class);
    }

    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        VerifyServerConfigMessage msg = (VerifyServerConfigMessage) object;
        JSONObject o = (JSONObject) root;
        
        // The id object is put as is. The read side takes it as a string and parses it with
        // UUIDUtil.fromString, so its JSON text must be a form that method accepts.
        o.put(VERIFICATION_ID_KEY, msg.getVerificationId());
        
        return o;
    }

    @Override
    public Object deserialize(Class<?> type, Object root, SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;
        
        String verificationIdString = getString(o, VERIFICATION_ID_KEY);
        
        VerifyServerConfigMessage msg = new VerifyServerConfigMessage();
        msg.setVerificationId(UUIDUtil.fromString(verificationIdString));
        
        return msg;
    }
}
