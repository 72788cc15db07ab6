/*
 * Hands out a new DummyExternalCommand for every request, ignoring the step execution info and
 * giving each one the same default duration in seconds.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.cmd.external.ExternalCommand;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public class DummyExternalCommandFactory implements ExternalCommandFactory {
    
    private final double defaultDuration;

    // constructor/initialization //////////////////////////////////////////////
    
    public DummyExternalCommandFactory(double defaultCommandDuration) {
        defaultDuration = defaultCommandDuration;
    }
    
    // ExternalCommandFactory methods //////////////////////////////////////////

    @Override
    public ExternalCommand create(AgentCommandMessage cmd, StepExecutionInfo info, File tempDir) {
        // Each call builds an independent command with its own output properties, so commands
        // share no state.
        return new DummyExternalCommand(cmd, tempDir, defaultDuration);
    }

}
