package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The JSON body of an error answer of the agent HTTP API. Every error gets its own ID, so the
 * line logged on the server can be matched with the one logged by the client. The request ID and
 * attempt echo the failed request when they were known.
 */
public class ErrorMessage {

    // ===== instance data =====
    /**
     * The HTTP status of the answer. The sender leaves it 0; the receiving client sets it from the
     * status line of the response.
     */
    private int status;
    /**
     * A fresh random ID for each new message; the deserializer replaces it with the received one.
     */
    private UUID errorId = UUID.randomUUID();
    private UUID requestId;
    private int requestAttempt;
    private String message;
    private Map<String, String> contextData;

    // ===== public methods =====
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public UUID getErrorId() {
        return errorId;
    }

    public void setErrorId(UUID errorId) {
        this.errorId = errorId;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public int getRequestAttempt() {
        return requestAttempt;
    }

    public void setRequestAttempt(int requestAttempt) {
        this.requestAttempt = requestAttempt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Extra name/value pairs describing the failure; null when none were ever set.
     */
    public Map<String, String> getContextData() {
        return contextData;
    }

    public void setContextData(Map<String, String> contextData) {
        this.contextData = contextData;
    }

    /**
     * Adds one pair of context data, creating the map on first use.
     */
    public void addContextData(String key, String value) {
        if (contextData == null) {
            contextData = new HashMap<String, String>();
        }
        contextData.put(key, value);
    }

    @Override
    public String toString() {
        return String.format("{status=%d errorId=%s requestId=%s requestAttempt=%d message=[%s] contextData=%s}",
                status, errorId, requestId, requestAttempt, message, contextData);
    }
}
