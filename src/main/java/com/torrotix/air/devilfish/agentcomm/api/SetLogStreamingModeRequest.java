/*
 * Requests that log streaming be turned on or off for one command.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;

import java.util.UUID;

public class SetLogStreamingModeRequest
extends AgentApiRequest {
    private UUID commandId;
    /**
     * Defaults to false when never set.
     */
    private boolean logStreamingMode;
    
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
    
    /**
     * Only the mode flag goes into the message; commandId stays on the request.
     */
    SetCommandLogStreamingModeMessage toMessage() {
        SetCommandLogStreamingModeMessage msg =
                new SetCommandLogStreamingModeMessage();
        msg.setLogStreamingMode(logStreamingMode);
        return msg;
    }
}
