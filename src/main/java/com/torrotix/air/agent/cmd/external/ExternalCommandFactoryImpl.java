/*
 * Creates ExternalCommandImpl instances that all share the one plugin runtime given to the
 * constructor.
 */
package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public class ExternalCommandFactoryImpl implements ExternalCommandFactory {
    private final AutomationPluginRuntime runtime;

    /**
     * The runtime is not checked here. A null runtime makes each create call throw
     * NullPointerException from ExternalCommandImpl's constructor.
     */
    public ExternalCommandFactoryImpl(AutomationPluginRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public ExternalCommandImpl create(
            AgentCommandMessage cmd,
            StepExecutionInfo info,
            File tempDir) {

        return new ExternalCommandImpl(
                cmd,
                info,
                tempDir,
                this.runtime);
    }
}
