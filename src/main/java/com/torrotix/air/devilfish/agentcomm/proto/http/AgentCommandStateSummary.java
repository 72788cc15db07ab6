package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

/**
 * The state of one agent command as the server knows it: the command ID, its state and the
 * version of that state. The agent uses these to resume commands after it reconnects.
 */
public class AgentCommandStateSummary {

    // ===== instance data =====
    private UUID id;
    private CommandState state;
    private int stateVersion;

    // ===== public methods =====
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public CommandState getState() {
        return state;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }

    @Override
    public String toString() {
        return String.format("{id=%s state=%s stateVersion=%d}", id, state, stateVersion);
    }
}
