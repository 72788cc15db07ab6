/*
 * Runs a command through an external command built by the factory, then maps its "Status" output
 * property to an outcome and reports it to the state machine. The run is bracketed by startRun and
 * endRun, and terminate adds a shell-helper abort on top of the base abort.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.cmd.external.ExternalCommand;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

class CommandControllerExternal extends CommandController {
    private static final Logger log =
            Logger.getLogger(CommandControllerExternal.class);
    
    private final ExternalCommandFactory externalCommandFactory;
    private final ShellHelper shellHelper;
    private final File logDir;
    
    CommandControllerExternal(
            final CommandStateMachine csm,
            final AgentCommandMessage command,
            final ExternalCommandFactory externalCommandFactory,
            final ShellHelper shellHelper,
            final File logDir,
            final StepExecutionInfo info) {
        super(csm, command, info);
        this.externalCommandFactory = externalCommandFactory;
        Objects.requireNonNull(externalCommandFactory);
        this.shellHelper = shellHelper;
        Objects.requireNonNull(shellHelper);
        this.logDir = logDir;
        Objects.requireNonNull(logDir);
    }
    
    @Override
    void terminate() {
        super.terminate();
        // After the step info is marked aborted, the shell helper is also asked to abort work for
        // this step.
        shellHelper.abort(info);
    }
    
    @Override
    public void run() {
        // When startRun returns false nothing runs and no outcome is reported to the state
        // machine.
        if (!info.startRun()) {
            return;
        }
        try {
            Map<String, String> outputProps = null;
            try {
                ExternalCommand cmd = externalCommandFactory.create(command, info, logDir);
                // An abort that arrives after creation skips the run; outputProps stays null, so
                // the outcome below is FAILURE.
                if (!info.isAborted()) {
                    cmd.run();
                    outputProps = cmd.getOutputPropsMap();
                }
            } catch (Throwable t) {
                // Any failure, including one in the factory, aborts the step; the finally block
                // still reports an outcome, which is FAILURE because outputProps was never set.
                terminate();
                log.error("Error running command", t);
            } finally {
                if (outputProps == null) {
                    outputProps = Collections.emptyMap();
                }
                final String status =
                        outputProps.get("Status");
                final CommandOutcome outcome;
                // The match ignores case: "success" gives SUCCESS, "plugin_task_cancelled" gives
                // INCOMPLETE, and a missing or other status gives FAILURE.
                if ("Success".equalsIgnoreCase(status)) {
                    outcome = CommandOutcome.SUCCESS;
                } else if ("PLUGIN_TASK_CANCELLED".equalsIgnoreCase(status)) {
                    outcome = CommandOutcome.INCOMPLETE;
                } else {
                    outcome = CommandOutcome.FAILURE;
                }
                csm.processComplete(outcome, outputProps);
            }
        } finally {
            info.endRun();
        }
    }
    
    @Override
    boolean isWorkflowStep() {
        return true;
    }
}
