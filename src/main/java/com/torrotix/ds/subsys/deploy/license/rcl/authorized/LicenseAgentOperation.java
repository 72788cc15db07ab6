/*
 * Queued request to license one agent; its agent id is always set and is the key
 * AuthorizedAgentLicenseService dedupes on, so a later operation for the same agent replaces it.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.authorized;

import java.util.UUID;

public final class LicenseAgentOperation implements LicensingOperation {
    private UUID agentId;

    public LicenseAgentOperation(UUID agentId) {
        this.agentId = agentId;
    }

    @Override
    public Type getType() {
        return Type.LICENSE;
    }

    @Override
    public boolean isForSpecificAgent() {
        return true;
    }

    /**
     * we know the id of the agent to license
     * @return the agent id of the agent to license.
     */
    @Override
    public UUID getAgentId() {
        return agentId;
    }
}
