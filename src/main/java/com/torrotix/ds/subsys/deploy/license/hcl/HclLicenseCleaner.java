/*
 * Runs a background daemon thread that periodically gives back agent licenses that are no longer
 * needed. Each pass deletes invalid agent request records and collects the floating agents left
 * without any, inside one system-user transaction; after that transaction ends, each of those
 * agents is unlicensed in its own transaction, so one failure does not undo the others. start and
 * stop are synchronized and guard the single worker thread.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class HclLicenseCleaner implements LicenseCleaner {
    private final static Logger log = Logger.getLogger(HclLicenseCleaner.class);
    /**
     * Amount of time to sleep between cleanup operations (milliseconds)
     */
    private final static long THREAD_SLEEP = Long.getLong("com.torrotix.ds.hcl.LicenseCleaner.sleep", 300000); // 5m
    private Thread thread;
    private volatile boolean running;

    @Override
    public synchronized void start() {
        log.debug("Starting LicenseCleaner");

        if (thread != null) {
            throw new IllegalStateException("LicenseCleaner already started");
        }
        running = true;
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (running) {
                        try {
                            cleanupLicenses();
                        }
                        catch (Throwable t) {
                            log.error("Failed to cleanup licenses: " + t.getMessage(), t);
                        }
                        Thread.sleep(THREAD_SLEEP);
                    }
                }
                catch (InterruptedException e) {
                    // interrupted by stop(), end the thread
                }
            }
        };
        thread.setName("LicenseCleaner");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stop() {
        if (thread == null) {
            throw new IllegalStateException("LicenseCleaner not started");
        }
        running = false;
        thread.interrupt();
        try {
            thread.join();
        }
        catch (InterruptedException e) {
            log.debug("Stop interrupted", e);
            Thread.currentThread().interrupt();
        }
        log.debug("LicenseCleaner stopped.");
    }

    void cleanupLicenses() {
        Set<Agent> agentsToUnlicense = new HashSet<>();
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                getAgentRequestRecordFactory().deleteInvalidAgentRequestRecords();
                agentsToUnlicense.addAll(getAgentFactory().getFloatingAgentsWithNoAgentRequestRecords());
            }
            finally {
                UserLookup.setUser(null);
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        for (Agent agent : agentsToUnlicense) {
            txman.forceBegin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    // Loaded again in this transaction's session; the collected instance belongs
                    // to the session that has ended.
                    agent = (Agent) txman.getSession().get(Agent.class, agent.getId());
                    if (agent != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unlicensing agent: " + agent.getName());
                        }
                        LicenseServiceLookup.getLicenseUtil().unlicenseAgent(agent);
                    }
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            catch (Exception e) {
                log.error("Unable to unlicense agent: " + e.getMessage(), e);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }
}
