/*
 * Server message holding a list of AgentId values; the list reference is stored and returned as
 * given, without copying or null checks.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.List;

public class AgentConnectMessage extends ServerMessage {
    private List<AgentId> agentIds;
    
    public List<AgentId> getAgentIds() {
        return agentIds;
    }
    
    public void setAgentIds(List<AgentId> agentIds) {
        this.agentIds = agentIds;
    }
}
