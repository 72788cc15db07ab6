/*
 * Decides which of many servers may start an auto integration, using one named lock in
 * ProcessSyncFactory and the string value stored with that lock as the last-run time in
 * milliseconds. acquireLock and releaseLock only delegate to the factory.
 * isTimetoRunAutoIntegration reads and rewrites the stored value without taking the lock itself,
 * so it relies on being called between acquireLock and releaseLock.
 */
package com.torrotix.ds.subsys.synchronization;

import com.torrotix.ds.subsys.system.SystemConfiguration;

public class AutoIntegrationLocking {
    private static final String LOCK_NAME = "HA-AUTO-INTEGRATION-LOCK";

    public boolean acquireLock() {
        return ProcessSyncFactory.getInstance().acquireLock(LOCK_NAME);
    }

    /*
     * As part of the HA model, we allow many servers to try and acquire the
     * auto integration lock.  However, only the first server to hit this method will
     * trigger an auto integrations.
     *
     * We do this by storing a timestamp in our syncs table.  Everyone acquires the lock.
     * However only the first one who does alows it to kick off an auto integration.
     * The timestamp is used to ensure that we don't start multiple auto integration
     * jobs over a long period of time.
     */
    public boolean isTimetoRunAutoIntegration() {
        boolean result = false;

        String value = ProcessSyncFactory.getInstance().getLockValue(LOCK_NAME);
        // The stored value must be a decimal millisecond count; Long.parseLong throws
        // NumberFormatException on null or non-numeric text.
        long lastRun = Long.parseLong(value);

        if (System.currentTimeMillis() - lastRun > SystemConfiguration.getInstance().getRepoAutoIntegrationPeriod()) {
            // everybody who caught the lock at the same time will be trying to store the same timestamp
            // so really, we are just saying its either before or after the given millisecond in time. Meaning if
            // 1000 servers all acquire the lock at the same time, they are all going to set the value to be the same
            // We just don't want a start over timestamp that is basically system start + repoAutoIntegrationPeriod
            long currentTime = System.currentTimeMillis();
            // Rounds the current time down to a multiple of the period, e.g. period 3600000 and
            // currentTime 7250000 give 7250000 - 50000 = 7200000.
            long newTime = currentTime - (currentTime % SystemConfiguration.getInstance().getRepoAutoIntegrationPeriod());

            ProcessSyncFactory.getInstance().setLockValue(LOCK_NAME, String.valueOf(newTime));
            result = true;
        }

        return result;
    }

    public boolean releaseLock() {
        return ProcessSyncFactory.getInstance().releaseLock(LOCK_NAME);
    }

}
