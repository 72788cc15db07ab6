/*
 * Applies a server request to switch log streaming on or off for one command, forwarding the
 * command id and flag from the message to CommandStateMachineService.setLogStreamingMode.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;

import java.util.Objects;
import java.util.UUID;

public class CommandLogStreamingModeHandler
        implements Runnable, SafeForIOThread {

    private final CommandStateMachineService commandStateMachineService;
    
    private final UUID commandId;
    
    private final boolean logStreamingMode;
    
    
    /**
     * Only the id and flag are kept from msg; a null msg throws NullPointerException, while a null
     * command id is passed on unchecked.
     */
    CommandLogStreamingModeHandler(
            CommandStateMachineService commandStateMachineService,
            CommandLogStreamingModeMessage msg) {
        this.commandStateMachineService = commandStateMachineService;
        Objects.requireNonNull(this.commandStateMachineService);
        this.commandId = msg.getCommandId();
        this.logStreamingMode = msg.isLogStreamingMode();
    }
    
    
    @Override
    public void run() {
        commandStateMachineService.setLogStreamingMode(
                commandId, logStreamingMode);
    }
}
