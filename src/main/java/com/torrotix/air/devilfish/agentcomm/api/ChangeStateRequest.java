/*
 * Asks to move one command of the calling agent from an expected, versioned state to a new state,
 * and turns itself into the SetCommandStateMessage for that change.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;

import java.util.UUID;

public class ChangeStateRequest extends AgentApiRequest {
    private UUID commandId;
    private VersionedCommandState expectState;
    private CommandState updateState;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public VersionedCommandState getExpectState() {
        return expectState;
    }

    public void setExpectState(VersionedCommandState expectState) {
        this.expectState = expectState;
    }

    public CommandState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(CommandState updateState) {
        this.updateState = updateState;
    }

    /**
     * expectState must be set, or this throws NullPointerException; it is split into separate
     * state and version fields, and the command ID and the inherited agent ID and affinity token
     * are not put into the message.
     */
    SetCommandStateMessage toMessage() {
        SetCommandStateMessage msg = new SetCommandStateMessage();
        msg.setExpectState(getExpectState().getState());
        msg.setExpectVersion(getExpectState().getVersion());
        msg.setUpdateState(getUpdateState());
        return msg;
    }
}
