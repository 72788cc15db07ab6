/*
 * Sends again the state of agent commands that may have missed their agent. A command's first
 * state message goes to wherever its agent was connected at that moment; when a peer server
 * connects, an agent connected there may not have received it. On each new server-to-server
 * connection a resend is scheduled after a short delay (several connections arriving together
 * share one run): the commands still NEW or CANCELING are read in one transaction and, after it
 * commits, a state-change message for each goes out through the communication manager, which
 * delivers locally or hands it to the peers. Agents ignore a state version they already have.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.MissedAgentCommandTuple;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MissedAgentCommandResender implements AgentCommunicationManager.ServerConnectionListener {
    private static final Logger log = Logger.getLogger(MissedAgentCommandResender.class);

    /**
     * Delay between a server connection event and the resend, in milliseconds, so the peer's
     * agent lists have arrived by then.
     */
    private static final long RESEND_DELAY_MS =
            Long.getLong(MissedAgentCommandResender.class.getName() + ".delayMs", 5000L);

    private final DBOperator dbOperator;
    private final AgentCommandFactory agentCommandFactory;
    private final AgentCommunicationManager agentCommunicationManager;
    private final ScheduledExecutorService executor;
    private final AtomicBoolean resendScheduled = new AtomicBoolean(false);

    public MissedAgentCommandResender(DBOperator dbOperator,
            AgentCommandFactory agentCommandFactory,
            AgentCommunicationManager agentCommunicationManager,
            ScheduledExecutorService executor) {
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.agentCommandFactory = Objects.requireNonNull(agentCommandFactory);
        this.agentCommunicationManager = Objects.requireNonNull(agentCommunicationManager);
        this.executor = Objects.requireNonNull(executor);
    }

    @Override
    public void serverConnectionCreated(S2SServerConnectionCreationEvent event) {
        scheduleResend();
    }

    @Override
    public void clientConnectionCreated(S2SClientConnectionCreationEvent event) {
        scheduleResend();
    }

    /**
     * Schedule one resend unless one is already waiting.
     */
    public void scheduleResend() {
        if (resendScheduled.compareAndSet(false, true)) {
            executor.schedule(this::resendNow, RESEND_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Read the waiting commands and send their states.
     */
    void resendNow() {
        resendScheduled.set(false);
        dbOperator.run(null, new ResendOperation());
    }

    private class ResendOperation implements DBOperation {
        private final List<MissedAgentCommandTuple> missed = new ArrayList<>();

        @Override
        public void transaction(TxContext context) throws Exception {
            missed.clear();
            missed.addAll(agentCommandFactory.getMissedCommands());
        }

        @Override
        public void transactionSuccess() {
            AgentMessageService messageService = agentCommunicationManager.asAgentMessageService();
            for (MissedAgentCommandTuple cmd : missed) {
                CommandStateChangeMessage msg = new CommandStateChangeMessage();
                msg.setCommandId(cmd.getId());
                msg.setNewState(cmd.getState());
                msg.setNewStateVersion(cmd.getStateVersion());
                try {
                    messageService.send(cmd.getAgentId(), msg);
                }
                catch (RuntimeException e) {
                    log.warn("Failed to resend state of command " + cmd.getId(), e);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Resent the state of " + missed.size() + " waiting agent commands");
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            log.warn("Failed to read the waiting agent commands", cause);
        }
    }
}
