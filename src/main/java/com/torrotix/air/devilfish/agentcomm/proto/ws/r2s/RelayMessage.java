package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import com.torrotix.air.devilfish.agentcomm.proto.HasMessageId;

/**
 * Base of every server-relay web socket message. The concrete class is chosen by the "type" field on the wire;
 * the optional message ID travels with every kind and is assigned by SendHelper on send.
 */
public abstract class RelayMessage implements HasMessageId {

    // ===== instance data =====
    /**
     * Null until set; a null ID is left out of the serialized form.
     */
    private String messageId;

    // ===== public methods =====
    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[messageId=" + messageId + "]";
    }
}
