/*
 * Takes one sample of agent usage per run: it counts agents whose status is ONLINE and agents the
 * request records count as in use, and saves each count as a new usage row tagged ONLINE or
 * RUNNING_DEPLOYMENTS. run opens a forced transaction and takes a cluster-wide HA lock so that
 * only one server samples at a time. It writes both rows and then commits. Any exception is logged
 * and swallowed, so a failed sample is lost rather than retried, and the calling thread keeps
 * running.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/** Track the number of agents online and running deployments
 */
public class AgentUsageCollector implements Runnable {

    private final Logger log = Logger.getLogger(AgentUsageCollector.class);
    /**
     * Configuration element to specify when first to run agent tracking.
     */
    public static final String AGENT_USAGE_DELAY = "com.torrotix.ds.rcl.tracking.delay";
    /**
     * Configuration element to specify the repetition interval of the tracking.
     */
    public static final String AGENT_USAGE_INTERVAL = "com.torrotix.ds.rcl.tracking.interval";
    /**
     * The lock for the agent usage tracking.
     *
     * <p>Uses the ID: <code>1d34091c-0192-ccb7-d4af-001cd7b89aab</code>
     */
    static final UUID AGENT_USAGE_GATHERING_LOCK =
            UUIDUtil.fromString("1d34091c-0192-ccb7-d4af-001cd7b89aab");

    @Override
    public void run() {
        try {
            TxManager txMan = UDTxManagerLookup.get();
            // forceEnd sits in a finally block, so the transaction is ended even when an exception
            // from the lock step or the counting skips the commit.
            txMan.forceBegin();
            try {
                getLockAndRun();
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
        }
        catch (Exception e) {
            log.error("Error occurred attempting to collect agent usage", e);
        }
    }

    private void getLockAndRun() {
        HALockManager lockManager = UDHALockManagerLookup.get();
        // The lock is created on every run before tryLock is called, so it exists the first time
        // any server tries to take it.
        lockManager.createLock(AGENT_USAGE_GATHERING_LOCK);
        // When tryLock returns false this run records nothing, and no sample exists for this
        // interval from this server.
        if (lockManager.tryLock(AGENT_USAGE_GATHERING_LOCK)) {
            try {
                gatherAndStoreUsage();
            }
            finally {
                lockManager.unlock(AGENT_USAGE_GATHERING_LOCK);
            }
        }
        else {
            log.debug("Cannot collect agent usage. Another server may already be collecting this information");
        }

    }

    private void gatherAndStoreUsage() {
        // Two separate rows are written, one per type, each stamped at its own creation, and both
        // commit or fail together in the enclosing transaction.
        trackAuthorizedAgentUsage();
        trackFloatingAgentUsage();
    }

    private void trackAuthorizedAgentUsage() {
        // A count of zero is still stored, so an interval with no agents online shows as 0 rather
        // than as a gap.
        int count = getAgentFactory().getAgentCountForStatus(Agent.AgentStatus.ONLINE);
        if (log.isDebugEnabled()) {
            log.debug("total online agents is " + count);
        }
        getAgentUsageFactory().createAgentUsage(WaterMarkType.ONLINE, count);
    }

    private void trackFloatingAgentUsage() {
        int count = getAgentRequestRecordFactory().getCountOfInUseAgents();
        if (log.isDebugEnabled()) {
            log.debug("total agents running deployments is " + count);
        }
        getAgentUsageFactory().createAgentUsage(WaterMarkType.RUNNING_DEPLOYMENTS, count);
    }

    private AgentUsageFactory getAgentUsageFactory() {
        return FactoryLookup.getAgentUsageFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }
}
