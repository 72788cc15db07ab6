package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;

/**
 * Base for requests made on behalf of one agent. agentId stays null until it is set.
 */
public class AgentApiRequest extends ApiRequest {

    /**
     * The ID of the agent calling this API.
     */
    private AgentId agentId;

    public AgentApiRequest() {
    }

    public AgentId getAgentId() {
        return agentId;
    }

    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }
}
