/*
 * Reports a command's move from one CommandState to another as an AgentMessage. It carries the
 * command UUID, the old and new states, and an int version for the new state. All four are
 * independent fields, and nothing here checks that the old and new states differ or that the
 * version increases.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.UUID;

/**
 * Encapsulates a command state change message.
 */
public class CommandStateChangeMessage
    extends AgentMessage {

    // ===== instance data =====
    private UUID commandId;
    private CommandState oldState;
    private CommandState newState;
    /**
     * Reads 0 when never set, and setNewStateVersion accepts any int, including negative values.
     */
    private int newStateVersion;
    
    // ===== public methods =====
    public UUID getCommandId() {
        return commandId;
    }
    
    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }
    
    public CommandState getNewState() {
        return newState;
    }
    
    public void setNewState(CommandState newState) {
        this.newState = newState;
    }
    
    public int getNewStateVersion() {
        return newStateVersion;
    }
    
    public void setNewStateVersion(int newStateVersion) {
        this.newStateVersion = newStateVersion;
    }
    
    public CommandState getOldState() {
        return oldState;
    }
    
    public void setOldState(CommandState oldState) {
        this.oldState = oldState;
    }
}
