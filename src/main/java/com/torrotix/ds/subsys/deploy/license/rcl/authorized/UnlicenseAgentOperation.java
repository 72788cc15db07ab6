/*
 * Queued request to remove one agent's license. AuthorizedAgentLicenseService commits all such
 * requests before licensing other agents in the same round, and a later operation for the same
 * agent replaces it.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.authorized;

import java.util.UUID;

public final class UnlicenseAgentOperation implements LicensingOperation{
    private UUID agentId;

    public UnlicenseAgentOperation(UUID agentId) {
        this.agentId = agentId;
    }

    @Override
    public Type getType() {
        return Type.UNLICENSE;
    }

    @Override
    public boolean isForSpecificAgent() {
        return true;
    }

    /**
     * we know the id of the agent to unlicense
     * @return the agent id of the agent to unlicense
     */
    @Override
    public UUID getAgentId() {
        return agentId;
    }
}
