/*
 * Chooses how an agent command runs. A command whose plugin id and plugin hash both equal
 * ".internal" gets an internal controller around a configured internal command; any other command
 * gets an external controller. Each call makes a fresh step execution info keyed by the command
 * id, shared by the controller and its step.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.cmd.internal.InternalCommand;
import com.torrotix.air.agent.cmd.internal.InternalCommandFactory;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;
import java.util.Objects;

public class CommandControllerFactory {
    /**
     * Marker that both the plugin id and the plugin hash must equal for the internal path.
     */
    private static final String INTERNAL = ".internal";

    private final ExternalCommandFactory externalCommandFactory;
    private final ShellHelper shellHelper;
    private final InternalCommandFactory internalCommandFactory;

    public CommandControllerFactory(
        final ExternalCommandFactory externalCommandFactory,
        final ShellHelper shellHelper,
        final InternalCommandFactory internalCommandFactory) {
        this.externalCommandFactory = externalCommandFactory;
        Objects.requireNonNull(externalCommandFactory);
        this.shellHelper = shellHelper;
        Objects.requireNonNull(shellHelper);
        this.internalCommandFactory = internalCommandFactory;
        Objects.requireNonNull(internalCommandFactory);
    }

    public CommandController create(
            final CommandStateMachine csm,
            final AgentCommandMessage command,
            final File logDir) {
        StepExecutionInfo info = new StepExecutionInfo(command.getId());
        final String pluginId = command.getPluginId();
        final String pluginHash = command.getPluginHash();
        // Both must match, so a command with only one of them set to the marker takes the external
        // path; a null plugin id throws here.
        if (pluginId.equals(INTERNAL)
                && pluginHash.equals(INTERNAL)) {
            final InternalCommand step = internalCommandFactory.create(
                pluginId,
                command.getPluginVer(),
                pluginHash,
                command.getStepName());
            // The step is configured with the same info the controller gets, before the controller
            // exists, so it is ready before run is called.
            step.configure(command, info);
            return new CommandControllerInternal(
                csm,
                command,
                info,
                step,
                new ThreadWrapper());
        }
        return new CommandControllerExternal(
            csm,
            command,
            externalCommandFactory,
            shellHelper,
            logDir,
            info);
    }
}
