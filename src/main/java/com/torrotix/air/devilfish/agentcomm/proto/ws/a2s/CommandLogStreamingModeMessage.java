/*
 * Pairs a command UUID with a logStreamingMode flag as an AgentMessage. Both are plain fields that
 * are read and written directly.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.UUID;

/**
 * Encapsulates a command log streaming mode message.
 */
public class CommandLogStreamingModeMessage
    extends AgentMessage {

    // ===== instance data =====
    private UUID commandId;
    /**
     * The default is false, so a message whose flag was never set can't be told apart from one
     * that turns streaming off.
     */
    private boolean logStreamingMode;
    
    // ===== public methods =====
    public UUID getCommandId() {
        return commandId;
    }
    
    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }
    
    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }
    
    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
