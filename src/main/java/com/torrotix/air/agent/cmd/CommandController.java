/*
 * Base for runnable controllers that execute one agent command. Each holds the state machine, the
 * command message and the step execution info, all required non-null, and passes abort and wait
 * calls to the info; subclasses supply run.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.util.Objects;

abstract class CommandController implements Runnable {
    protected final CommandStateMachine csm;
    protected final AgentCommandMessage command;
    protected final StepExecutionInfo info;
    
    CommandController(
            final CommandStateMachine csm,
            final AgentCommandMessage command,
            final StepExecutionInfo info) {
        this.csm = csm;
        Objects.requireNonNull(csm);
        this.command = command;
        Objects.requireNonNull(command);
        this.info = info;
        Objects.requireNonNull(info);
    }
    
    /**
     * Abort the subordinate command.
     */
    void terminate() {
        info.abort();
    }
    
    /**
     * Waits until the subordinate command has completed.
     */
    void awaitTermination() throws InterruptedException {
        info.awaitTermination();
    }
    
    /**
     * The external controller returns true here and the internal one returns false.
     */
    abstract boolean isWorkflowStep();
}
