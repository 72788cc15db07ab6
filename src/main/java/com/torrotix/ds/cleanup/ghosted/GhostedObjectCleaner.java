/*
 * Base class for batch cleaners driven by GhostedObjectCleanup. A subclass purges one batch per
 * call and calls setFinished when nothing remains or too many purges fail. The driver adds each
 * batch's count to the running total.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.commons.util.Check;

import java.util.Date;

public abstract class GhostedObjectCleaner {
    private static final String BATCH_SIZE_PROPERTY =
            "com.torrotix.ds.cleanup.ghosted.GhostedObjectCleanup.ghostedDeletionBatchSize";
    /**
     * Integer.getInteger uses 50 when the property is unset or not an integer; it is read once at
     * class load.
     */
    protected static final int BATCH_SIZE = Integer.getInteger(BATCH_SIZE_PROPERTY, 50);

    /**
     * Determines the number of ghosted objects to remove from the database at a time. Some of
     * these may not actually be removed successfully, but they should be pretty rare. The
     * default value is 50.
     */
    private final int batchSize;

    private int count;
    /**
     * Once set it stays true, so a cleaner instance cannot be reused for another run.
     */
    private boolean isFinished;

    protected GhostedObjectCleaner(int batchSize) {
        Check.positive(batchSize);
        this.batchSize = batchSize;
    }

    public void addNumberOfObjectsGhosted(int numGhosted) {
        count += numGhosted;
    }

    public int getNumberOfObjectsGhosted() {
        return count;
    }

    public boolean isFinished() {
        return isFinished;
    }

    protected void setFinished() {
        isFinished = true;
    }

    protected int getBatchSize() {
        return batchSize;
    }

    public abstract int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate);

    public abstract String getGhostedObjectName();
}
