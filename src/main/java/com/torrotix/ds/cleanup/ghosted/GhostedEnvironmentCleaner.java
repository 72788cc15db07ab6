/*
 * Purges ghosted environments that have no history, one batch per call, paging backwards by
 * ghosted date. Each call asks for at most batchSize environments ghosted before the earlier of
 * the caller's cutoff and dateCounter. After a full batch, dateCounter moves to one millisecond
 * before the last environment's ghosted date. A short batch finishes the cleaner, as does reaching
 * batchSize purge failures summed over all calls.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GhostedEnvironmentCleaner extends GhostedObjectCleaner {
    private static final Logger log = Logger.getLogger(GhostedEnvironmentCleaner.class);

    private final EnvironmentFactory environmentFactory;

    /**
     * Accumulates over every batch of this instance and is never reset.
     */
    private int failedEnvironments;

    /**
     * Upper bound on the ghosted date for the next batch. Moves back to just before the
     * last environment of each full batch so each batch of environments is unique.
     */
    private Date dateCounter;

    /**
     * Default constructor instantiates factories from {@link FactoryLookup}.
     */
    public GhostedEnvironmentCleaner() {
        this(BATCH_SIZE, FactoryLookup.getEnvironmentFactory());
    }

    /**
     * Constructor used for unit tests.
     */
    GhostedEnvironmentCleaner(int batchSize, EnvironmentFactory environmentFactory) {
        super(batchSize);
        this.environmentFactory = environmentFactory;
        environmentFactory.getClass();  // NullPointerException

        // Starts at construction time, so the caller's cutoff is used as long as it is the earlier
        // date.
        dateCounter = new Date();
    }

    @Override
    public int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate) {
        int successfullyDeletedEnvironments = 0;

        // Example: with a cutoff of 5000 ms and dateCounter at 3999 ms, the query uses 3999.
        if (dateCounter.before(cleanupOlderThanDate)) {
            cleanupOlderThanDate = dateCounter;
        }

        int batchSize = getBatchSize();
        List<Environment> envsToDelete = environmentFactory.getEnvsGhostedBeforeDateWithNoHistory(
                batchSize, cleanupOlderThanDate);

        if (envsToDelete.size() == batchSize) {
            // Example with batchSize 50: if element 49 was ghosted at 7000 ms, the next bound
            // becomes 6999 ms.
            long dateCounterLong = envsToDelete.get(batchSize - 1).getGhostedDate();
            dateCounter = new Date(dateCounterLong - 1);
        }
        else {
            // Fewer rows than requested means this is the final batch, but its environments are
            // still purged below.
            setFinished();
        }

        for (Environment env : envsToDelete) {
            try {
                environmentFactory.purgeGhostedEnvironmentWithNoHistory(env);

                if (log.isTraceEnabled()) {
                    log.trace("Ghosted environment " + env + " will be purged from database.");
                }

                successfullyDeletedEnvironments++;
            }
            catch (Throwable t) {
                log.warn("Failed to purge environment " + env + " from the database", t);
                failedEnvironments++;
                // Example with batchSize 50: the 50th failure over any number of calls finishes
                // the cleaner. The rest of the current batch is still attempted.
                if (failedEnvironments >= batchSize) {
                    log.error("Too many environments could not be purged. Stopping ghosted "
                            + "environment cleanup.");
                    setFinished();
                }
            }
        }

        return successfullyDeletedEnvironments;
    }

    @Override
    public String getGhostedObjectName() {
        return "environment";
    }
}
