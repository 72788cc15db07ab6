/*
 * Purges orphaned resources in batches, and on every batch also purges old bin metadata older than
 * the same cutoff. Ids of resources whose purge threw are kept and passed to each later query. The
 * cleaner stops once a query returns nothing or the number of failed ids reaches batchSize.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class GhostedResourceCleaner extends GhostedObjectCleaner {
    private static final Logger log = Logger.getLogger(GhostedResourceCleaner.class);

    private final ResourceFactory resourceFactory;
    private final TxManagerReference txman;
    /**
     * Grows for the lifetime of the instance; being a set, the same id failing twice counts once.
     */
    private final Set<UUID> corruptedResourceIds;

    /**
     * Default constructor instantiates factories from {@link FactoryLookup}.
     */
    public GhostedResourceCleaner() {
        this(BATCH_SIZE, FactoryLookup.getResourceFactory(), UDTxManagerReference.INSTANCE);
    }

    /**
     * Constructor used for unit tests.
     */
    GhostedResourceCleaner(int batchSize, ResourceFactory resourceFactory,
            TxManagerReference txman) {
        super(batchSize);
        this.resourceFactory = resourceFactory;
        resourceFactory.getClass();  // NullPointerException
        this.txman = txman;
        txman.getClass();  // NullPointerException

        corruptedResourceIds = new HashSet<UUID>();
    }

    @Override
    public int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate) {
        // Called on the shared transaction reference at the start of every batch, before any
        // loading.
        txman.disableBackCompatFetchProfiles();
        int batchSize = getBatchSize();
        int successfullyDeletedResources = 0;
        List<Resource> resourcesToDelete =
                resourceFactory.getBatchOfOrphanedResources(
                        batchSize, cleanupOlderThanDate, corruptedResourceIds);
        // Runs on every batch with the same cutoff, whether or not any resources were returned.
        resourceFactory.purgeOldBinMetadata(cleanupOlderThanDate);

        for (Resource res : resourcesToDelete) {
            try {
                resourceFactory.purgeOrphanedResource(res);

                if (log.isTraceEnabled()) {
                    log.trace("Ghosted resource " + res.getPath() + " will be purged from database.");
                }

                successfullyDeletedResources++;
            }
            catch (Throwable t) {
                log.warn("Failed to purge resource " + res, t);
                corruptedResourceIds.add(res.getId());
                // Example with batchSize 50: the 50th distinct failed id finishes the cleaner, but
                // the rest of this batch is still attempted.
                if (corruptedResourceIds.size() >= batchSize) {
                    log.error("Too many resources could not be purged. Stopping ghosted "
                            + "resource cleanup.");
                    setFinished();
                }
            }
        }
        // Unlike the environment cleaner, a short batch does not finish; only an empty one does,
        // so one extra call is always made.
        if (resourcesToDelete.isEmpty()) {
            setFinished();
        }
        return successfullyDeletedResources;
    }

    @Override
    public String getGhostedObjectName() {
        return "resource";
    }
}
