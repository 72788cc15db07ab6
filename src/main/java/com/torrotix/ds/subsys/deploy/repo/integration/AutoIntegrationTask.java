/*
 * Periodic timer job that starts automatic version imports for components. Each run first passes a
 * locking gate and a maintenance-mode check. It then starts pending execution records whose agents
 * have become idle, and then scans every component flagged for auto import. For each such
 * component it creates a record and starts it at once if its agent is free. Every unit of work
 * runs in its own forced transaction. A failure is reported after that transaction ends, so one
 * bad component or record never blocks the others.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord.SourceConfigExecutionStatus;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.synchronization.AutoIntegrationLocking;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.Objects;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Checks for configs that want to run auto integrations, checks if the configs are running on idle agents, then 
 * kicks off integrations on those that are.
 */
final class AutoIntegrationTask extends TimerTask {
    private static final Logger log = Logger.getLogger(AutoIntegrationTask.class);
    
    private final ComponentFactory componentFactory;
    private final SourceConfigExecutionRecordFactory sourceConfigExecutionRecordFactory;
    private final AutoIntegrationLocking locking;
    
    /**
     * Production constructor that wires the shared factories from FactoryLookup. The
     * package-private overload lets other collaborators be passed in instead.
     */
    AutoIntegrationTask() {
        this(FactoryLookup.getComponentFactory(), FactoryLookup.getSourceConfigExecutionRecordFactory(),
                new AutoIntegrationLocking());
    }
    
    AutoIntegrationTask(ComponentFactory componentFactory,
            SourceConfigExecutionRecordFactory sourceConfigExecutionRecordFactory, AutoIntegrationLocking locking) {
        this.componentFactory = componentFactory;
        Objects.requireNonNull(componentFactory);
        this.sourceConfigExecutionRecordFactory = sourceConfigExecutionRecordFactory;
        Objects.requireNonNull(sourceConfigExecutionRecordFactory);
        this.locking = locking;
        Objects.requireNonNull(locking);
    }
    
    @Override
    public void run() {
        try {
            // The locking object decides whether this run may go ahead; when it says no, the run
            // ends without touching the database.
            if (!locking.isTimetoRunAutoIntegration()) {
                return;
            }
            if (SystemConfiguration.getInstance().checkMaintenanceMode(
                        "Automatic Version Import skipped while in maintenance mode", false)) {
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("Scanning for automatic integration opportunities");
            }
    
            // Records already waiting on agents that are now free are started before new records
            // are created. A record made later in this same run is started directly by
            // runAutoIntegration and is not picked up here.
            startIntegrationTasksOnIdleAgents();
            List<Component> components = getComponentsForAutoImport();
            
            // Each component gets its own transaction inside runAutoIntegration, so an error on
            // one component is recorded and the loop carries on.
            for (Component component : components) {
                runAutoIntegration(component);
            }
        } catch (Throwable t) {
            // Never let the exception kill the timer thread, so we catch and log it here.
            log.error(t, t);
        }
    }
    
    /**
     * Works on one component in a fresh transaction. If an integration is already scheduled, the
     * component is left alone. Otherwise a record is created on the chosen agent and is sent only
     * if that agent is not running another source config.
     */
    private void runAutoIntegration(Component component) {
        Throwable integrationError = null;
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Checking component %s for new versions", component));
                }
                if (!isIntegrationScheduled(component)) {
                    
                    Agent agent = getIntegrationAgent(component);
                    // The record is created whether or not the agent is idle. When the agent is
                    // busy, only the start is skipped, and the record stays behind for
                    // startIntegrationTasksOnIdleAgents to consider on a later run.
                    SourceConfigExecutionRecord record = createRecord(component, agent);
                    if (isAgentIdle(agent.getId())) {
                        startIntegrationTask(record);
                    }
                }
                // On any throwable this commit is skipped, the error is captured, and forceEnd
                // still closes the transaction.
                txman.commit();
            }
            catch (Throwable t) {
                integrationError = t;
            }
            finally {
                txman.forceEnd();
            }
        }
        finally {
            // The failure is handled only after forceEnd, so setIntegrationFailed can open its own
            // clean transaction.
            if (integrationError != null) {
                setIntegrationFailed(component, integrationError);
            }
        }
    }


    /**
     * Reads the component list in a short transaction that commits before returning. The entities
     * are then used across the separate per-component transactions that follow.
     */
    private List<Component> getComponentsForAutoImport() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            List<Component> result = componentFactory.getComponentsForAutoImport();
            
            txman.commit();
            
            return result;
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Picks an agent on which to run the specified component's integration config.
     */
    private Agent getIntegrationAgent(Component component) {

        return SourceConfigExecutionService.getInstance().getIntegrationAgent(component);
    }
    
    private boolean isIntegrationScheduled(Component component) {
        return getSourceConfigExecutionRecordFactory().isSourceConfigScheduled(component);
    }
    
    private SourceConfigExecutionRecord createRecord(Component component, Agent agent) {
        return getSourceConfigExecutionRecordFactory().createSourceConfigExecutionRecord(
                "Automatic Version Import", component, agent, UserLookup.getVersionImportUser());
    }

    /**
     * Works in two phases. First it fetches the candidate records in one transaction and closes
     * it. Then each record is handled in its own transaction, so a failure on one record does not
     * roll back the others.
     */
    protected void startIntegrationTasksOnIdleAgents() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();

        txman.forceBegin();
        List<SourceConfigExecutionRecord> records;
        try {
            records = factory.getNextExecutionRecordsForIdleAgents();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        

        if (log.isDebugEnabled()) {
            log.debug(String.format("%d idle integration agent(s) detected", records.size()));
        }

        for (SourceConfigExecutionRecord r : records) {
            Throwable integrationError = null;
            // Stays null until the record's component has been read. If that read itself fails,
            // setIntegrationFailed sees null and does nothing.
            Component component = null;
            try {
                txman.forceBegin();
                try {
                    component = r.getComponent();
                    // Idleness is checked again because other records may have started on this
                    // agent since the list was read.
                    if (isAgentIdle(r.getAgentId())) {
                        if (log.isDebugEnabled()) {
                            log.debug("Kicking autointegration: " + r.getId());
                        }

                        // The record is reloaded inside the new transaction so its status is
                        // current. A record that has disappeared comes back null and is skipped.
                        // Only records still WAITING are started, so one that is already EXECUTING
                        // is not sent a second time.
                        r = reload(r);

                        if (r != null && r.getStatus().equals(SourceConfigExecutionStatus.WAITING)) {
                            startIntegrationTask(r);
                        }
                    }

                    txman.commit();
                }
                catch (Throwable t) {
                    integrationError = t;
                }
                finally {
                    txman.forceEnd();
                }
            }
            finally {
                if (integrationError != null) {
                    setIntegrationFailed(component, integrationError);
                }
            }
        }
    }

    /**
     * Only the first failure after a successful attempt is logged at error level and marks the
     * component as integration-failed. While the flag stays set, later failures are logged at
     * debug level only. The component is reloaded so that the flag is set on an instance read in
     * this transaction. A failure to save the flag is only warned about and never propagates.
     */
    private void setIntegrationFailed(Component component, Throwable error) {
        if (component == null) {
            return;
        }
        if (component.isIntegrationFailed()) {
            log.debug("Error running autointegration task on component: " + component.getName(), error);
        }
        else {
            log.error(String.format("Error running autointegration task on component %s. Subsequent "
                    + "errors will be logged at debug level until a successful integration attempt.",
                    component.getName()), error);
            
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                Component reloaded = reload(component);
                if (reloaded != null) {
                    reloaded.setIntegrationFailed(true);
                }
                txman.commit();
            }
            catch (Throwable t2) {
                log.warn(String.format("Unable to mark %s as having a failed integration.", component.getName()), t2);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    private void startIntegrationTask(SourceConfigExecutionRecord record) throws Exception {
        // The status change is written by the caller's commit, which comes after
        // sendSourceConfigTask returns. If sending throws, that commit is skipped.
        record.setStatus(SourceConfigExecutionStatus.EXECUTING);
        SourceConfigExecutionService.getInstance().sendSourceConfigTask(record);
    }
    
    private SourceConfigExecutionRecord reload(SourceConfigExecutionRecord record) {
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        return factory.getExecutionRecordForIdWithoutSecurity(record.getId());
    }
    
    private Component reload(Component component) {
        return componentFactory.getComponentForIdWithoutSecurity(component.getId());
    }
    
    /**
     * An agent counts as idle when the factory reports no source config running on it.
     */
    private boolean isAgentIdle(UUID agentId) {
        return !getSourceConfigExecutionRecordFactory().isSourceConfigRunningOnAgent(agentId);
    }
    
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return sourceConfigExecutionRecordFactory;
    }
}
