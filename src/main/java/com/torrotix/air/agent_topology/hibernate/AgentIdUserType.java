package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.AgentId;

/**
 * Hibernate mapping of AgentId to a VARCHAR column holding the ID string.
 */
public class AgentIdUserType extends AbstractEndpointIdUserType<AgentId> {

    public AgentIdUserType() {
        super(AgentId.class);
    }

    @Override
    protected AgentId fromString(String id) {
        return new AgentId(id);
    }
}
