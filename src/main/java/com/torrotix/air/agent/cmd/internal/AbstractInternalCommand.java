/*
 * Base for internal commands that supplies the lifecycle: configure stores the step info and
 * command id, then passes the message to the subclass, and execute runs the subclass body and
 * settles the outcome. The outcome starts as INCOMPLETE. It becomes SUCCESS if the body returns
 * without changing it, and FAILURE if the body throws, so subclasses only set FAILURE for errors
 * they handle themselves.
 */
package com.torrotix.air.agent.cmd.internal;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.util.UUID;

abstract class AbstractInternalCommand implements InternalCommand {
    
    private CommandOutcome outcome;
    private UUID cmdId;
    private StepExecutionInfo info;
    
    protected AbstractInternalCommand() {
        setOutcome(CommandOutcome.INCOMPLETE);
    }
    
    @Override
    public void configure(AgentCommandMessage command, StepExecutionInfo info) {
        // Info and id are stored before doConfigure so that subclass setters can include the
        // command id in their error messages.
        setInfo(info);
        setCmdId(command.getId());
        doConfigure(command);
    }

    @Override
    public void execute() throws Exception {
        try {
            doExecute();
            // A body that already set FAILURE keeps it; only an untouched INCOMPLETE is promoted
            // to SUCCESS.
            if (getOutcome() == CommandOutcome.INCOMPLETE) {
                setOutcome(CommandOutcome.SUCCESS);
            }
        }
        catch (Throwable t) {
            setOutcome(CommandOutcome.FAILURE);
            // Rethrown after recording FAILURE so the caller still sees the error.
            throw t;
        }
    }
    
    protected abstract void doConfigure(AgentCommandMessage command);
    
    protected abstract void doExecute() throws Exception;

    @Override
    public CommandOutcome getOutcome() {
        return outcome;
    }
    
    protected void setOutcome(final CommandOutcome outcome) {
        this.outcome = requireNonNull(outcome);
    }
    
    @Override
    public boolean beginAbort() {
        return true;
    }
    
    protected UUID getCmdId() {
        return cmdId;
    }
    
    protected void setCmdId(final UUID cmdId) {
        if (cmdId == null) { throw new RuntimeException("no command id"); }
        this.cmdId = cmdId;
    }
    
    protected boolean isAborted() {
        return getInfo().isAborted();
    }
    
    protected StepExecutionInfo getInfo() {
        return info;
    }

    protected void setInfo(final StepExecutionInfo info) {
        this.info = requireNonNull(info);
    }

}
