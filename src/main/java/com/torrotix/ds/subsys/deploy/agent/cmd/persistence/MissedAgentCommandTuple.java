/*
 * Id, state, state version and agent of a command that is waiting for its agent (NEW or
 * CANCELING), as read by AgentCommandFactory.getMissedCommands to send again.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.UUID;

public class MissedAgentCommandTuple {

    private final UUID id;
    private final CommandState state;
    private final int stateVersion;
    private final AgentId agentId;

    public MissedAgentCommandTuple(UUID id, CommandState state, int stateVersion, AgentId agentId) {
        this.id = id;
        this.state = state;
        this.stateVersion = stateVersion;
        this.agentId = agentId;
    }

    public UUID getId() {
        return id;
    }

    public CommandState getState() {
        return state;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    public AgentId getAgentId() {
        return agentId;
    }

    @Override
    public String toString() {
        return String.format("%s{id=%s, state=%s/%d, agent=%s}",
                getClass().getSimpleName(), id, state, stateVersion, agentId);
    }
}
