package com.torrotix.air.agent;

/**
 * Interface defining functionality to control the agent.
 */
public interface AgentControl extends AgentControlNoUpgrade {

    /**
     * Perform an upgrade of the agent.
     */
    public void upgrade();

}
