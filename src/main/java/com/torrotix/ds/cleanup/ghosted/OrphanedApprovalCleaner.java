/*
 * Purges orphaned approvals in batches of at most batchSize. The cutoff date passed in is not
 * used. Ids of approvals whose purge threw are passed, as a list, to each later query. A short
 * batch or batchSize accumulated failures finishes the cleaner.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Removes orphaned approvals.
 */
public class OrphanedApprovalCleaner extends GhostedObjectCleaner {
    private static final Logger log = Logger.getLogger(OrphanedApprovalCleaner.class);

    private final ApprovalFactory approvalFactory;

    /**
     * Ids of approvals that couldn't be purged.
     */
    private final Set<UUID> corruptedApprovalIds;

    /**
     * Default constructor grabs implementation from {@link FactoryLookup}.
     */
    public OrphanedApprovalCleaner() {
        this(BATCH_SIZE, FactoryLookup.getApprovalFactory());
    }

    /**
     * Constructor used for testing.
     */
    OrphanedApprovalCleaner(int batchSize, ApprovalFactory approvalFactory) {
        super(batchSize);
        this.approvalFactory = approvalFactory;
        approvalFactory.getClass();  // NullPointerException

        // Lives as long as the instance and only grows.
        corruptedApprovalIds = new HashSet<UUID>();
    }

    @Override
    public int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate) {
        int batchSize = getBatchSize();
        int successfullyDeletedResources = 0;
        List<Approval> approvalsToDelete =
                approvalFactory.getOrphanedApprovals(
                        batchSize, new ArrayList<UUID>(corruptedApprovalIds));

        // Example with batchSize 50: 12 results mark this as the last batch, yet all 12 are still
        // purged.
        if (approvalsToDelete.size() < batchSize) {
            setFinished();
        }

        for (Approval approval : approvalsToDelete) {
            try {
                approvalFactory.purgeApproval(approval);
                successfullyDeletedResources++;
            }
            catch (Exception e) {
                log.warn("Failed to purge orphaned Approval", e);
                corruptedApprovalIds.add(approval.getId());
                // Counted in distinct ids across all batches, so failures from earlier calls
                // contribute.
                if (corruptedApprovalIds.size() >= batchSize) {
                    log.error("Too many approvals could not be purged. Stopping orphaned approval "
                        + "cleanup.");
                    setFinished();
                }
            }
        }
        return successfullyDeletedResources;
    }

    @Override
    public String getGhostedObjectName() {
        return "approval";
    }
}
