/*
 * Computes how well an environment's resources match its desired inventory, sorting each desired
 * entry on each mapped resource into correct or missing through the CompliancyReport register
 * methods. run checks the enable flag, then hands run0 to a ConcurrencyLimiter that all instances
 * share unless the package-private constructor supplies another. run0 loads current inventory,
 * desired inventory and component-to-resource mappings, then compares them inside the current
 * Hibernate session. When per-entry reports are on, each registration is mirrored into one
 * DesiredInventoryEntryCompliancyReport per desired entry. Callers can read those through
 * getPerEntryReport only after a run has finished without error.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class EnvironmentCompliancyReport extends CompliancyReport {
    private static final Logger log =
            Logger.getLogger(EnvironmentCompliancyReport.class);

    public static final String DISABLE_COMPLIANCY_PROPERTY =
            "com.torrotix.ds.web.rest.config.EnvironmentResource.disableCompliancy";

    private final Environment environment;
    /**
     * Keyed by desired entry id, and null when per-entry reporting is off;
     * isPerEntryReportsEnabled tests exactly that.
     */
    private final Map<UUID, DesiredInventoryEntryCompliancyReport> entryId2report;
    private final boolean enable;
    /**
     * Set only at the end of a run0 that completes, so a thrown exception leaves it false and
     * getPerEntryReport keeps refusing.
     */
    private boolean reportExecuted;

    /**
     * Read once at class load from system properties named after this class plus ".maxConcurrency"
     * and ".maxWaitMillis", defaulting to 0 and 30000; both feed the one limiter that all
     * instances share.
     */
    private static final int MAX_CONCURRENCY =
            Integer.getInteger(EnvironmentCompliancyReport.class.getName() + ".maxConcurrency", 0);
    private static final long MAX_WAIT_MILLIS =
            Integer.getInteger(EnvironmentCompliancyReport.class.getName() + ".maxWaitMillis", 30000);
    private static final ConcurrencyLimiter SHARED_LIMITER = new ConcurrencyLimiter(
            MAX_CONCURRENCY, MAX_WAIT_MILLIS);
    private final ConcurrencyLimiter limiter;

    /**
     * Report will be disabled by DISABLE_COMPLIANCY_PROPERTY (defaults to false).
     * No per-entry reports.
     */
    public EnvironmentCompliancyReport(Environment environment) {
        // The report runs unless the disable system property is set to "true", and per-entry
        // reports are off.
        this(environment, !Boolean.getBoolean(DISABLE_COMPLIANCY_PROPERTY), false);
    }

    /**
     * @param enable whether to actually run report (if false, no-op)
     * @param perEntryReportsEnabled whether to keep per-entry compliancy reports
     */
    public EnvironmentCompliancyReport(Environment environment,
            boolean enable, boolean perEntryReportsEnabled) {
        this(environment, enable, perEntryReportsEnabled, SHARED_LIMITER);
    }

    /**
     * Package-private so a different limiter can be supplied; the two public constructors always
     * pass SHARED_LIMITER.
     */
    EnvironmentCompliancyReport(Environment environment,
            boolean enable, boolean perEntryReportsEnabled, ConcurrencyLimiter limiter) {
        this.environment = Objects.requireNonNull(environment);
        this.enable = enable;
        if (perEntryReportsEnabled) {
            this.entryId2report = new HashMap<>();
        }
        else {
            this.entryId2report = null;
        }
        this.limiter = Objects.requireNonNull(limiter);
    }

    @Override
    public void run() {
        // A disabled report registers nothing and never sets reportExecuted.
        if ( ! enable ) {
            return;
        }

        limiter.execute(this::run0);
    }

    private void run0() {
        final Session sess = UDTxManagerLookup.get().getSession();
        // Pending changes are flushed first, then COMMIT mode stops Hibernate from auto-flushing
        // before each query the report issues; the finally restores the caller's mode even if a
        // query throws.
        sess.flush();
        FlushMode curMode = sess.getHibernateFlushMode();
        sess.setHibernateFlushMode(FlushMode.COMMIT);
        try {
            long start = new Date().getTime();

            Map<UUID, List<ResourceInventoryEntry>> currentInventoryMap =
                    getEnvironmentFactory().getCurrentResourceInventoryMapById(environment);
            Map<UUID, List<DesiredInventoryEntry>> desiredVersionMap =
                    environment.getDesiredInventoryMapById();

            List<EnvironmentFactory.ComponentResourceMapping> envCompResources = getEnvironmentFactory().getEnvironmentComponentResourceMappings(environment);
            // Every desired component is checked against every mapping, so the cost grows with
            // components times mappings. Example: component C wants version v1 with status S and
            // is mapped to R1 and R2; R1's inventory holds a non-deleted v1/S entry, so the entry
            // is correct on R1, while R2 has none and it is missing there.
            for (UUID componentId : desiredVersionMap.keySet()) {
                for (EnvironmentFactory.ComponentResourceMapping resourceMapping : envCompResources) {
                    UUID resourceComponentId = resourceMapping.getComponentId();
                    if (!resourceComponentId.equals(componentId)) {
                        continue;
                    }
                    UUID resourceUUID = resourceMapping.getResourceId();
                    String resourceId = resourceUUID.toString();

                    // A mapping that appears twice in the list registers the same entry twice.
                    for (DesiredInventoryEntry entry : desiredVersionMap.get(componentId)) {
                        final DesiredInventoryEntryCompliancyReport perEntryReport;
                        if (isPerEntryReportsEnabled()) {
                            // Called directly rather than through getPerEntryReport, whose
                            // reportExecuted check would always fail while the run is still in
                            // progress.
                            perEntryReport = getPerEntryReport0(entry);
                        }
                        else {
                            perEntryReport = null;
                        }

                        String versionId = entry.getVersionId();
                        String status = entry.getStatus();
                        registerDesiredEntry(resourceId, versionId, status);
                        if (perEntryReport != null) {
                            perEntryReport.registerDesiredEntry(resourceId, versionId, status);
                        }

                        boolean hasVersion = false;
                        // A resource with no inventory list counts every desired entry as missing.
                        List<ResourceInventoryEntry> resourceEntries = currentInventoryMap.get(resourceUUID);
                        if (resourceEntries != null) {
                            for (ResourceInventoryEntry resourceEntry : resourceEntries) {
                                // All three conditions must hold for a single inventory entry; a
                                // deleted entry with the right version and status does not count.
                                if (resourceEntry.getVersionId().equals(versionId)
                                        && resourceEntry.getStatus().equals(status)
                                        && !resourceEntry.isDeleted()) {
                                    hasVersion = true;
                                    break;
                                }
                            }
                        }

                        if (!hasVersion) {
                            registerMissingEntry(resourceId, versionId, status);
                            if (perEntryReport != null) {
                                perEntryReport.registerMissingEntry(resourceId, versionId, status);
                            }
                        }
                        else {
                            registerCorrectEntry(resourceId, versionId, status);
                            if (perEntryReport != null) {
                                perEntryReport.registerCorrectEntry(resourceId, versionId, status);
                            }
                        }
                    }
                }
            }

            long end = new Date().getTime();
            log.debug("Took " + (end-start) + " ms to calculate compliancy for " + environment);
        }
        finally {
            sess.setHibernateFlushMode(curMode);
        }
        reportExecuted = true;
    }

    /**
     @throws IllegalStateException if per-entry reports not enabled or if report not yet {@link #run() run}
     @throws IllegalArgumentException if the given entry is associated with a different environment than this report
     */
    public DesiredInventoryEntryCompliancyReport getPerEntryReport(DesiredInventoryEntry entry) {
        // Checks run in order: per-entry reporting off, then not yet run, then an entry that
        // belongs to another environment.
        if (entryId2report == null) {
            throw new IllegalStateException(
                    "per-entry reporting disabled: environment=" + environment.getId());
        }
        if (!reportExecuted) {
            throw new IllegalStateException("report not executed: environment=" + environment.getId());
        }
        if (!environment.getId().equals(entry.getEnvironmentUuid())) {
            throw new IllegalArgumentException(String.format(
                    "entry not for environment: environment=%s entryenv=%s",
                    environment.getId(), entry.getEnvironmentUuid()));
        }
        return getPerEntryReport0(entry);
    }

    private DesiredInventoryEntryCompliancyReport getPerEntryReport0(DesiredInventoryEntry entry) {
        // Reports are created lazily and kept, so the report filled during run0 is the one
        // returned later; an entry that was never registered gets a fresh report with nothing
        // registered by this class.
        return entryId2report.computeIfAbsent(
                entry.getId(), key -> new DesiredInventoryEntryCompliancyReport(entry));
    }

    public boolean isPerEntryReportsEnabled() {
        return entryId2report != null;
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
}
