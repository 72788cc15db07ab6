package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.Objects;

/**
 * State change to a {@link CommandStateMachine} instance.
 * This may either be a requested state change from the server
 * or an internal state change.
 */
class StateChange {
    /**
     * update is null exactly when internalChange is true, so check isInternalChange before reading
     * it.
     */
    private final CommandState update;
    private final int updateVersion;
    private final boolean internalChange;

    /** Creates an internal state change. */
    StateChange() {
        // Internal changes carry no server state, so the version is fixed at 0.
        this.update = null;
        this.updateVersion = 0;
        this.internalChange = true;
    }

    /** Creates a requested state change from the server. */
    StateChange(CommandState update, int updateVersion) {
        this.update = Objects.requireNonNull(update);
        // Negative versions are rejected. Version 0 is allowed and equals the internal-change
        // value.
        if (updateVersion < 0) {
            throw new IllegalArgumentException(
                    "updateVersion: " + updateVersion);
        }

        this.updateVersion = updateVersion;
        this.internalChange = false;
    }

    /** Returns true if this change was initiated internally. */
    public boolean isInternalChange() {
        return this.internalChange;
    }

    /** Returns the requested state value from the server. */
    public CommandState getUpdate() {
        return this.update;
    }

    /** Returns the version value for the requested state. */
    public int getUpdateVersion() {
        return this.updateVersion;
    }
}
