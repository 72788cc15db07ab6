/*
 * Bridges the deployment server's agent licensing to a FlexNet license server through a
 * FlexNetWrapper, keeping each agent's licensed flag in the database in step with the license
 * counts. Requests to license or unlicense an agent go onto a single-thread executor, where
 * Licenser tasks reload and row-lock each agent in their own transaction. A separate daemon loop
 * reconnects when needed and pushes the current authorized-agent counts to the wrapper every few
 * minutes. Connection loss is stored as a database timestamp guarded by an HA lock: getAllFeatures
 * sets or clears it, and the grace-period queries measure the time elapsed since it.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.flexnet.licensing.client.IFeature;
import com.flexnet.lm.FlxException;
import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.FeatureReference;
import com.torrotix.ds.subsys.deploy.license.LicenseInfo;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;
import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

/**
 * Interface for manipulating and querying licenses
 * on the License Server and the server database.
 */
public class HclLicenseUtil implements LicenseUtil {

    private static final Logger log = Logger.getLogger(HclLicenseUtil.class);

    // allows at most one outstanding request to flexnet at a time.
    private static final int MAX_POOL_SIZE = 1;
    /**
     * Keep-alive in seconds; core and maximum size are both one and core threads do not time out
     * by default, so it has no effect.
     */
    private static final long KEEP_ALIVE = 1;

    /**
     * Durations are measured from the stored error timestamp. Warnings start after the retry
     * period; once the grace period has passed, features are dropped and agent licenses are
     * revoked.
     */
    static final long LICENSE_CONNECTION_RETRY_PERIOD = TimeUnit.MINUTES.toMillis(30);
    static final long LICENSE_CONNECTION_GRACE_PERIOD = TimeUnit.HOURS.toMillis(24);

    private final FlexNetWrapper flexnet;
    /**
     * Single worker with an unbounded queue: Licenser tasks and error-time updates run one at a
     * time in submission order, so the count-then-license steps of licenseAgent0 never overlap on
     * this executor.
     */
    private final ExecutorService executor;
    /**
     * Hosts the BackgroundLicenseSync loop; stop() first signals the loop and then shuts this
     * executor down.
     */
    private final ExecutorService backgroundLicenseSyncService;
    private final BackgroundLicenseSync backgroundLicenseSync;

    /**
     * Identifier of the HA lock that serializes updates of the stored connection error time.
     */
    static final UUID CONNECT_ERROR_TIME_LOCK = UUIDUtil.fromString("4ef618f3-d742-48f7-b0bb-f4bdecdf0dcb");

    /**
     * Last non-empty feature set seen from the License Server, volatile so that request threads
     * read the newest cache. It is served in place of an empty result during the grace period and
     * is replaced by the empty set once that period expires.
     */
    private volatile Set<String> featureSet = Collections.emptySet();

    /**
     * No reconnect happens here, so the first connection is made by the background loop or by
     * start().
     */
    public HclLicenseUtil() {
        flexnet = FlexNetWrapper.withDefaults(getSystemConfiguration().getServerId());
        executor = new ThreadPoolExecutor(
                MAX_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory("LicenseUtil", NamedThreadFactory.ThreadMode.DAEMON));
        backgroundLicenseSyncService = Executors.newSingleThreadExecutor(new NamedThreadFactory("BackgroundLicenser", NamedThreadFactory.ThreadMode.DAEMON));
        backgroundLicenseSync = new BackgroundLicenseSync(flexnet);
        backgroundLicenseSyncService.submit(backgroundLicenseSync);
    }

    /**
     * Constructor for injecting collaborators; unlike the default one, it connects to the
     * configured license server immediately, before the sync loop is submitted.
     */
    HclLicenseUtil(FlexNetWrapper wrapper, ThreadPoolExecutor exec,
                   BackgroundLicenseSync backgroundLicenseSync, ExecutorService backgroundSyncService) {
        flexnet = wrapper;
        executor = exec;
        flexnet.reconnect(getSystemConfiguration().getLicenseServerUrl());
        this.backgroundLicenseSync = backgroundLicenseSync;
        this.backgroundLicenseSyncService = backgroundSyncService;
        backgroundLicenseSyncService.submit(backgroundLicenseSync);
    }

    /**
     * Daemon loop that keeps the wrapper connected and reports licenses in use. Each pass
     * reconnects if needed, then sleeps five minutes after a connected pass or one minute
     * otherwise. A failed count or sync is only logged and is retried on the next pass; only an
     * interrupt during a sleep ends the loop early.
     */
    class BackgroundLicenseSync implements Runnable {
        private static final long UNINITIALIZE_SLEEP_TIME = 60_000; // 1 minute
        private static final long SLEEP_TIME = 300_000; // 5 minutes
        private final FlexNetWrapper flexnet;
        /**
         * Checked once per pass, so after stop() the loop ends only when its current sleep
         * finishes.
         */
        private volatile boolean running = true;

        public BackgroundLicenseSync(FlexNetWrapper flexnet) {
            this.flexnet = Objects.requireNonNull(flexnet);
        }

        @Override
        public void run() {
            try {
                while (running) {
                    log.debug("start license sync operation");
                    initializeIfNecessary();
                    if (flexnet.isInitialized()) {
                        try {
                            int authAgents = getNumberOfAgentsWithLicense(false);
                            int zosAuthAgents = getNumberOfAgentsWithLicense(true);

                            // Nothing is synced while both counts are zero: counts of 0 and 0 skip
                            // the call, while 3 and 0 send both values.
                            if (authAgents > 0 || zosAuthAgents > 0) {
                                flexnet.syncLicenses(authAgents, zosAuthAgents);
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                        Thread.sleep(SLEEP_TIME);
                    } else {
                        log.debug("Flexera not initialized");
                        Thread.sleep(UNINITIALIZE_SLEEP_TIME);
                    }
                    log.debug("finished license sync operation");
                }
            } catch (InterruptedException e) {
                log.debug("Terminating thread on shutdown request");
                // Restores the interrupt flag so the executor thread still sees the shutdown
                // request.
                Thread.currentThread().interrupt();
            }
        }

        public void stop() {
            log.debug("Stopping license sync");
            running = false;
        }

        /**
         * Counts HCL_AUTHORIZED agents for the chosen platform in a forced transaction of its own,
         * because this runs on a pool thread; the transaction is ended even if the query fails.
         */
        private int getNumberOfAgentsWithLicense(boolean isZos) {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                return getAgentFactory().getNumberOfAgentsWithLicense(UCDAgentLicenseType.HCL_AUTHORIZED, false, isZos)
                        .intValue();
            } finally {
                txman.forceEnd();
            }
        }

        /**
         * Connection failures are only logged, which leaves the wrapper uninitialized so that the
         * next pass retries.
         */
        private void initializeIfNecessary() {
            if (!flexnet.isInitialized()) {
                try {
                    flexnet.reconnect(getSystemConfiguration().getLicenseServerUrl());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        private AgentFactory getAgentFactory() {
            return FactoryLookup.getAgentFactory();
        }

        private SystemConfiguration getSystemConfiguration() {
            return SystemConfiguration.getInstance();
        }
    }


    /**
     * Check if the connection to the license sever has been established
     * and licenses can either be issued or revoked.
     *
     * @return true if connected false otherwise
     */
    @Override
    public boolean isInitialized() {
        return flexnet.isInitialized();
    }

    /**
     * This call refreshes the Flexera configuration.
     */
    @Override
    public void reconnect() {
        // Forces a reconnect to the configured URL, then reconciles agent licenses with the
        // grace-period state.
        flexnet.reconnect(SystemConfiguration.getInstance().getLicenseServerUrl(), true);
        refreshAgentLicenses();
    }

    /**
     * Returns a {@link Set} of all available features
     * found within the License Server.
     *
     * @return {@link Set} with all available features
     */
    @Override
    public Set<String> getAllFeatures() {
        // A FlxException and a server that lists no features are treated alike, as a lost
        // connection.
        Set<String> result;
        try {
            List<IFeature> features = flexnet.previewFeatures();
            result = features.stream().map(IFeature::getName).collect(Collectors.toSet());
        } catch (FlxException e) {
            // Exceptions will be thrown if connection to License Server not yet established
            //  or if connection was lost with the License Server.
            log.debug("Problem encountered while retrieving features from License Server", e);
            result = Collections.emptySet();
        }
        if (result.isEmpty()) {
            // An empty result is used to indicate that no connection has been established with
            //  the License Server.  This will indicate a `grace period` during which
            //  we will assume that a previously-configured license will have at least
            //  the previously available features.
            log.warn("License Server did not return any features.");
            // The grace period for maintaining licensing will start when the first empty result is seen.
            updateConnectionErrorTime();
            // The error time is written asynchronously on the executor, so this check reads
            // whatever timestamp is already stored. If none is stored yet, the duration is zero,
            // which counts as not expired, and the cached set is returned.
            if (hasGracePeriodExpired()) {
                // After more than 24 hours without features the cache is emptied, so a later
                // successful call rebuilds it from the server.
                featureSet = result;
            } else {
                result = featureSet;
            }
        } else {
            // Keep a cached reference to the last known set of features.  This will allow
            //  use this list as the grace period for a connection to the License Server.
            featureSet = result;
            // Zero clears the stored timestamp, which ends any grace period or warning.
            clearConnectionErrorTime();
        }
        return result;
    }

    /**
   	 * Clear the connection error time to indicate a connection with the license server has been established.
   	 */
   	protected void clearConnectionErrorTime() {
        executor.submit(() -> updateConnectionErrorTime0(0));
   	}

    /**
     * Update the database with the current time to indicate that we don't have
     * a connection to the license server for the purpose of handling
     * the grace period. If we've already stored an error time,
     * that time won't be updated. Only clearing, then resetting will update it.
     */
    protected void updateConnectionErrorTime() {
        final long currentTimeMillis = System.currentTimeMillis();
        // The time is captured on the calling thread, so waiting in the queue does not shift the
        // recorded start.
        executor.submit(() -> updateConnectionErrorTime0(currentTimeMillis));
    }

    /**
     * Writes the error time under the HA lock in a forced transaction. A nonzero time is stored
     * only when none is stored yet or when it is earlier than the stored one, and zero replaces
     * any stored time. With 1000 stored, 2000 is ignored, 500 replaces it and 0 clears it. If the
     * lock is not acquired the update is skipped, and any failure is logged rather than thrown.
     */
    void updateConnectionErrorTime0(long timeMillis) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            HALockManager lockManager = UDHALockManagerLookup.get();
            lockManager.createLock(CONNECT_ERROR_TIME_LOCK);
            boolean locked = lockManager.tryLock(CONNECT_ERROR_TIME_LOCK);
            if (locked) {
                try {
                    long currentValue = getConnectionErrorTimestamp();
                    if ((currentValue == 0 && timeMillis != 0) || (timeMillis < currentValue)) {
                        getSystemConfiguration().setLicenseConnectionErrorTime(timeMillis);
                    }
                    txman.commit();
                } finally {
                    lockManager.unlock(CONNECT_ERROR_TIME_LOCK);
                }
            }
        } catch (Throwable t) {
            log.error("Error while updating the last connection time to the license server.", t);
        } finally {
            txman.forceEnd();
        }
    }

    /**
     * Reads the stored error time with a native query on the property table. A missing row yields
     * 0, meaning no error is recorded, and a non-numeric value throws NumberFormatException.
     */
    protected long getConnectionErrorTimestamp() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            NativeQuery<String> query = txman.getSession()
                    .createNativeQuery("select value from {h-schema}ps_prop_value where prop_sheet_id=? and name=?")
                    .addScalar("value", StringType.INSTANCE)
                    .setParameter(1, "00000000-0000-0000-0000-000000000001")
                    .setParameter(2, "licenseConnectionErrorTime")
                    .setMaxResults(1); // just in case there is more than one entry.
            // A null from uniqueResult empties the Optional, giving 0.
            return Optional.of(query).map(HBCompatUtil::uniqueResult).map(Long::parseLong).orElse(0L);
        } finally {
            txman.end();
        }
    }

    /**
     * Zero means no error is recorded; otherwise this is the time in milliseconds since the
     * recorded failure, e.g. an error stored 2 hours ago gives 7,200,000.
     */
    protected long getConnectionErrorDurationMillis() {
        long errorTs = getConnectionErrorTimestamp();
        if (errorTs == 0) {
            return 0;
        }
        return System.currentTimeMillis() - errorTs;
    }

    /**
     * Return true if the UCD server is in a grace period for the license.
     *
     * @return true if in grace period for the license
     */
    @Override
    public boolean isConnectionGracePeriodActive() {
        long dt = getConnectionErrorDurationMillis();
        // Active only while an error is recorded and is less than 24 hours old.
        return (dt != 0) && (dt < LICENSE_CONNECTION_GRACE_PERIOD);
    }

    protected boolean hasGracePeriodExpired() {
        long dt = getConnectionErrorDurationMillis();
        // Strictly greater: at exactly 24 hours the period has not expired yet, and a zero
        // duration never counts as expired.
        return dt > LICENSE_CONNECTION_GRACE_PERIOD;
    }

    /**
     * Return true if a warning should be issued, telling users that the
     * grace period is expiring and the server is going to stop.
     *
     * @return true if license grace period is about to expire
     */
    @Override
    public boolean isConnectionGracePeriodWarningActive() {
        // A warning will be given once we've passed the initial delay for retrying,
        // until a short margin after the grace period ends.
        Range<Long> gracePeriodRangeMillis = Range.between(
                LICENSE_CONNECTION_RETRY_PERIOD,
                LICENSE_CONNECTION_GRACE_PERIOD
                        + TimeUnit.SECONDS.toMillis(90)
        );

        // Both bounds are inclusive: a 10-minute outage gives no warning, a 2-hour one does, and a
        // zero duration is below the 30-minute lower bound, so no warning shows while connected.
        long dt = getConnectionErrorDurationMillis();
        return gracePeriodRangeMillis.contains(dt);
    }

    /**
     * Return time remaining in the connection grace period.
     *
     * @return the time remaining in the grace period in milliseconds, or zero once
     * the grace period has expired.
     */
    @Override
    public long getConnectionGracePeriodRemaining() {
        // With no recorded error the full 24 hours is returned; an error 23 hours old leaves
        // 3,600,000 ms, and one 25 hours old gives 0.
        long dt = getConnectionErrorDurationMillis();
        return Math.max(
                0,
                LICENSE_CONNECTION_GRACE_PERIOD - dt);
    }

    /**
     * Get the type of {@link UCDAgentLicenseType} we want licenses to be
     * used for.
     *
     * @return {@link UCDAgentLicenseType} - the ideal type of {@link UCDAgentLicenseType} which
     * will be used for checking out licenses.
     */
    @Override
    public UCDAgentLicenseType getAuthorizedLicenseType() {
        return UCDAgentLicenseType.HCL_AUTHORIZED;
    }

    /**
     * Refuses any change while a connection error is recorded. RDT is handled like HCL_AUTHORIZED,
     * and every other type falls back to unlicensing with a warning. The work is queued on the
     * current transaction as post-commit work instead of running immediately.
     */
    @Override
    public void changeLicenseType(Agent agent, UCDAgentLicenseType type) {
        if (getConnectionErrorTimestamp() != 0) {
            throw new UCDLicenseException("Can not make changes to agent license assigment until the connection to License Server is re-established.");
        }
        switch (type) {
            case RDT:
                // fall through
            case HCL_AUTHORIZED:
                // Agents that are already licensed are left alone, so repeated calls do not rerun
                // the count check.
                if (!agent.isLicensed()) {
                    UDTxManagerLookup.get().queuePostCommitWork(() -> licenseAgent(agent));
                }
                break;
            case NONE:
                UDTxManagerLookup.get().queuePostCommitWork(() -> unlicenseAgent(agent));
                break;
            default:
                UDTxManagerLookup.get().queuePostCommitWork(() -> unlicenseAgent(agent));
                log.warn("Can not update with UCDAgentLicenseType " + type);
                break;
        }
    }

    /**
     * Checks out the license and marks the agent as
     * licensed.
     *
     * @param agent {@link Agent}
     */
    @Override
    public void licenseAgent(Agent agent, UUID requestId) throws UCDLicenseException {
        // requestId is not used. The work runs asynchronously, so a license shortfall is only
        // logged and never reaches the caller as an exception.
        executor.submit(new Licenser(agent, true));
    }

    /**
     * Runs inside a Licenser transaction on the locked agent, and zOS RD&T agents are licensed
     * without any count check. For other agents, the stored count for the agent's platform is
     * taken, plus one if this agent is not yet licensed, and compared with the server maximum.
     * With 5 licensed and a maximum of 5, a new agent makes 6 and is unlicensed instead.
     */
    void licenseAgent0(Agent agent) throws UCDLicenseException {
        if (agent.isZOS_RDTAgent()) {
            log.debug("Skipping license check-out for zOS RD&T");
        } else {
            int count = getAgentFactory().getNumberOfAgentsWithLicense(getAuthorizedLicenseType(), false, agent.isZOSAgent())
                    .intValue();
            if (!agent.isLicensed()) {
                count++;
            }
            String name = getAuthorizedLicenseType().getFeatureString(agent.isZOSAgent());
            int maxCount = flexnet.getMaxLicenseCount(agent.isZOSAgent());
            if (log.isDebugEnabled()) {
                log.debug(String.format("feature %s maxCount %s", name, maxCount));
            }
            if (count > maxCount) {
                log.error(String.format("Insufficient %s licenses. the license server has %s while we are currently asking for %s",
                        name, maxCount, count));
                agent.unlicense();
                return;
            }
        }
        agent.license();
        if (log.isDebugEnabled()) {
            log.debug("Agent " + agent.getName() + " has been licensed.");
        }
    }

    /**
     * Checks in the licensed attributed to this agent.
     *
     * @param agent {@link Agent}
     */
    @Override
    public void unlicenseAgent(Agent agent) {
        // Only licensed agents are queued, so unlicensing an unlicensed agent does nothing.
        if (agent.isLicensed()) {
            executor.submit(new Licenser(agent, false));
        }
    }

    void unlicenseAgent0(Agent agent) {
        agent.unlicense();
    }

    /**
     * Applies one license change in a forced transaction as the system user and restores the
     * caller's user afterwards. The agent is reloaded by id with an upgrade lock, so the change
     * works on the current row, and the reloaded instance replaces the field. Errors are logged
     * and the transaction is always ended.
     */
    class Licenser implements Runnable {
        final boolean license;
        Agent agent;

        public Licenser(Agent agent, boolean license) {
            this.license = license;
            this.agent = agent;
        }

        @Override
        public void run() {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    agent = (Agent) txman.getSession().get(Agent.class, agent.getId(), LockOptions.UPGRADE);
                    if (license) {
                        licenseAgent0(agent);
                    } else {
                        unlicenseAgent0(agent);
                    }
                    txman.commit();
                } finally {
                    UserLookup.setUser(currentUser);
                }

            } catch (Throwable t) {
                log.error("Error while updating agent to licensed", t);
            } finally {
                txman.forceEnd();
            }
        }
    }

    /**
     * Not needed for this license implementation; only logs the call.
     */
    @Override
    public void refreshServerLicense() {
        log.debug("Unnecessary call to refreshServerLicense");
    }

    private SystemConfiguration getSystemConfiguration() {
        return SystemConfiguration.getInstance();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    /**
     * Run in a transaction to initialize everything.
     * @param evalMode if true, no connection to the license server is made
     */
    @Override
    public void start(boolean evalMode) {
        // reconnect() also refreshes agent licenses, so both run inside this one transaction,
        // committed at the end; in eval mode the transaction commits with no work done.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            if (!evalMode) {
                reconnect();
            }
            txman.commit();
        } finally {
            txman.end();
        }
    }

    /**
     * Shutdown the license client connection
     */
    @Override
    public void stop() {
        // shutdown does not interrupt the loop, so it exits after its current sleep.
        backgroundLicenseSync.stop();
        backgroundLicenseSyncService.shutdown(); // no tasks will be run after the running in progress
    }

    @Override
    public UCDServerLicenseMode getUCDServerLicenseMode() {
        return UCDServerLicenseMode.MIXED;
    }

    /**
     * Gets the license info for a given feature. If there is no info then an empty list is returned
     * each listing should be unique
     *
     * @param ref license type
     * @return list of {@link LicenseInfo} object
     */
    @Override
    public List<LicenseInfo> getLicenseInfo(FeatureReference ref) {
        // Only HCL_AUTHORIZED gets entries: at most one for the standard feature and one for the
        // zOS feature. Each is added only when the wrapper lists that feature name, with the used
        // count taken from the database and the maximum taken from the wrapper.
        List<LicenseInfo> result = new ArrayList<>();
        Set<String> features = flexnet.getFeatureNames();
        if (ref == UCDAgentLicenseType.HCL_AUTHORIZED) {
            AgentFactory agentFactory = getAgentFactory();

            String type = ref.getFeatureString();
            if (features.contains(type)) {
                long used = agentFactory.getNumberOfAgentsWithLicense(getAuthorizedLicenseType(), false, false)
                        .longValue();
                long maxCount = flexnet.getMaxLicenseCount(false);
                result.add(new LicenseInfo(ref, type, maxCount, used));
            }

            String zType = ref.getFeatureString(true);
            if (features.contains(zType)) {
                long used = agentFactory.getNumberOfAgentsWithLicense(getAuthorizedLicenseType(), false, true)
                        .longValue();
                long maxCount = flexnet.getMaxLicenseCount(true);
                result.add(new LicenseInfo(ref, zType, maxCount, used));
            }
        }
        return result;
    }

    @Override
    public void refreshAgentLicenses() {
        // Once the grace period has expired, every agent returned by getAgentsToRefreshLicenses is
        // marked unlicensed in one bulk call; otherwise the interface's default refresh runs.
        if (hasGracePeriodExpired()) {
            List<Agent> licensedAgents = getAgentFactory().getAgentsToRefreshLicenses();
            List<UUID> agentIds = licensedAgents.stream()
                    .map(Agent::getId)
                    .collect(Collectors.toList());
            getAgentFactory().setLicensed(agentIds, false);
        } else {
            LicenseUtil.super.refreshAgentLicenses();
        }
    }
}
