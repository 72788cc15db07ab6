package com.torrotix.air.agent;

/**
 * Interface defining functionality to control the agent.
 */
public interface AgentControlNoUpgrade {

    /**
     * Get the version on the agent.
     * @return the version string
     */
    public String getVersion();

    /**
     * Shut the agent down.
     */
    public void shutdown();

    /**
     * Shut the agent down.
     * @param reason the reason to shutdown
     */
    public default void shutdownWithReason(AgentShutdownReason reason) {
        // The reason is ignored here; implementations that need it must override.
        shutdown(); // default implementation
    }

    /**
     * Block indefinitely until the agent shuts down.
     */
    public void awaitShutdown();

    /**
     * Restart the agent.
     */
    public void restart();

    /**
     * Restart the agent.
     * @param reason the reason to restart
     */
    public default void restartWithReason(AgentShutdownReason reason) {
        // The reason is ignored here as well; only restart() is called.
        restart();  // default implementation
    }

    /**
     * Server-initiated upgrade of agent communications to new server/relay URI.
     *
     * @param serverUri new server URI or null (unchanged)
     * @param relayUri new relay URI or null (unchanged)
     * @throws Exception on failure to migrate
     */
    public default void migrateCommunicationConfiguration(String serverUri, String relayUri) throws Exception {
    }
}
