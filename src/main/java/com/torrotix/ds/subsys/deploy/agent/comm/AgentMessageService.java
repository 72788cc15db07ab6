/*
 * Sends an AgentMessage to one agent. The factory registers the communication manager's agent view
 * under this interface.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

public interface AgentMessageService {

    void send(AgentId agentId, AgentMessage agentMessage);
    
}
