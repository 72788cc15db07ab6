/*
 * Runs an internal command on the calling thread and reports the command's own outcome to the
 * state machine with empty output properties. The running thread is recorded so that terminate,
 * called from another thread, can interrupt it once the command agrees to abort. After the run, an
 * interrupt that did not come from an abort is restored on the thread.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.cmd.internal.InternalCommand;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.util.Collections;
import java.util.Objects;

import org.apache.log4j.Logger;

class CommandControllerInternal extends CommandController {
    private static final Logger log =
            Logger.getLogger(CommandControllerInternal.class);
    private final ThreadWrapper threadWrapper;
    private final InternalCommand internalCommand;
    /**
     * Volatile so a terminating thread sees the value set by run; it is null until run starts.
     */
    private volatile Thread runThread;
    
    CommandControllerInternal(
            final CommandStateMachine csm,
            final AgentCommandMessage command,
            final StepExecutionInfo info,
            final InternalCommand internalCommand,
            final ThreadWrapper threadWrapper) {
        super(csm, command, info);
        this.internalCommand = internalCommand;
        Objects.requireNonNull(internalCommand);
        this.threadWrapper = threadWrapper;
        Objects.requireNonNull(threadWrapper);
    }
    
    @Override
    void terminate() {
        super.terminate();
        // The thread is interrupted only when beginAbort returns true and never from inside
        // itself, so the terminate call in run's error path does not interrupt its own thread.
        if (internalCommand.beginAbort()) {
            final Thread rt = runThread;
            if (rt != null) {
                if (threadWrapper.currentThread() != rt) {
                    threadWrapper.interrupt(rt);
                }
            }
        }
    }

    @Override
    public void run() {
        if (!info.startRun()) {
            return;
        }
        try {
            try {
                // Set before the abort check so a terminate racing with execute can find the
                // thread.
                runThread = threadWrapper.currentThread();
                if (!info.isAborted()) {
                    internalCommand.execute();
                    handlePassiveInterruptState();
                }
            } catch (final InterruptedException e) {
                handleInterruptedException(e);
            } catch (Throwable t) {
                terminate();
                log.error("Error running command: cmd=" + command.getId(), t);
            } finally {
                // The outcome comes from the command on every path, including after an exception.
                final CommandOutcome outcome = internalCommand.getOutcome();
                csm.processComplete(outcome, Collections.emptyMap());
            }
        } finally {
            info.endRun();
        }
    }
    
    @Override
    boolean isWorkflowStep() {
        return false;
    }
    
    private void handlePassiveInterruptState() {
        // interrupted() clears the flag; it is set again only when no abort happened, so an
        // interrupt from an abort is consumed while any other stays visible to the caller.
        final boolean interrupted = threadWrapper.interrupted();
        if (interrupted) {
            if (!info.isAborted()) {
                if (log.isDebugEnabled()) {
                    log.debug("Restoring interrupt state by non-abort:"
                            + " cmd=" + command.getId());
                }
                threadWrapper.interrupt();
            }
            else if (log.isDebugEnabled()) {
                log.debug("Command interrupted by abort:"
                        + " cmd=" + command.getId());
            }
        }
    }

    private void handleInterruptedException(final InterruptedException e) {
        // Same rule for an interrupt that surfaced as an exception: the thread is re-interrupted
        // unless the step was aborted.
        if (!info.isAborted()) {
            if (log.isDebugEnabled()) {
                log.debug("Command interrupted; restoring interrupt state by non-abort:"
                        + " cmd=" + command.getId(), e);
            }
            threadWrapper.interrupt();
        }
        else if (log.isDebugEnabled()) {
            log.debug("Command interrupted by abort:"
                    + " cmd=" + command.getId(), e);
        }
    }
}
