/*
 * An upgrade of stored data that runs while the server is up, a batch of records at a time.
 */
package com.torrotix.air.upgrade;

public interface OnlineUpgrader extends BackgroundProcess {

    /**
     * Upgrades at most the given number of records, in a transaction of its own. Signals the end of
     * the work when no record is left.
     */
    void upgradeRecords(int numberToUpgrade);

    /**
     * @return the number of records still to upgrade; needs an active transaction
     */
    long getRecordsLeftToUpgrade();
}
