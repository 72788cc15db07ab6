package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * Hibernate mapping of ServerId to a VARCHAR column holding the ID string.
 */
public class ServerIdUserType extends AbstractEndpointIdUserType<ServerId> {

    public ServerIdUserType() {
        super(ServerId.class);
    }

    @Override
    protected ServerId fromString(String id) {
        return new ServerId(id);
    }
}
