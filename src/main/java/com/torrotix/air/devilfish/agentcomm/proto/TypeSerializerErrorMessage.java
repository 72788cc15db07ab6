/*
 * Converts ErrorMessage to and from a JSON object holding status, error ID and message, plus an
 * optional request ID, request attempt and context map. Optional fields are written only when set
 * and are read back with defaults, so both methods must keep the same keys. It calls JSONObject
 * methods directly instead of the shared helpers.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.UUIDUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class TypeSerializerErrorMessage extends TypeSerializerBaseJSONObjectSingleType {

    private static final String CONTEXT_DATA = "contextData";

    private static final String MESSAGE = "message";

    private static final String ERROR_ID = "errorId";
    
    private static final String REQUEST_ID = "requestId";
    
    private static final String REQUEST_ATTEMPT = "requestAttempt";

    private static final String STATUS = "status";
    
    TypeSerializerErrorMessage() {
        super(ErrorMessage.class);
    }
    
    @Override
    public JSONObject serialize(Object object, Object root, SerializationContext context) throws JSONException {
        ErrorMessage msg = (ErrorMessage)object;
        JSONObject o = (JSONObject)root;
        o.put(STATUS, msg.getStatus());
        o.put(ERROR_ID, msg.getErrorId().toString());
        // The request ID is left out when null; deserialize then gets null from optString and
        // leaves it unset.
        if (msg.getRequestId() != null) {
            o.put(REQUEST_ID, msg.getRequestId().toString());
        }
        // An attempt of 0 counts as unset and is not written; on read, optInt returns 0 for a
        // missing key, so 0 survives a round trip.
        if (msg.getRequestAttempt() != 0) {
            o.put(REQUEST_ATTEMPT, msg.getRequestAttempt());
        }
        o.put(MESSAGE, msg.getMessage());
        Map<String, String> contextData = msg.getContextData();
        if (contextData != null) {
            // A null context map is left out, and deserialize then returns an empty map instead.
            o.put(CONTEXT_DATA, new JSONObject(contextData));
        }
        return o;
    }

    @Override
    public ErrorMessage deserialize(Class<?> type, Object root, SerializationContext context)
            throws JSONException, MessageDeserializationException {
        ErrorMessage msg = new ErrorMessage();
        JSONObject o = (JSONObject)root;
        msg.setStatus(o.getInt(STATUS));
        msg.setErrorId(UUIDUtil.fromString((o.getString(ERROR_ID))));
        String rid = o.optString(REQUEST_ID, null);
        if (rid != null) {
            msg.setRequestId(UUIDUtil.fromString(rid));
        }
        msg.setRequestAttempt(o.optInt(REQUEST_ATTEMPT));
        msg.setMessage(o.getString(MESSAGE));
        // Context data always starts as a new empty HashMap, so a message without contextData is
        // returned with an empty map, not null; each entry found is then added through
        // addContextData.
        msg.setContextData(new HashMap<String, String>());
        JSONObject cd = o.optJSONObject(CONTEXT_DATA);
        if (cd != null) {
            Iterator<?> i = cd.keys();
            while (i.hasNext()) {
                String k = i.next().toString();
                String v = cd.getString(k);
                msg.addContextData(k, v);
            }
        }
        return msg;
    }
}
