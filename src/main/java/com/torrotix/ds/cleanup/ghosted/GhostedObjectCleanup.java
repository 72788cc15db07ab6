/*
 * Drives a list of cleaners in order, giving each cleaner repeated batches until it reports
 * finished or cleanupEndDate passes. Each batch runs in its own transaction. All cleaners share
 * one age cutoff computed at the start. Per-cleaner totals are logged even when a batch throws.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class GhostedObjectCleanup {
    private static final Logger log = Logger.getLogger(GhostedObjectCleanup.class);

    private static final String DAYS_TO_KEEP_GHOSTED_PROPERTY =
            "com.torrotix.ds.cleanup.ghosted.GhostedObjectCleanup.daysToKeepGhosted";
    /**
     * Determines how many days of ghosted data not to remove from the database. Default value is 14
     * days.
     */
    private static final int DAYS_TO_KEEP_GHOSTED = Integer.getInteger(DAYS_TO_KEEP_GHOSTED_PROPERTY, 14);

    static final String DISABLE_GHOSTED_CLEANUP_PROPERTY =
            "com.torrotix.ds.cleanup.ghosted.GhostedCleanup.disable";

    /**
     * @param cleanupEndDate
     *      No new batch is started after this time.
     */
    public void purgeGhostedObjects(Date cleanupEndDate, List<GhostedObjectCleaner> ghostedObjectCleaners) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; in that
        // case nothing runs and nothing is logged.
        if (!Boolean.getBoolean(DISABLE_GHOSTED_CLEANUP_PROPERTY)) {
            // With the default of 14, only objects ghosted more than 14 days before this call are
            // eligible.
            Date cleanupOlderThanDate = DateUtils.addDays(new Date(), -DAYS_TO_KEEP_GHOSTED);
            // Each batch runs in its own transaction
            try {
                for (GhostedObjectCleaner cleaner : ghostedObjectCleaners) {
                    // The end date is checked only before each batch, so a running batch may
                    // finish after it. A cleaner reached after the end date gets no batches but
                    // still appears in the summary.
                    while (new Date().before(cleanupEndDate) && !cleaner.isFinished()) {

                        TxManager txman = UDTxManagerLookup.get();
                        txman.begin();
                        try {
                            int numPurged = cleaner.purgeBatchOfGhostedObjects(cleanupOlderThanDate);
                            // The count is added only after a successful commit. If the purge or
                            // the commit throws, end still runs, the exception leaves both loops,
                            // the remaining cleaners are skipped, and the summary is logged.
                            txman.commit();

                            cleaner.addNumberOfObjectsGhosted(numPurged);
                            if (log.isDebugEnabled()) {
                                log.debug(cleaner.getNumberOfObjectsGhosted() + " deleted " +
                                        cleaner.getGhostedObjectName() + "s purged so far.");
                            }
                        }
                        finally {
                            txman.end();
                        }
                    }
                }
            }
            finally {
                for (GhostedObjectCleaner cleaner : ghostedObjectCleaners) {
                    log.info(cleaner.getNumberOfObjectsGhosted() + " deleted " +
                            cleaner.getGhostedObjectName() + "s purged from database.");
                }
                log.info("Finished purging ghosted objects.");
            }
        }
    }
}
