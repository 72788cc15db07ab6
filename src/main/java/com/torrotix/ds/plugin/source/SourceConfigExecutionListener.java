/*
 * Records the end of a source config plugin task on an agent: when its agent command succeeds,
 * fails or is cancelled, the execution record whose id equals the command id gets the matching
 * status. Each handler follows the same order. It opens a transaction and switches to the system
 * user. It queues work that later receives the record's agent through a one-element array. It then
 * loads the record and sets its status, commits, and clears the user. Every Throwable is logged
 * and swallowed, and the transaction is always ended. The queued work passes the agent to
 * SourceConfigExecutionService.checkForNextSourceConfig.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;

/**
 * Listens for the completion, failure, or cancellation of source config plugin tasks
 */
public class SourceConfigExecutionListener implements AgentCommandListener {


    /**
     * Log
     */
    private static Logger log = Logger.getLogger(SourceConfigExecutionListener.class);


    /**
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#addStateToAgentCommand(com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#commandSucceeded(com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandSucceeded(AgentCommand cmd) {
        if (log.isTraceEnabled()) {
            log.trace("commandSucceeded("+cmd.getId()+")");
        }

        // The factory and the transaction manager are looked up on every call; nothing is kept in
        // fields apart from the logger.
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        SourceConfigExecutionRecord record = null;
        TxManager txman = UDTxManagerLookup.get();

        // begin() sits outside the try so that the finally block's end() pairs with it even when a
        // later step throws.
        txman.begin();
        try {
            // Runs as the system user so the record lookup and the status change do not depend on
            // a caller's permissions; the finally block sets the user back to null rather than to
            // a previous user.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // A one-element array lets the anonymous Runnable read an agent assigned later,
                // since captured locals must be effectively final.
                final Agent[] agent = new Agent[1];
                // The work is queued before the record is loaded, so it is already registered when
                // the record is missing or the lookup throws; agent[0] is read when the work runs,
                // not here.
                txman.queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        SourceConfigExecutionService.getInstance().checkForNextSourceConfig(agent[0]);
                    }
                });

                // The agent command id doubles as the record id; the record's getDialogueId
                // returns that same id.
                record = factory.getExecutionRecordForId(cmd.getId());

                // With no matching record an error is logged, the commit still runs and agent[0]
                // stays null for the queued work.
                if (record == null) {
                    log.error("Received a plugin completed event which did not match to a source config execution record: " + cmd.getId());
                }
                else {
                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        // getAgent resolves the agent through the agent factory on each call, so
                        // this trace path costs an extra lookup.
                        Agent agn = record.getAgent();
                        msgBdr.append("Setting success status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName()).append("(").append(agn.getId().toString()).append(")")
                            .append("]");
                        log.trace(msgBdr.toString());
                    }
                    // Beyond storing SUCCESS, setStatus stamps the end time, deletes the record's
                    // auth token and queues a post-commit update that clears the component's
                    // integration-failed flag.
                    record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.SUCCESS);
                    agent[0] = record.getAgent();
                }

                // The commit persists the status and lets the transaction manager run the work
                // queued by this method and by setStatus.
                txman.commit();

                if (log.isTraceEnabled()) {
                    log.trace("After commiting sourceconfig record: id="+cmd.getId()+" found="+(record != null));
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        catch (Throwable e) {
            if (log.isTraceEnabled() && record != null) {
                log.trace("Error finishing source config record: " + record.getDialogueId());
            }

            log.error("Error completing plugin task", e);
        }
        finally {
            // end() always runs, whether the commit succeeded or an exception was caught.
            txman.end();
        }
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#commandFailed(com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandFailed(AgentCommand cmd) {
        if (log.isTraceEnabled()) {
            log.trace("commandFailed("+cmd.getId()+")");
        }

        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                final Agent[] agent = new Agent[1];
                // The follow-up work is queued through a second UDTxManagerLookup.get() call
                // rather than through txman.
                UDTxManagerLookup.get().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        SourceConfigExecutionService.getInstance().checkForNextSourceConfig(agent[0]);
                    }
                });

                if (log.isTraceEnabled()) {
                    log.trace("Getting SourceConfigExecutionRecord for Dialogue: "+cmd.getId());
                }

                // Unlike commandSucceeded, a missing record is not logged as an error; the
                // transaction simply commits with nothing changed.
                SourceConfigExecutionRecord record = factory.getExecutionRecordForId(cmd.getId());
                if (record != null) {
                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        Agent agn = record.getAgent();
                        msgBdr.append("Setting failed status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName()).append("(").append(agn.getId().toString()).append(")")
                            .append("]");
                        log.trace(msgBdr.toString());
                    }
                    // FAILURE also makes setStatus queue work that marks the component's
                    // integration as failed.
                    record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE);
                    agent[0] = record.getAgent();
                }

                txman.commit();

                if (log.isTraceEnabled()) {
                    log.trace("After commiting sourceconfig record: id="+cmd.getId()+" found="+(record != null));
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        catch (Throwable e) {

            log.error("Error failing plugin task", e);
        }
        finally {
            txman.end();
        }
    }

    /**
     * @see com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener#commandCanceled(com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand)
     */
    @Override
    public void commandCanceled(AgentCommand cmd) {
        if (log.isTraceEnabled()) {
            log.trace("commandCanceled("+cmd.getId()+")");
        }

        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        SourceConfigExecutionRecord record = null;
        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                final Agent[] agent = new Agent[1];
                UDTxManagerLookup.get().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        SourceConfigExecutionService.getInstance().checkForNextSourceConfig(agent[0]);
                    }
                });

                if (log.isTraceEnabled()) {
                    log.trace("Getting SourceConfigExecutionRecord for Dialogue: "+cmd.getId().toString());
                }

                // Same lookup by command id as in the other two handlers.
                record = factory.getExecutionRecordForId(cmd.getId());
                if (record != null) {
                    if (log.isTraceEnabled()) {
                        StringBuilder msgBdr = new StringBuilder();
                        Agent agn = record.getAgent();
                        msgBdr.append("Setting cancelled status for record: [")
                            .append("record:").append(record.toString()).append(",")
                            .append("agent:").append(agn.getName()).append("(").append(agn.getId().toString()).append(")")
                            .append("]");
                        log.trace(msgBdr.toString());
                    }
                    // CANCELLED stamps the end time and deletes the token, but the queued
                    // component update leaves the integration-failed flag unchanged for this
                    // status.
                    record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.CANCELLED);
                    agent[0] = record.getAgent();
                }
            }
            finally {
                UserLookup.setUser(null);
            }

            // Here the commit runs after the inner finally has already cleared the user, whereas
            // the other two handlers commit while still running as the system user.
            txman.commit();

            if (log.isTraceEnabled()) {
                log.trace("After commiting sourceconfig record: id="+cmd.getId()+" found="+(record != null));
            }
        }
        catch (Throwable e) {

            log.error("Error cancelling plugin task", e);
        }
        finally {
            txman.end();
        }
    }


    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

}
