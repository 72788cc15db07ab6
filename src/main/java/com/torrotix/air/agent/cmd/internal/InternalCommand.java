/*
 * Contract for internal commands: configure with the message and step info, then execute, then
 * read getOutcome; beginAbort answers a request to abort.
 */
package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

public interface InternalCommand {
    
    void configure(AgentCommandMessage command, StepExecutionInfo info);
    
    void execute() throws Exception;
    
    CommandOutcome getOutcome();
    
    boolean beginAbort();
    
}
