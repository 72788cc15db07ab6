/*
 * Deletes the snapshots of one application that no retention rule protects, all inside a single
 * transaction. run opens the transaction, asks getArchivableSnapshots for the deletable set and
 * deletes each member before committing. getArchivableSnapshots gets three lists of snapshot ids
 * to keep from the snapshot factory: by inventory, by creation date and by running pipelines. It
 * unions them, reloads the application and returns every snapshot of it whose id is in none of the
 * lists.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SnapshotCleanup implements Runnable {
    private static final Logger log = Logger.getLogger(SnapshotCleanup.class);

    /**
     * Not final because getArchivableSnapshots replaces it with the copy reloaded by id.
     */
    private Application application;
    /**
     * Captured once at construction and used for every log line, so logging never goes back to the
     * application entity.
     */
    private final String applicationName;

    public SnapshotCleanup(Application application) {
        this.application = application;
        this.applicationName = application.getName();
    }

    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        log.info(applicationName + ": Running cleanup...");
        try {
            Set<Snapshot> snapshots = getArchivableSnapshots();
            // If any delete throws, commit is never reached and forceEnd still ends the
            // transaction, so no deletion from this run is committed.
            for (Snapshot snapshot : snapshots) {
                snapshot.delete();
                log.info(applicationName + ": Deleted snapshot: " + snapshot.getName());
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        log.info(applicationName + ": Done.");
    }

    private Set<Snapshot> getArchivableSnapshots() {
        List<UUID> snapshotIdsRestrictedByInventory = getSnapshotFactory()
            .getSnapshotsToKeepBasedOnInventory(application);
        if (log.isTraceEnabled()) {
            log.trace("The following snapshots are not available for cleanup due to inventory");
            for (UUID id : snapshotIdsRestrictedByInventory) {
                log.trace("Snapshot ID: " + id.toString());
            }
        }

        List<UUID> snapshotIdsRestrictedByCreationDate = getSnapshotFactory()
            .getSnapshotsToKeepBasedOnCreationDate(application);
        if (log.isTraceEnabled()) {
            log.trace("The following snapshots are not available for cleanup due to creation date");
            for (UUID id : snapshotIdsRestrictedByCreationDate) {
                log.trace("Snapshot ID: " + id.toString());
            }
        }

        List<UUID> snapshotIdsToKeepByPipeline = getSnapshotFactory().getSnapshotsToKeepBasedOnRunningPipelines(
            application);
        if (log.isTraceEnabled()) {
            log.trace("The following snapshots are not available for cleanup due to being in used by incomplete pipeline executions");
            for (UUID id : snapshotIdsToKeepByPipeline) {
                log.trace("Snapshot ID: " + id.toString());
            }
        }

        // A snapshot is kept if it appears in any of the three lists, and the set drops duplicate
        // ids. For example, keep lists {A}, {B} and {A, C} over snapshots A to E leave D and E for
        // deletion.
        Set<UUID> snapshotIdsToKeep = new HashSet<UUID>();
        snapshotIdsToKeep.addAll(snapshotIdsRestrictedByCreationDate);
        snapshotIdsToKeep.addAll(snapshotIdsRestrictedByInventory);
        snapshotIdsToKeep.addAll(snapshotIdsToKeepByPipeline);

        Set<Snapshot> result = new HashSet<Snapshot>();

        // Reloaded by id within the transaction opened by run and stored back in the field, so the
        // snapshot list is read from the freshly loaded entity.
        application = getApplicationFactory().getApplicationForId(application.getId());
        List<Snapshot> snapshots = application.getSnapshotList();
        for (Snapshot snapshot : snapshots) {
            if (!snapshotIdsToKeep.contains(snapshot.getId())) {
                if (log.isTraceEnabled()) {
                    log.trace("Snapshot with ID: " + snapshot.getId().toString()
                                      + " available for cleanup.");
                }
                result.add(snapshot);
            }
        }

        return result;
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
