/*
 * Listener for commands of the WINRS type, which installed agents on Windows hosts over WinRS.
 * Installing through WinRS has been removed, so no such command is created any more; a command
 * left from an older server only has its outcome logged when the agent reports it.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import org.apache.log4j.Logger;

public class WinRSExecutionListener implements AgentCommandListener {
    private static final Logger log = Logger.getLogger(WinRSExecutionListener.class);

    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        // Nothing to record: the listener needs only the command itself.
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        log.info("WinRS agent install command " + cmd.getId() + " on agent " + cmd.getAgentId() + " succeeded.");
    }

    @Override
    public void commandFailed(AgentCommand cmd) {
        log.error("WinRS agent install command " + cmd.getId() + " on agent " + cmd.getAgentId()
            + " failed. Check the log of the agent for more information.");
    }

    @Override
    public void commandCanceled(AgentCommand cmd) {
        log.warn("WinRS agent install command " + cmd.getId() + " on agent " + cmd.getAgentId() + " was canceled.");
    }
}
