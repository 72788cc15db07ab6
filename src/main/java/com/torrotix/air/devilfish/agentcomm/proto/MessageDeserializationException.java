/*
 * Checked exception for failed message parsing; ProtocolSerializer wraps JSONException from
 * deserialization in it, and each constructor passes straight through to Exception.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

public class MessageDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;
    public MessageDeserializationException() {
        super();
    }
    public MessageDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
    public MessageDeserializationException(String message) {
        super(message);
    }
    public MessageDeserializationException(Throwable cause) {
        super(cause);
    }
}
