/*
 * Columns of an agent command row (rt_command) shared by the full command, which also carries the
 * encrypted command data, and the thin form used for listings and state changes. The state version
 * counts state changes, so an agent can tell a stale state update from a current one.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class AgentCommandBase {

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Column(name="agent_id", updatable=false)
    private AgentId agentId;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name="type", updatable=false)
    private AgentCommandType type;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name="state")
    private CommandState state;

    @Column(name="state_version")
    private int stateVersion;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name="outcome")
    private CommandOutcome outcome;

    @Column(name="log_streaming_mode")
    private boolean logStreamingMode;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public AgentId getAgentId() {
        return agentId;
    }

    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }

    public AgentCommandType getType() {
        return type;
    }

    public void setType(AgentCommandType type) {
        this.type = type;
    }

    public CommandState getState() {
        return state;
    }

    /**
     * Sets the state without counting a change; for a command not yet sent.
     */
    public void setState(CommandState state) {
        this.state = state;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    /**
     * Moves to the new state and counts the change, so the agent sees a newer state version.
     */
    public void setStateAndIncrementStateVersion(CommandState state) {
        this.state = Objects.requireNonNull(state);
        this.stateVersion++;
    }

    public CommandOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return id != null && id.equals(((AgentCommandBase) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s{id=%s, agent=%s, type=%s, state=%s/%d, outcome=%s}",
                getClass().getSimpleName(), id, agentId, type, state, stateVersion, outcome);
    }
}
