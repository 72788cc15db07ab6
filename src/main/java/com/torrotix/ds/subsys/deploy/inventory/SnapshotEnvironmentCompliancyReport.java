/*
 * Computes how well an environment's resources match a snapshot: every version of the snapshot is
 * desired, with the default inventory status, on each resource the environment maps to the
 * version's component. A desired entry is correct when the resource's current inventory holds the
 * version with that status, and missing otherwise. Runs inside the current Hibernate session
 * without flushing it before each query.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * The constructor fixes the environment and snapshot, and each call to run recomputes the report
 * from them. run reads the environment's current inventory and its component-to-resource mappings
 * once. It then walks every snapshot version against every mapping and, for each resource serving
 * that version's component, registers one desired entry plus either a correct or a missing entry
 * through the inherited CompliancyReport methods. The session's flush mode is changed for the
 * whole computation and put back afterwards.
 */
public class SnapshotEnvironmentCompliancyReport extends CompliancyReport {
    private static final Logger log = Logger.getLogger(SnapshotEnvironmentCompliancyReport.class);

    /**
     * Inventory status a deployment of a snapshot version gives by default.
     */
    public static final String DEFAULT_STATUS = "Active";

    private final Environment environment;
    private final Snapshot snapshot;

    /**
     * A null environment or snapshot fails here with a NullPointerException instead of later
     * inside run.
     */
    public SnapshotEnvironmentCompliancyReport(Environment environment, Snapshot snapshot) {
        this.environment = Objects.requireNonNull(environment);
        this.snapshot = Objects.requireNonNull(snapshot);
    }

    @Override
    public void run() {
        final Session sess = UDTxManagerLookup.get().getSession();
        FlushMode curMode = sess.getHibernateFlushMode();
        // COMMIT mode keeps the queries below from auto-flushing pending changes of the caller's
        // session; the previous mode is restored in the finally block even when a query throws.
        sess.setHibernateFlushMode(FlushMode.COMMIT);
        try {
            long start = System.currentTimeMillis();

            // Keyed by resource UUID, so the lookup inside the loop needs no further queries.
            Map<UUID, List<ResourceInventoryEntry>> currentInventoryMap =
                    getEnvironmentFactory().getCurrentResourceInventoryMapById(environment);
            List<EnvironmentFactory.ComponentResourceMapping> mappings =
                    getEnvironmentFactory().getEnvironmentComponentResourceMappings(environment);

            // The cost is versions times mappings. For example, 3 versions and 4 mappings, 2 of
            // which belong to the first version's component, give 2 desired entries for that
            // version.
            for (Version version : snapshot.getVersionList()) {
                UUID componentId = version.getComponent().getId();
                String versionId = version.getId().toString();
                for (EnvironmentFactory.ComponentResourceMapping mapping : mappings) {
                    if (!componentId.equals(mapping.getComponentId())) {
                        continue;
                    }
                    UUID resourceUuid = mapping.getResourceId();
                    String resourceId = resourceUuid.toString();
                    registerDesiredEntry(resourceId, versionId, DEFAULT_STATUS);

                    // A resource with no inventory yields null from the map, which hasVersion
                    // treats as no match, so the entry is registered as missing.
                    if (hasVersion(currentInventoryMap.get(resourceUuid), versionId)) {
                        registerCorrectEntry(resourceId, versionId, DEFAULT_STATUS);
                    }
                    else {
                        registerMissingEntry(resourceId, versionId, DEFAULT_STATUS);
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Took " + (System.currentTimeMillis() - start) + " ms to calculate compliancy of "
                        + environment + " with " + snapshot);
            }
        }
        finally {
            sess.setHibernateFlushMode(curMode);
        }
    }

    private boolean hasVersion(List<ResourceInventoryEntry> entries, String versionId) {
        if (entries != null) {
            for (ResourceInventoryEntry entry : entries) {
                // The status must equal "Active" exactly, so an entry with the right version but
                // another status leaves the version counted as missing.
                if (!entry.isDeleted()
                        && versionId.equals(entry.getVersionId())
                        && DEFAULT_STATUS.equals(entry.getStatus())) {
                    return true;
                }
            }
        }
        return false;
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
}
