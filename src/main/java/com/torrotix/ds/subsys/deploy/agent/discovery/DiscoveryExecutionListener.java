/*
 * Base agent-command listener for discovery runs, holding the resource id and the command name.
 * When the agent reports success, failure or cancellation, it loads the DiscoveryExecutionRecord
 * whose id equals the command's id and sets the matching status, inside its own transaction and as
 * the system user. Subclasses call these handlers first and then do their own work in a separate
 * transaction. The record's setStatus adds the end time, deletes the auth token and sets or clears
 * the resource's failure flag.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandListener;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class DiscoveryExecutionListener implements AgentCommandListener {
    
    private static Logger log = Logger.getLogger(DiscoveryExecutionListener.class);
    
    private UUID resourceId;
    private String commandName;

    /**
     * Reads the resource id and command name from the record once; the listener keeps only these
     * two values.
     */
    public DiscoveryExecutionListener(DiscoveryExecutionRecord record) {
        resourceId = record.getResource().getId();
        commandName = record.getCommand().getName();
    }
    
    public DiscoveryExecutionListener(UUID resourceId, String commandName) {
        this.resourceId = resourceId;
        this.commandName = commandName;
    }
    
    public UUID getResourceId() {
        return resourceId;
    }
    
    public String getCommandName() {
        return commandName;
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                // The record is looked up by the agent command's id, so a command and its
                // execution record must share one id; a missing record ends in the catch below.
                DiscoveryExecutionRecord record = recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.SUCCESS);
            }
            finally {
                // The user is reset to the nobody user rather than null, and commit runs after
                // this reset.
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            // Throwable is caught, so any failure while marking the record is only logged and does
            // not reach the caller; end() still closes the transaction.
            log.error("Error completing discovery task", e);
        }
        finally {
            txman.end();
        }
    }
    
    
    
    @Override
    public void commandFailed(AgentCommand cmd) {
        // The error is logged before the transaction, so it appears even if the record cannot be
        // updated.
        log.error("Error running discovery on resource " + resourceId + " for command "
                + commandName + ". Check the log of the agent for more information.");
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record = recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.FAILURE);
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error failing discovery task", e);
        }
        finally {
            txman.end();
        }
    }
    
    
    @Override
    public void commandCanceled(AgentCommand cmd) {
        // Cancellation follows the same steps as failure but stores CANCELLED, which does not flag
        // the resource as failed.
        log.error("Discovery step for resource " + resourceId + " and command " + commandName + " was cancelled." );
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                DiscoveryExecutionRecordFactory recordFactory = getDiscoveryExecutionRecordFactory();
                DiscoveryExecutionRecord record = recordFactory.getExecutionRecordForId(cmd.getId());
                record.setStatus(DiscoveryExecutionRecord.DiscoveryExecutionStatus.CANCELLED);
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            txman.commit();
        }
        catch (Throwable e) {
            log.error("Error cancelling discovery task", e);
        }
        finally {
            txman.end();
        }
    }
    
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        // Only the resource id is set here; subclasses call this first and then add their command
        // type and continuations.
        cmd.setResourceId(resourceId);
    }
    
    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }

}
