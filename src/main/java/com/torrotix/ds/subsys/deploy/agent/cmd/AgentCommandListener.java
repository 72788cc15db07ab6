/*
 * Callbacks for the server-side work tied to an agent command of a maintenance or plugin-task
 * type. addStateToAgentCommand lets the listener record what it needs in the command before it is
 * saved; one of the three completion callbacks runs when the agent reports the outcome or the
 * command is canceled.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

public interface AgentCommandListener {

    /**
     * Store in the command whatever state the completion callbacks will need.
     */
    void addStateToAgentCommand(AgentCommand cmd);

    void commandSucceeded(AgentCommand cmd);

    void commandFailed(AgentCommand cmd);

    void commandCanceled(AgentCommand cmd);
}
