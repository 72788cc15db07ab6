package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * Hibernate mapping of RelayId to a VARCHAR column holding the ID string.
 */
public class RelayIdUserType extends AbstractEndpointIdUserType<RelayId> {

    public RelayIdUserType() {
        super(RelayId.class);
    }

    @Override
    protected RelayId fromString(String id) {
        return new RelayId(id);
    }
}
