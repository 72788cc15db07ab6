/*
 * Server message that pairs an AgentMessage with the AgentId it is addressed to; both fields are
 * plain mutable references, set and returned without null checks or copying, so either may be null
 * until a setter runs.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

public class AgentMessageWrapperMessage extends ServerMessage {
    private AgentId destination;
    private AgentMessage message;
    
    public AgentId getDestination() {
        return destination;
    }
    
    public void setDestination(AgentId destination) {
        this.destination = destination;
    }
    
    public AgentMessage getMessage() {
        return message;
    }
    
    public void setMessage(AgentMessage message) {
        this.message = message;
    }
}
