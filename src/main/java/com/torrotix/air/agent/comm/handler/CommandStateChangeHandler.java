/*
 * Applies a server-side command state change by forwarding the command id, new state and state
 * version from the message to CommandStateMachineService.updateStateMachine.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;

import java.util.Objects;
import java.util.UUID;

class CommandStateChangeHandler implements Runnable, SafeForIOThread {
    
    private final CommandStateMachineService commandStateMachineService;
    
    private final UUID commandId;
    
    private final CommandState newState;
    
    private final int newStateVersion;
    
    
    /**
     * The three values are copied at construction and the message is not kept; only the service is
     * null-checked, so a null id or state reaches the service as is.
     */
    CommandStateChangeHandler(
            CommandStateMachineService commandStateMachineService,
            CommandStateChangeMessage msg) {
        this.commandStateMachineService = commandStateMachineService;
        Objects.requireNonNull(this.commandStateMachineService);
        this.commandId = msg.getCommandId();
        this.newState = msg.getNewState();
        this.newStateVersion = msg.getNewStateVersion();
    }
    
    
    @Override
    public void run() {
        // The fourth argument is always null from this handler.
        commandStateMachineService.updateStateMachine(
                commandId,
                newState,
                newStateVersion,
                null);
    }
}
