package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import org.codehaus.jettison.json.JSONObject;

/**
 * A server-to-server message whose "type" this side does not implement. It keeps the type string and the
 * whole received JSON object, so it can be logged or sent on unchanged.
 */
public class UnknownServerMessage extends ServerMessage {

    // ===== instance data =====
    private String type;
    private JSONObject message;

    // ===== public methods =====
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The received JSON object, "type" and "messageId" keys included.
     */
    public JSONObject getMessage() {
        return message;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + " messageId=" + getMessageId() + "]";
    }
}
