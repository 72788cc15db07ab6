/*
 * Handles all license and unlicense requests for one agent license feature on a single background
 * thread, and keeps the RCL checkout count in step with the number of licensed agents. Callers put
 * operations on a bounded queue. In each round, collectOperations gathers deferred and queued work
 * and dedupeOperations keeps the latest operation per agent. determineTotalLicensesNeeded then
 * computes a target count, the MultiLicenseRCLConnection is asked to reach it, and
 * affectOperations writes the licensed flags to the database. Requests that cannot be met become
 * deferredOperations for the next round. start must run once before any operation is processed,
 * and stop checks every license back in.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.authorized;

import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.rcl.MultiLicenseRCLConnection;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Service is used to parcel out Authorized and Floating Agent licenses
 * Any request from outside the service for a license or unlicense must come through this class.
 *
 * Queued operations are processed on a single service thread.
 *
 */
public class AuthorizedAgentLicenseService  {
    private static final Logger log = Logger.getLogger(AuthorizedAgentLicenseService.class);

    /**
     * The pause between rounds defaults to 1000 ms and can be changed through the system property.
     */
    private static final long THREAD_SLEEP = Long.getLong("com.torrotix.ds.subsys.license.authorized.serviceThreadSleep",
                    1000); // time in milliseconds between servicing rounds

    /**
     * The wait defaults to 300000 ms, five minutes. After an empty wait the round still runs with
     * no operations, so the license target is worked out again from the database even when nothing
     * was requested.
     */
    private static final long QUEUE_POLL_TIMEOUT = Long.getLong("com.torrotix.ds.subsys.license.authorized.serviceQueuePollTimeout",
                    300000); // poll timeout. every 5 minutes check to make sure leftover licenses are removed

    /**
     * Capacity of the operation queue, 100000 pending operations by default.
     */
    private static final int MAX_OP_QUEUE_SIZE = Integer.getInteger("com.torrotix.ds.subsys.license.authorized.serviceMaxOpQueueSize",
                    100000);

    private Thread thread;
    /**
     * volatile so the loop sees the false written by stop without taking a lock.
     */
    private volatile boolean running;

    private UCDAgentLicenseType allowedType;
    private BlockingQueue<LicensingOperation> licensingOperationsToDo;
    /**
     * Operations carried into the next round; each round replaces the whole list with the
     * operations it could not resolve.
     */
    private List<LicensingOperation> deferredOperations;
    private MultiLicenseRCLConnection connection;
    /**
     * Chooses the z/OS variant both for the feature string and for counting licensed agents in the
     * database.
     */
    private boolean isZType;
    private String featureString;

    public AuthorizedAgentLicenseService(UCDAgentLicenseType type, boolean isZtype) {
        // The connection is keyed by the feature string and the server id, and the same feature
        // string is kept for log messages.
        this(type, new MultiLicenseRCLConnection(type.getFeatureString(isZtype), SystemConfiguration.getInstance().getServerId()), isZtype, type.getFeatureString(isZtype));
    }

    AuthorizedAgentLicenseService(final UCDAgentLicenseType type, MultiLicenseRCLConnection connection, final boolean isZtype, String featureString) {
        this.allowedType = type;
        this.licensingOperationsToDo = new LinkedBlockingQueue<>(MAX_OP_QUEUE_SIZE);
        this.deferredOperations = new ArrayList<>();
        this.connection = connection;
        this.isZType = isZtype;
        this.featureString = featureString;
    }

    /**
     * starts the service. no queued operations will be processed until this is started
     */
    public synchronized void start() {
        log.debug("Starting AuthorizedAgentLicenseService");
        // A second start throws. stop never clears the thread field, so a stopped service cannot
        // be started again.
        if (this.thread != null) {
            throw new IllegalStateException("AuthorizedAgentLicenseService already started");
        }
        this.running = true;
        this.thread = new Thread(() -> {
            try {
                while (running) {
                    try {
                        // Any failure other than an interrupt is logged, and the loop goes on
                        // after the usual sleep, so one bad round does not end the service.
                        serviceAllLicenseRequests();
                    } catch (InterruptedException e) {
                        // Interrupts are rethrown to the outer catch, which lets the thread end.
                        throw e;
                    } catch (Throwable t) {
                        log.error("Unexpected error while trying to service licensing requests: " +
                                        t.getMessage(), t);
                    }
                    Thread.sleep(THREAD_SLEEP);
                }
            }
            catch (InterruptedException e) {
                // interrupted by stop(); let the thread end
            }
        });
        this.thread.setName("AuthorizedAgentLicenseService-"+connection.getFeatureName());

        // A daemon thread does not keep the JVM alive.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * stops the service thread and checks in all agent licenses
     */
    public synchronized void stop() {

        //bypass the thread and change the license number
        try {
            // Runs on the caller's thread before the service thread is stopped, and runs even when
            // the service was never started; a failure is only logged.
            connection.attemptToChangeLicenseNumber(0);
        } catch (LicenseException e) {
            log.error("Failed to checkin agent licenses on stop.", e);
        }

        if (this.thread == null) {
            throw new IllegalStateException("AuthorizedAgentLicenseService not started");
        }
        this.running = false;
        // The interrupt wakes the thread from poll, take or sleep, so it ends without waiting out
        // the five-minute poll.
        thread.interrupt();

        try {
            // Waits until the service thread has finished its current round.
            this.thread.join();
        }
        catch (InterruptedException e) {
            log.debug("Stop interrupted", e);
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }

        log.debug("AuthorizedAgentLicenseService stopped.");
    }

    /**
     * adds an operation to the queue. each queued operation will be performed at an interval dependant on System Property
     * @param agentId id of the agent to license or unlicense
     * @param license true if this agent should be licensed
     */
    public void queueLicenseAgentOperation(UUID agentId, boolean license) {
        // Only queues the request; the agent's licensed flag changes later on the service thread.
        // If another operation for the same agent is queued before then, only the later one takes
        // effect.
        if (license) {
            queueOperation(new LicenseAgentOperation(agentId));
        } else {
            queueOperation(new UnlicenseAgentOperation(agentId));
        }
    }

    /**
     * this method is ran on a thread and is what iterates over the actions to take.
     * @throws InterruptedException Throws InterruptedExceptions so the service thread can stop
     */
    protected void serviceAllLicenseRequests() throws InterruptedException {
        List<LicensingOperation> actionableOperations = collectOperations();
        // The operations left over replace deferredOperations, so they are retried first in the
        // next round.
        this.deferredOperations = serviceLicenseRequests(actionableOperations);
    }

    /**
     * Call from {@link #serviceAllLicenseRequests()} to manage these operations.
     * @param operations the operations to perform
     * @return a list of operations that could not be resolved and are deferred to the next run
     */
    protected List<LicensingOperation> serviceLicenseRequests(List<LicensingOperation> operations) {
        List<LicensingOperation> actionableOperations = dedupeOperations(operations);
        int licensesNeeded = determineTotalLicensesNeeded(actionableOperations);
        int licensesAchieved;
        try {
            // The connection reports how many licenses it holds after the change, and a
            // LicenseException counts as zero, which sends the round into the shortfall handling
            // below.
            licensesAchieved = this.connection.attemptToChangeLicenseNumber(licensesNeeded);
        } catch (LicenseException e) {
            licensesAchieved = 0;
            log.info("Unexpected exception while checking out " + featureString + " licenses:", e);
        }

        // Example: 10 agents already licensed and 3 new license requests give a target of 13; if
        // only 11 are obtained, the 2 latest LICENSE operations are removed and their agents
        // unlicensed.
        if (licensesAchieved < licensesNeeded) {
            log.info(String.format("Could not check out enough licenses. Some agents may not be able to be licensed. (type: %s, needed: %s, achieved: %s)", featureString, licensesNeeded, licensesAchieved));

            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                // The license error flag is set in its own transaction and committed only if the
                // setter succeeds.
                SystemConfiguration.getInstance().setLicenseError(true);
                txman.commit();
            }
            finally {
                txman.end();
            }

            removeExcessLicenseOperations(actionableOperations, licensesNeeded - licensesAchieved);
        }

        return affectOperations(actionableOperations, licensesAchieved);
    }

    /**
     * appends op to the queue where it will be processed by  {@link #serviceAllLicenseRequests()}
     * @param op the operation to be queued
     */
    private void queueOperation(LicensingOperation op) {
        // BlockingQueue.add throws IllegalStateException when the queue is full, so callers fail
        // rather than wait.
        this.licensingOperationsToDo.add(op);
    }

    /**
     * Iterates through the provided operations list and removes up to numberToRemove extraneous {@link LicenseAgentOperation}'s
     * and unlicenses the corresponding agent. Use this method when there are not enough licenses to distribute
     * @param operations the list to be modified. {@link LicenseAgentOperation}'s are removed starting from the end.
     * @param numberToRemove the number of {@link LicenseAgentOperation}'s to remove and agents to unlicense
     */
    private void removeExcessLicenseOperations(List<LicensingOperation> operations, int numberToRemove) {
        int leftToRemove = numberToRemove;
        // The walk runs backwards, so the most recently queued LICENSE requests are the ones
        // dropped; UNLICENSE entries are passed over and kept. Removing at index i is sound
        // because i only moves to lower indexes.
        int i = operations.size();

        while (leftToRemove > 0 && i > 0) {
            i--;
            LicensingOperation op = operations.get(i);
            if (op.getType() == LicensingOperation.Type.LICENSE) {
                operations.remove(i);
                logFailure(op, "Not enough licenses could be checked out to license this agent.");
                leftToRemove--;
                // unlicense agent
                TxManager txman = UDTxManagerLookup.get();
                txman.begin();

                // Grab the current user.
                SecurityUser user = UserLookup.getUser();
                try {
                    // Set system user as current user.
                    UserLookup.setUser(UserLookup.getSystemUser());

                    Agent agentToUnlicense = getAgentFactory().getAgentForId(op.getAgentId());
                    log.warn("Unlicensing: " + agentToUnlicense.toString());
                    agentToUnlicense.unlicense();
                    txman.commit();

                } finally {
                    UserLookup.setUser(user);
                    txman.end();
                }
            }
        }
    }

    /**
     * gathers the list of operations to perform. This list will be the previously deferred operations plus any that are in the queue.
     * @throws InterruptedException Throws InterruptedExceptions so the service thread can stop
     * @return the list of operations to perform
     */
    private List<LicensingOperation> collectOperations() throws InterruptedException {
        List<LicensingOperation> operations = new ArrayList<>();

        // When deferred work exists the queue is not waited on, so a retry round starts right
        // after the sleep rather than after the poll timeout.
        if (!deferredOperations.isEmpty()) {
            //take over all deferred operations
            for (LicensingOperation operation : deferredOperations) {
                operations.add(operation);
            }
        }
        else {
            //if we have nothing deferred, wait up to the poll timeout for something
            LicensingOperation firstOp = licensingOperationsToDo.poll(QUEUE_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
            if (firstOp != null) {
                operations.add(firstOp);
            }
        }

        //drain whatever else is queued
        while (!licensingOperationsToDo.isEmpty()) {
            LicensingOperation op = licensingOperationsToDo.take();
            operations.add(op);
        }
        return operations;
    }

    /**
     * Takes a list of operations and dedupes them by agentID, dropping VALIDATE operations.
     * Later operations will supersede earlier ones.
     * @param operations the list of operations to deduplicate and filter
     * @return the deduped and filtered list
     */
    private List<LicensingOperation> dedupeOperations(List<LicensingOperation> operations) {
        // LinkedHashMap keeps the position where an agent id first appeared, while put replaces
        // its value. Example: [LICENSE a, LICENSE b, UNLICENSE a] becomes [UNLICENSE a, LICENSE
        // b].
        LinkedHashMap<UUID, LicensingOperation> actionableOperations = new LinkedHashMap<>();
        for (LicensingOperation op : operations) {
            // VALIDATE operations only serve to start a round, so they are dropped here, before
            // any code reads agent ids.
            if (op.getType() == LicensingOperation.Type.VALIDATE) {
                //VALIDATE operations have no agent id
                continue;
            }

            UUID agentId = op.getAgentId();
            if (actionableOperations.containsKey(agentId)) {
                // The operation being replaced is logged as failed.
                logFailure(actionableOperations.get(agentId), "Another operation for that agent was submitted before this one could be processed");
            }
            actionableOperations.put(agentId, op);
        }

        List<LicensingOperation> result = new ArrayList<>();
        for (LicensingOperation operation : actionableOperations.values()) {
            result.add(operation);
        }
        return result;
    }

    /**
     *
     * @param operations the operations to be performed
     * @return the total number of liceses that should be checked out if all operations succeed
     *
     */
    private int determineTotalLicensesNeeded(Collection<LicensingOperation> operations) {
        List<UUID> agentIds = new ArrayList<>();
        for (LicensingOperation op : operations) {
            agentIds.add(op.getAgentId());
        }

        List<Agent> agents;
        Integer alreadyLicensedAgentsCount;
        TxManager txman = UDTxManagerLookup.get();
        // Agents are loaded and the licensed count read in one transaction that is ended without a
        // commit.
        txman.begin();
        try {
            agents = getAgentFactory().getAgentsForIds(agentIds);

            alreadyLicensedAgentsCount = getAgentFactory().getNumberOfAgentsWithLicense(allowedType, false, isZType).intValue();
        }
        finally {
            txman.end();
        }

        Map<UUID, Agent> agentIndex = indexAgentsById(agents);

        int delta = 0;
        for (LicensingOperation op : operations) {
            Agent agent = agentIndex.get(op.getAgentId());
            LicensingOperation.Type opType = op.getType();

            // Only real state changes count: LICENSE on an unlicensed agent adds one, UNLICENSE on
            // a licensed agent that is not deleted subtracts one, and repeats add nothing.
            // Example: 5 licensed, two LICENSE on unlicensed agents and one UNLICENSE on a
            // licensed agent give 5 + 2 - 1 = 6.
            if (!agent.isLicensed() && opType ==  LicensingOperation.Type.LICENSE) {
                // we are not yet licensed, and we need a license
                delta++;
            }
            else if (agent.isLicensed() && opType == LicensingOperation.Type.UNLICENSE) {
                // deleted agents do not free up a license here
                if (!agent.isDeleted()) delta--;
            }
        }
        // Clamped at zero, so the connection is never asked for a negative number.
        return Math.max(alreadyLicensedAgentsCount + delta, 0);
    }

    /**
     *
     * @param operations the operations we are affecting
     * @param numberCheckedOut the number of licenses that we were able to obtain from rcl
     * @return the LICENSE operations that could not be resolved with the checked out licenses.
     *  Unlicensing agents will be affected immediately via agentFactory.setLicensed(). A new validate operation
     *  is added to the result when checked out licenses are left over.
     */
    private List<LicensingOperation> affectOperations(Collection<LicensingOperation> operations, int numberCheckedOut) {
        List<UUID> agentIds = new ArrayList<>();
        List<LicensingOperation> addLicenseOperations = new ArrayList<>();
        List<UUID> unlicenseAgentIds = new ArrayList<>();
        List<LicensingOperation> unlicenseOperations = new ArrayList<>();
        List<LicensingOperation> unresolvedOperations = new ArrayList<>();

        //separate the operations by UNLICENSE and LICENSE types, and grab the agent ids to gather from the database
        for (LicensingOperation operation : operations) {
            UUID agentId = operation.getAgentId();
            agentIds.add(agentId);
            // Only LICENSE and UNLICENSE reach this point after dedupe, and the ids of both kinds
            // are collected for the reload below.
            if (operation.getType() == LicensingOperation.Type.LICENSE) {
                // these are unresoved and will be handled further down
                addLicenseOperations.add(operation);
            }
            else if (operation.getType() == LicensingOperation.Type.UNLICENSE) {
                // these will always succeed and so we can log them.
                unlicenseOperations.add(operation);
                unlicenseAgentIds.add(operation.getAgentId());
            }
        }

        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            if (log.isTraceEnabled()) {
                log.trace("Setting the following agents to unlicensed: " + unlicenseAgentIds.toString());
            }
            // Unlicensing is committed first, in its own transaction, so the count read below
            // already leaves those agents out and their slots can go to waiting requests.
            getAgentFactory().setLicensed(unlicenseAgentIds, false);
            txman.commit();
        }
        finally {
            txman.end();
        }
        logSuccess(unlicenseOperations);

        List<LicensingOperation> successfulOperations = new LinkedList<>();

        txman.begin();
        int runningTotal;
        try {
            //recheck license counts for LICENSE agents and license them while there is room.
            //Previously licensed agents count as successful.
            List<Agent> agents = getAgentFactory().getAgentsForIds(agentIds);
            //get the current count of licensed agents. Here we try to put in licenses where we can.
            runningTotal = getAgentFactory().getNumberOfAgentsWithLicense(allowedType, false, isZType).intValue();

            Map<UUID, Agent> agentIndex = indexAgentsById(agents);

            // iterate through all agents we want to license to up the runningTotal and create
            // list of all agents that need a new license
            List<UUID> agentsToUpdate = new ArrayList<>();
            for (LicensingOperation operation : addLicenseOperations) {
                UUID candidateId = operation.getAgentId();
                Agent candidate = agentIndex.get(candidateId);

                // Agents already licensed succeed without taking a slot. The others are licensed
                // in queue order while runningTotal is below numberCheckedOut, and the rest are
                // returned unresolved. Example: 6 checked out and 5 licensed means the first
                // unlicensed candidate gets a license and the second waits.
                if (candidate.isLicensed()) {
                    successfulOperations.add(operation);
                }
                else if (runningTotal < numberCheckedOut) {
                    agentsToUpdate.add(candidateId);
                    runningTotal++;
                    successfulOperations.add(operation);
                }
                else {
                    unresolvedOperations.add(operation);
                }
            }

            //we want to move all affected agents to LICENSED in one transaction

            if (log.isTraceEnabled()) {
                log.trace("Setting the following agents to licensed: " + agentsToUpdate.toString());
            }
            // All new licensed flags are written and committed together in one transaction.
            getAgentFactory().setLicensed(agentsToUpdate, true);
            txman.commit();
        }
        finally {
            txman.end();
        }
        logSuccess(successfulOperations);

        // More licenses are held than licensed agents. The VALIDATE added to the deferred list
        // makes the next round start without waiting on the queue and recompute the target, for
        // example when 8 are checked out but only 6 are used.
        if (runningTotal < numberCheckedOut) {
            LicensingOperation validate = new ValidateLicensesOperation();
            if (log.isDebugEnabled()) {
                String logLine = "Licenses left over - queuing up a %s operation to try to resolve.(checked out: %s, used: %s)";
                log.debug(String.format(logLine, validate.getType().name(), numberCheckedOut, runningTotal));
            }
            //all licences were not used. Queue up a VALIDATE, but we are already handling things on this run so we
            //can add it safely to the deferred ops.
            unresolvedOperations.add(validate);
        }

        return unresolvedOperations;
    }

    /**
     * Logs a batch of successful operations with the TRACE priority
     * @param operations the operations to be logged
     */
    private void logSuccess(Collection<LicensingOperation> operations) {
        // Success is logged only at trace level, one line per operation.
        if (log.isTraceEnabled()) {
            for(LicensingOperation operation : operations) {
                log.trace(String.format("Licensing operation succeeded (type: %s, agentId: %s)", operation.getType(), operation.getAgentId()));
            }
        }
    }

    /**
     * Logs a specific operation with some info with the info priority
     * @param operation the operation to associate with the failure
     * @param message the extra info about the failure to be logged
     */
    private void logFailure(LicensingOperation operation, String message) {
        log.info(String.format("Licensing operation failed (type: %s, agentId: %s, info: %s)", operation.getType(), operation.getAgentId(), message));
    }

    /**
     * Indexes the agents into a map by agent id
     * @param agents a list of agents
     * @return map of agent id to agent
     */
    private Map<UUID, Agent> indexAgentsById(Collection<Agent> agents) {
        // If an id appears twice, the later agent replaces the earlier one.
        Map<UUID, Agent> agentIndex = new HashMap<>(agents.size());
        for(Agent agent : agents) {
            agentIndex.put(agent.getId(), agent);
        }
        return agentIndex;
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
