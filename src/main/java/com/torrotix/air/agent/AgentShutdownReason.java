/*
 * Enumerates why the agent shuts down or restarts, each constant carrying a fixed human-readable
 * description.
 */
package com.torrotix.air.agent;

import java.util.Objects;

/**
 * Reason for agent shutdown.
 */
public enum AgentShutdownReason {

    WINDOWS_SCM_REQUESTED_SHUTDOWN("Windows SCM requested shutdown"),
    SHUTDOWN_SIGNAL_FILE("shutdown signal file"),
    RESTART_SIGNAL_FILE("restart signal file"),
    FATAL_ERROR("fatal error"),
    AGENT_ALREADY_RUNNING("agent already running"),
    SERVER_REQUESTED_SHUTDOWN("server requested shutdown"),
    SERVER_REQUESTED_RESTART("server requested restart"),
    SERVER_REQUESTED_UPGRADE("server requested upgrade"),
    INTERNAL_REQUEST("internal request");

    private final String description;

    private AgentShutdownReason(String description) {
        this.description = Objects.requireNonNull(description);
    }

    /**
     * Package-private, so only classes in com.torrotix.air.agent can read the description text.
     */
    String getDescription() {
        return description;
    }
}
