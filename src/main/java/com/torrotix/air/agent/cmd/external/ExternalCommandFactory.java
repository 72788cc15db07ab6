/*
 * Builds an ExternalCommand from a command message, step execution info and a temporary directory
 * for its files.
 */
package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public interface ExternalCommandFactory {
    ExternalCommand create(
            AgentCommandMessage cmd,
            StepExecutionInfo info,
            File tempDir);
}
