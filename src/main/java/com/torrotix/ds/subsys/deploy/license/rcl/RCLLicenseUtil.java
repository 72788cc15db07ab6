/*
 * Tracks the server license and the agent licenses checked out from the license server through a
 * UCDRclWrapper. reconnect stops the authorized-agent services, checks in the held server license,
 * reconnects, rebuilds the granted features, checks out one server license (authorized preferred
 * over PVU), restarts the services and then calls refreshAgentLicenses. Agent license and
 * unlicense requests are routed by license type: authorized agents go to one of two
 * AuthorizedAgentLicenseService queues, and all others run as Licenser tasks on a fixed pool of
 * daemon threads, each in its own transaction. The features list and acquiredLicense decide
 * getUCDServerLicenseMode, which the public licensing calls check first. On s390x, s390 and
 * ppc64le no wrapper, pool or id set is created, and the mode is always UNAVAILABLE.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.FeatureReference;
import com.torrotix.ds.subsys.deploy.license.LicenseInfo;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseType;
import com.torrotix.ds.subsys.deploy.license.rcl.authorized.AuthorizedAgentLicenseService;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.Os;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;

/**
 * License util backed by RLKS through the RCL library. Keeps track of the server license and
 * the licenses checked out for agents.
 */
public class RCLLicenseUtil implements LicenseUtil {
    private final static Logger log = Logger.getLogger(RCLLicenseUtil.class);

    /**
     * Core and maximum size are both 15, so the pool is fixed; with the unbounded queue below,
     * extra tasks wait in the queue instead of adding threads.
     */
    private static final int MAX_POOL_SIZE = 15;
    private static final long KEEP_ALIVE = 15;

    /**
     * Ids of agents whose floating license was checked out by a Licenser; pool threads write it
     * concurrently, so it is a synchronized set, and it is null on unsupported architectures.
     */
    private final Set<UUID> checkedOutFloatingLicenses;

    private final UCDRclWrapper rcl;
    private AuthorizedAgentLicenseService authorizedAgentLicenseService;
    private AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService;
    private final ExecutorService exec;
    /**
     * The single server license currently checked out, or null; hasLicense compares its feature
     * name to decide the server mode.
     */
    private License acquiredLicense = null;
    private final DeployRuntimeFactory deployRuntimeFactory;

    /**
     * Features granted by the license server, rebuilt by refreshServerLicense and cleared on every
     * reconnect; a license can only be attempted for a type that is listed here.
     */
    protected List<FeatureReference> features = new ArrayList<FeatureReference>();

    public RCLLicenseUtil() {
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        // On unsupported architectures rcl, exec and the id set stay null; this is workable only
        // because the mode is then UNAVAILABLE, so licenseAgent returns early and unlicenseAgent
        // never reaches the pool.
        if (isRCLSupportedArch()) {
            rcl = new UCDRclWrapper();
            rcl.init();
            exec =
                new ThreadPoolExecutor(
                    MAX_POOL_SIZE,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("LicenseUtil", NamedThreadFactory.ThreadMode.DAEMON));
            checkedOutFloatingLicenses = Collections.synchronizedSet(new HashSet<UUID>());
        }
        else {
            rcl = null;
            exec = null;
            checkedOutFloatingLicenses = null;
        }
    }

    /**
     * Takes its collaborators directly and always creates the floating id set, even when rcl is
     * null.
     */
    RCLLicenseUtil(UCDRclWrapper rcl, ThreadPoolExecutor exec, AuthorizedAgentLicenseService authorizedAgentLicenseService,
                   AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService) {
        this.rcl = rcl;
        this.exec = exec;
        this.authorizedAgentLicenseService = authorizedAgentLicenseService;
        this.zosAuthorizedAgentLicenseService = zosAuthorizedAgentLicenseService;
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.checkedOutFloatingLicenses = Collections.synchronizedSet(new HashSet<UUID>());
    }

    /**
     * Also presets the held server license, so the mode can be computed without a real checkout.
     */
    RCLLicenseUtil(UCDRclWrapper rcl, ThreadPoolExecutor exec, License acquiredLicense,
                   AuthorizedAgentLicenseService authorizedAgentLicenseService,
                   AuthorizedAgentLicenseService zosAuthorizedAgentLicenseService) {
        this(rcl, exec, authorizedAgentLicenseService, zosAuthorizedAgentLicenseService);
        this.acquiredLicense = acquiredLicense;
    }

    @Override
    public boolean isInitialized() {
        return rcl != null && rcl.isInitialized();
    }

    @Override
    public void reconnect() {
        // stop the current services
        stopAndRemoveServices();
        // The services must be stopped before they are started again below, because
        // initAndStartServices throws if the non-z/OS service still exists.
        clearLicenses();

        String serverUrl = getSystemConfiguration().getLicenseServerUrl();
        // A failed connect is only logged; the feature refresh and the agent refresh still run,
        // and isInitialized decides whether any features are found.
        try {
            if (rcl != null) {
                rcl.connect(serverUrl);
            }
        }
        catch (LicenseException e) {
            log.warn("Failed to reconnect to RLKS: " + e.getMessage(), e);
        }

        features.clear();
        // A blank URL means no license server: features stay empty, no server license is checked
        // out and no authorized services start, so the mode ends up UNLICENSED.
        if (!serverUrl.trim().isEmpty()) {
            refreshServerLicense();
            // now initialize the services
            initAndStartServices();
        }

        refreshAgentLicenses();
    }

    @Override
    public void refreshServerLicense() {
        features.clear();
        if (isInitialized()) {
            // Every feature reported by the server is matched against the three known types;
            // unknown strings are ignored.
            List<String> rclFeatures = rcl.getAvailableFeatures();

            addToFeatures(rclFeatures, UCDServerLicenseType.AUTHORIZED);
            addToFeatures(rclFeatures, UCDServerLicenseType.PVU);
            addToFeatures(rclFeatures, UCDAgentLicenseType.FLOATING);

            // Only one server license is held, and authorized wins. For example, features
            // {AUTHORIZED, PVU, FLOATING} check out AUTHORIZED and give mode MIXED; if that
            // checkout fails, PVU is not tried, and the mode becomes UNLICENSED.
            if (features.contains(UCDServerLicenseType.AUTHORIZED)) {
                attemptAcquireLicense(UCDServerLicenseType.AUTHORIZED);
            }
            else if (features.contains(UCDServerLicenseType.PVU)) {
                attemptAcquireLicense(UCDServerLicenseType.PVU);
            }
        }
    }

    @Override
    public Set<String> getAllFeatures() {
        // Returns the raw feature strings, unlike the typed features field it shadows; the set is
        // empty when rcl is not initialized.
        Set<String> features = new HashSet<>();
        if (isInitialized()) {
            features.addAll(rcl.getAvailableFeatures());
        }
        return features;
    }

    /**
     * Deletes invalid agent request records and, unless in evaluation mode, connects to the license server.
     */
    @Override
    public void start(boolean evalMode) {
        // One transaction covers the record cleanup and the reconnect; it commits only if both
        // finish without an exception. In evaluation mode no server license or agent services are
        // set up.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            FactoryLookup.getAgentRequestRecordFactory().deleteInvalidAgentRequestRecords();
            if (!evalMode) {
                reconnect();
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    @Override
    public void stop() {
        // Features are not cleared, so after stop the mode is computed from the last feature list
        // with no license held.
        stopAndRemoveServices();
        clearLicenses();
    }

    /**
     * The fields are nulled so that a later initAndStartServices can create fresh services instead
     * of throwing.
     */
    private void stopAndRemoveServices() {
        if (authorizedAgentLicenseService != null) {
            authorizedAgentLicenseService.stop();
            authorizedAgentLicenseService = null;
        }
        if (zosAuthorizedAgentLicenseService != null) {
            zosAuthorizedAgentLicenseService.stop();
            zosAuthorizedAgentLicenseService = null;
        }
    }

    private void initAndStartServices() {
        // Both services are created only when the license policy allows authorized agent licenses;
        // the second one, flagged true, receives the z/OS agents in asyncLicenseAgent.
        if (LicenseServiceLookup.getLicensePolicy().getLicenseTypesUsableInLicensing().contains(UCDAgentLicenseType.AUTHORIZED)) {
            if (authorizedAgentLicenseService != null) {
                throw new RuntimeException("Attempted to start AuthorizedAgentLicenseService multiple times");
            }
            authorizedAgentLicenseService =
                new AuthorizedAgentLicenseService(UCDAgentLicenseType.AUTHORIZED, false);
            authorizedAgentLicenseService.start();

            // Service for z/OS agents.
            zosAuthorizedAgentLicenseService =
                new AuthorizedAgentLicenseService(UCDAgentLicenseType.AUTHORIZED, true);
            zosAuthorizedAgentLicenseService.start();
        }
    }

    /**
     * Checks out a server license of the given type and sets the license error flag if the checkout fails.
     */
    private boolean attemptAcquireLicense(UCDServerLicenseType type) {
        // acquiredLicense is assigned before the checkout, so a failed checkout must null it
        // again; otherwise hasLicense would report a license that is not held.
        String serverId = getSystemConfiguration().getServerUniqueId();
        try {
            acquiredLicense = rcl.getLicenseForServer(serverId, type);
            rcl.checkout(acquiredLicense);
            return true;
        }
        catch (LicenseException e) {
            // The error flag is saved in its own transaction; if that throws, the finally block
            // still logs and clears the license, and the exception propagates instead of returning
            // false.
            try {
                TxManager txman = UDTxManagerLookup.get();
                txman.begin();
                try {
                    getSystemConfiguration().setLicenseError(true);
                    txman.commit();
                }
                finally {
                    txman.end();
                }
            }
            finally {
                log.error(e);
                acquiredLicense = null;
            }

            return false;
        }
    }

    private void clearLicenses() {
        // The license is checked in only while rcl is initialized; otherwise the reference is left
        // as it is.
        if (acquiredLicense != null) {
            if (isInitialized()) {
                rcl.checkin(acquiredLicense);
                acquiredLicense = null;
            }
        }
    }

    private void addToFeatures(List<String> rclFeatures, FeatureReference feature) {
        // Either form of the feature string counts, so a server that reports only the
        // getFeatureString(true) form still grants the feature.
        if (rclFeatures.contains(feature.getFeatureString()) || rclFeatures.contains(feature.getFeatureString(true))) {
            features.add(feature);
        }
    }

    @Override
    public void unlicenseAgent(Agent agent) {
        // UNAVAILABLE covers unsupported architectures and disabled licensing; the flag is then
        // cleared on the calling thread, while in any other mode the agent is still licensed when
        // this returns.
        if (this.getUCDServerLicenseMode() == UCDServerLicenseMode.UNAVAILABLE) {
            agent.unlicense();
        }
        else {
            // unlicensing is done asynchronously
            asyncLicenseAgent(agent, false /* unlicense */, null);
        }
    }

    /**
     * Runs on a pool thread with the agent locked by Licenser. A failed check-in is only logged,
     * and the agent is still removed from the floating set and unlicensed. The rcl-null and z/OS
     * RD&T branches return without touching the agent's flag.
     */
    void unlicenseFloatingAgent(Agent agent) {
        UCDAgentLicenseType licenseType = agent.getLicenseType();
        if (licenseType == UCDAgentLicenseType.AUTHORIZED) {
            throw new UnsupportedOperationException("Authorized agents must be unlicensed via an AuthorizedAgentLicenseService " +
                                "(agent: " + agent.getId() + ")");
        }

        // Licensing is unavailable on this architecture.
        if (rcl == null) {
            return;
        }
        // we can skip the checkin for zOS RD&T
        else if (agent.isZOS_RDTAgent()) {
            return;
        }

        try {
            License license = rcl.getLicenseForAgent(agent);
            rcl.checkin(license);
        }
        catch (Throwable e) {
            log.error("Unable to check-in license for agent: " + agent.getName() + " (" + agent.getId() + ")", e);
        }
        if (licenseType == UCDAgentLicenseType.FLOATING) {
            checkedOutFloatingLicenses.remove(agent.getId());
        }
        agent.unlicense();
    }

    @Override
    public void licenseAgent(Agent agent, UUID requestId) throws UCDLicenseException {
        // Unlike licenseAgent0, which marks the agent licensed even without an initialized rcl,
        // this returns without changing the agent when licensing is unavailable.
        if (this.getUCDServerLicenseMode() == UCDServerLicenseMode.UNAVAILABLE) {
            return;
        }

        // licensing is done asynchronously
        asyncLicenseAgent(agent, true /* license */, requestId);
    }

    @Override
    public void changeLicenseType(Agent agent, UCDAgentLicenseType newType) {
        // A checked-out floating license blocks the change. Any other licensed agent is unlicensed
        // first, and only a change to AUTHORIZED queues a new license.
        boolean wasLicensed = agent.isLicensed();
        if (wasLicensed) {
            if (agent.getLicenseType() == UCDAgentLicenseType.FLOATING) {
                throw new TranslatableException("Cannot change license type from "
                        + UCDAgentLicenseType.FLOATING + " while a license is checked out.");
            }
            unlicenseAgent(agent);
        }
        if (newType == UCDAgentLicenseType.AUTHORIZED) {
            // Deferred until the current transaction commits, so the license request is queued
            // only once the type change has been saved.
            UDTxManagerLookup.get().queuePostCommitWork(() -> licenseAgent(agent));
        }
    }

    @Override
    public UCDServerLicenseMode getUCDServerLicenseMode() {
        // The order of the checks matters: a held license beats a granted feature, and a granted
        // server feature without a license stops the cascade. For example, features {AUTHORIZED,
        // FLOATING} with no license held give UNLICENSED, not FLOATING, while features {FLOATING}
        // alone give FLOATING.
        if (!isRCLSupportedArch()) {
            return UCDServerLicenseMode.UNAVAILABLE;
        }
        if (getSystemConfiguration().isLicensingDisabled()) {
            return UCDServerLicenseMode.UNAVAILABLE;
        }
        if (!isInitialized()) {
            return UCDServerLicenseMode.UNLICENSED;
        }
        if (hasAuthorizedLicense()) {
            return UCDServerLicenseMode.MIXED;
        }
        if (hasAuthorizedFeature()) {
            return UCDServerLicenseMode.UNLICENSED;
        }
        if (hasPVULicense()) {
            return UCDServerLicenseMode.PVU;
        }
        if (hasPVUFeature()) {
            return UCDServerLicenseMode.UNLICENSED;
        }
        if (hasFloatingFeature()) {
            return UCDServerLicenseMode.FLOATING;
        }
        return UCDServerLicenseMode.UNLICENSED;
    }

    private boolean hasFloatingFeature() {
        return hasFeature(UCDAgentLicenseType.FLOATING);
    }

    private boolean hasPVUFeature() {
        return hasFeature(UCDServerLicenseType.PVU);
    }

    private boolean hasAuthorizedFeature() {
        return hasFeature(UCDServerLicenseType.AUTHORIZED);
    }

    private boolean hasPVULicense() {
        return hasLicense(UCDServerLicenseType.PVU);
    }

    private boolean hasAuthorizedLicense() {
        return hasLicense(UCDServerLicenseType.AUTHORIZED);
    }

    /**
     * Basically this just verifies if this feature has actually been checked out
     */
    private boolean hasLicense(UCDServerLicenseType type) {
        if (acquiredLicense != null) {
            return type.getFeatureString().equals(acquiredLicense.getFeatureName());
        }
        return false;
    }

    /**
     * Verifies if this feature has actually been granted.
     */
    private boolean hasFeature(FeatureReference feature) {
        return features.contains(feature);
    }

    private void licenseAgent0(Agent agent) throws UCDLicenseException {
        // Not initialized means no checkout, but the agent is still marked licensed. z/OS RD&T
        // agents skip the checkout and are never added to the floating set. A failed checkout is
        // wrapped and thrown before agent.license, so the agent's flag is left unchanged.
        UCDAgentLicenseType desiredType = agent.getLicenseType();
        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " will attempt to be licensed with " + desiredType);
        }
        if (isInitialized()) {
            // we can skip the checkout for zOS RD&T
            if (agent.isZOS_RDTAgent()) {
                if (log.isTraceEnabled()) {
                    log.trace("Skipping license check-out for zOS RD&T");
                }
            }
            else {
                try {
                    License license = rcl.getLicenseForAgent(agent);
                    rcl.checkout(license);
                }
                catch (LicenseException e) {
                    throw new UCDLicenseException("Failed to checkout license", e);
                }

                if (UCDAgentLicenseType.FLOATING.equals(desiredType)) {
                    checkedOutFloatingLicenses.add(agent.getId());
                }
                if (log.isTraceEnabled()) {
                    log.trace("Checked-out license: " + desiredType + " with key: " + agent.getId());
                }
            }
        }

        // this should be done regardless of if the rcl instance is actually initialized.
        agent.license();
        if (log.isTraceEnabled()) {
            log.trace("Agent " + agent.getName() + " has been licensed with " + desiredType);
        }
    }

    /**
     * Iterating a synchronized set needs its own monitor, so the copy is taken under that lock.
     * Callers get a snapshot they can change freely, and an empty set on unsupported
     * architectures.
     */
    Set<UUID> getIdsForCheckedOutFloatingLicenses() {
        if (checkedOutFloatingLicenses != null) {
            synchronized (checkedOutFloatingLicenses) {
                return new HashSet<UUID>(checkedOutFloatingLicenses);
            }
        }
        return new HashSet<UUID>();
    }

    /**
     * Every path sets the same license error flag; the lookups only decide whether an error about
     * an unknown id is logged. A null id sets the flag at once. The third lookup catches only
     * IllegalArgumentException, so other exceptions from it propagate to the caller.
     */
    private void reportError(UUID requestId) {
        SystemConfiguration systemConfiguration = getSystemConfiguration();
        if (requestId == null) {
            systemConfiguration.setLicenseError(true);
            return;
        }
        try {
            ComponentProcessRequest compReq =
                deployRuntimeFactory.getComponentProcessRequest(requestId);
            if (compReq != null) {
                systemConfiguration.setLicenseError(true);
                return;
            }
        }
        catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Could not find component process request", e);
            }
        }
        try {
            ApplicationProcessRequest appReq =
                deployRuntimeFactory.getApplicationProcessRequest(requestId);
            if (appReq != null) {
                systemConfiguration.setLicenseError(true);
                return;
            }
        }
        catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace("Could not find application process request", e);
            }
        }
        try {
            ProcessRequest procReq =
                FactoryLookup.getProcessRequestFactory().getProcessRequest(requestId);
            if (procReq != null) {
                systemConfiguration.setLicenseError(true);
                return;
            }
        }
        catch (IllegalArgumentException e) {
            if (log.isTraceEnabled()) {
                log.trace("Could not find generic process request", e);
            }
        }

        // If we get here without setting a license error, something is wrong.
        // Log it and set the license error state.
        log.error("Unable to find any process request with ID: " + requestId);
        systemConfiguration.setLicenseError(true);
    }

    /**
     * One license or unlicense operation for one non-authorized agent, run on the executor;
     * requestId is used only to report a failed checkout.
     */
    private class Licenser implements Runnable {
        final Agent agent;
        final UUID requestId;
        final boolean license;

        Licenser(Agent agent, UUID requestId, boolean license) {
            if (agent == null) {
                throw new NullPointerException("Must supply an agent");
            }
            this.agent = agent;
            this.requestId = requestId;
            this.license = license;
        }

        @Override
        public void run() {
            // The caller's agent is only used for its id; the operation acts on a copy reloaded
            // with LockOptions.UPGRADE, a pessimistic row lock, so concurrent operations on the
            // same agent wait for each other.
            Agent agent = this.agent;
            TxManager txman = UDTxManagerLookup.get();
            // force a new transaction on this thread
            txman.forceBegin();
            try {
                // Run as the system user and reload the agent with a pessimistic lock
                SecurityUser currentUser = UserLookup.getUser();
                // Pool threads are reused, so the previous user is restored in the finally block
                // even when the operation fails.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    agent =
                        (Agent) txman.getSession().get(Agent.class, agent.getId(),
                            LockOptions.UPGRADE);
                    // If the agent was deleted, session.get returns null, and the resulting
                    // NullPointerException is caught and logged below.
                    if (!license) {
                        unlicenseFloatingAgent(agent);
                    }
                    else {
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Licenser: licensing agent: " + agent.getName());
                            }
                            licenseAgent0(agent);
                        }
                        catch (UCDLicenseException e) {
                            log.warn("Unable to check-out license for agent " + agent.getName()
                                        + " (" + agent.getId() + ")");
                            // licenseAgent0 always wraps a LicenseException; in that case the
                            // error is recorded and the agent unlicensed, and the commit below
                            // still saves both.
                            Throwable cause = e.getCause();
                            if (cause instanceof LicenseException) {
                                final LicenseException licenseException = (LicenseException) cause;
                                log.warn("Error doing check-out license: "
                                            + licenseException.getLicenseError(), licenseException);
                                reportError(requestId);
                                agent.unlicense();
                            }
                        }
                    }

                    txman.commit();
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            catch (Throwable t) {
                log.error("Error while updating agent license type", t);
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    /**
     * Returns false on architectures that RLKS does not support (s390x, s390, ppc64le).
     */
    private boolean isRCLSupportedArch() {
        // Called from the constructor and on every mode check, so the debug line is written each
        // time.
        log.debug("System Arch Detected: " + System.getProperty("os.arch").toLowerCase(Locale.US));
        List<String> unLicensedArches = Arrays.asList("s390x,s390,ppc64le".split(","));
        for (String arch : unLicensedArches) {
            if (Os.isArch(arch)) {
                if (log.isDebugEnabled()) {
                    log.debug("RLKS Does not support this arch. Continuing without licensing.");
                }
                return false;
            }
        }
        return true;
    }

    private void asyncLicenseAgent(Agent agent, boolean license, UUID requestId) {
        // Authorized requests are queued by agent id, and z/OS agents fall back to the general
        // service when no z/OS service exists. If neither service was started, the request is
        // silently dropped.
        if (agent.getLicenseType().equals(UCDAgentLicenseType.AUTHORIZED)) {
            if (agent.isZOSAgent() && zosAuthorizedAgentLicenseService != null) {
                zosAuthorizedAgentLicenseService.queueLicenseAgentOperation(agent.getId(), license);
            }
            else if (authorizedAgentLicenseService != null) {
                authorizedAgentLicenseService.queueLicenseAgentOperation(agent.getId(), license);
            }
        }
        else {
            // exec is null on unsupported architectures, but the mode is then UNAVAILABLE, so the
            // public callers never reach this line.
            exec.submit(new Licenser(agent, requestId, license));
        }
    }

    @Override
    public List<LicenseInfo> getLicenseInfo(FeatureReference ref) {
        // The list returned when rcl is not initialized is an empty, unmodifiable list.
        if (!isInitialized()) {
            return Collections.emptyList();
        }
        return rcl.getLicenseInfo(ref);
    }

    /**
     * Every system configuration read in this class goes through this method, including the
     * license server URL, the server id and the license error flag.
     */
    protected SystemConfiguration getSystemConfiguration() {
        return SystemConfiguration.getInstance();
    }
}
