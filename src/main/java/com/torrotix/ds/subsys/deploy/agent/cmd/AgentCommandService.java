/*
 * Runs and cancels agent commands. Registered in the ServiceRegistry by the agent communication
 * system; the implementation is the adapter of AgentCommandManager.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.UUID;

public interface AgentCommandService {

    /**
     * Save the command in the current transaction and send it to its agent once the transaction
     * has committed. With a queuer, the send is handed to it after the commit instead, so the
     * caller decides when it finally runs; null sends it directly after the commit.
     */
    void runCommand(AgentCommand cmd, SecondaryPostCommitWorkQueuer queuer);

    /**
     * Cancel the command with this id.
     *
     * @return false when there is no such command
     */
    boolean cancelCommand(UUID cmdId);

    /**
     * Takes work that must run after a further commit of the caller's own.
     */
    @FunctionalInterface
    public static interface SecondaryPostCommitWorkQueuer {
        void queuePostCommitWork(Runnable work);
    }
}
