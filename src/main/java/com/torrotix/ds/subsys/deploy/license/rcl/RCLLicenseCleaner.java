/*
 * Runs a background daemon thread that periodically releases floating agent licenses that should
 * no longer be held. Each pass first collects candidates inside one system-user transaction:
 * floating agents left without agent request records once invalid records are deleted, plus agents
 * whose IDs hold a floating license in RCL but are not in the licensed-agent list. After that
 * transaction ends, each candidate is unlicensed in its own transaction, so one failure does not
 * undo the others. start and stop are synchronized and guard the single worker thread.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseCleaner;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RCLLicenseCleaner implements LicenseCleaner {
    private final static Logger log = Logger.getLogger(RCLLicenseCleaner.class);
    /**
     * Amount of time to sleep between cleanup operations (milliseconds)
     */
    private final static long THREAD_SLEEP = Long.getLong("com.torrotix.ds.rcl.LicenseCleaner.sleep", 300000); // 5m
    private Thread thread;
    /**
     * Volatile because stop writes it on the caller's thread while the worker thread reads it.
     */
    private volatile boolean running;

    @Override
    public synchronized void start() {
        log.debug("Starting LicenseCleaner");

        // thread is never set back to null, so calling start again after stop still throws
        // IllegalStateException.
        if (thread == null) {
            running = true;
            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (running) {
                            log.debug("Cleaning up licenses...");

                            try {
                                cleanupLicenses();
                            } catch (Throwable t) {
                                log.error("Failed to cleanup authorized licences: " + t.getMessage(), t);
                            }

                            // The sleep sits outside the inner try, so an interrupt here leaves
                            // the loop through the outer catch instead of being logged as a
                            // cleanup failure.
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
        else {
            throw new IllegalStateException("LicenseCleaner already started");
        }
    }

    @Override
    public synchronized void stop() {
        if (thread == null) {
            throw new IllegalStateException("LicenseCleaner not started");
        }

        // Clearing the flag before interrupting covers both cases: a sleeping worker is woken by
        // the InterruptedException, and a worker in the middle of a pass stops at the next loop
        // check, or at the sleep, which throws at once because the interrupt flag is still set.
        running = false;
        thread.interrupt();

        try {
            // join blocks until any pass in progress finishes, so the worker is no longer running
            // when stop returns.
            thread.join();
        }
        catch (InterruptedException e) {
            log.debug("Stop interrupted", e);
            // Restores the caller's interrupt status, which the caught exception had cleared.
            Thread.currentThread().interrupt();
        }

        log.debug("LicenseCleaner stopped.");
    }

    /**
     * Package-private and runs on the caller's thread, so it can also be invoked directly outside
     * the timer loop.
     */
    void cleanupLicenses() {
        Set<UUID> invalidFloatingLicenseIds = new HashSet<>();
        Set<Agent> invalidFloatingAgents = new HashSet<>();
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // Collection runs as the system user; the inner finally clears the user even when a
            // query throws, before the transaction is ended.
            UserLookup.setUser(UserLookup.getSystemUser());
            try
            {
                // Delete invalid AgentRequestRecords
                getAgentRequestRecordFactory().deleteInvalidAgentRequestRecords();
                // Get all the Floating Agents which do not have ARR
                invalidFloatingAgents.addAll(getAgentFactory().getFloatingAgentsWithNoAgentRequestRecords());

                Set<UUID> licensedAgentIds = new HashSet<UUID>();
                List<Agent> licensedAgents = getAgentFactory().getAllLicensedAgents();
                for (Agent agent : licensedAgents) {
                    licensedAgentIds.add(agent.getId());
                }

                // Get all the agentIds which have FLOATING licenses from RCL
                invalidFloatingLicenseIds =
                        ((RCLLicenseUtil) LicenseServiceLookup.getLicenseUtil()).getIdsForCheckedOutFloatingLicenses();
                // Keep only the IDs of agents holding a floating license without being licensed agents
                invalidFloatingLicenseIds.removeAll(licensedAgentIds);
                invalidFloatingAgents.addAll(getAgentFactory().getAgentsForIds(new ArrayList<UUID>(invalidFloatingLicenseIds)));
            }
            finally {
                UserLookup.setUser(null);
            }
            txman.commit();
        } finally {
            txman.forceEnd();
        }
        // Unlicensing runs only after the collection transaction has committed and ended; if
        // collection throws, nothing is unlicensed in this pass.
        unlicenseFloatingAgentsWithoutAgentRequestRecord(invalidFloatingAgents);
    }

    private void unlicenseFloatingAgentsWithoutAgentRequestRecord(Set<Agent> invalidFloatingAgents) {
        TxManager txman = UDTxManagerLookup.get();
        for (Agent agent : invalidFloatingAgents) {
            txman.forceBegin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try
                {
                    // Each agent is loaded again by ID in the new transaction's session, because
                    // the instances collected earlier belong to a session that has already ended.
                    agent = (Agent)txman.getSession().get(Agent.class, agent.getId());
                    if(log.isDebugEnabled()) {
                        log.debug("Unlicensing agent: " + agent.getName());
                    }
                    ((RCLLicenseUtil)LicenseServiceLookup.getLicenseUtil()).unlicenseFloatingAgent(agent);
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            } catch (Exception e) {
                log.error("Unable to unlicense agent: " + agent.getName() + " : " + e.getMessage(), e);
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
