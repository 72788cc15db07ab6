/*
 * Holds one shared instance of each runtime cache in static fields, built when the class loads, so
 * every provider instance returns the same caches.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestCache;

public class RuntimeCacheProviderImpl implements RuntimeCacheProvider {

    private static final String SNAPSHOT_CACHE_SIZE_KEY =
            "com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheProvider.snapshotCacheSize";
    private static final int SNAPSHOT_CACHE_SIZE_DEFAULT = 10;
    private static SnapshotCache snapshotCache = 
            new SnapshotCache(getSnapshotCacheSizeSystemSetting());
    /**
     * This cache and the application cache always use the default capacity; the system property
     * sizes only the snapshot cache.
     */
    private static ApplicationProcessRequestCache applicationProcessRequestCache =
            new ApplicationProcessRequestCache(SNAPSHOT_CACHE_SIZE_DEFAULT);
    private static ApplicationCache applicationCache =
            new ApplicationCache(SNAPSHOT_CACHE_SIZE_DEFAULT);

    private static int getSnapshotCacheSizeSystemSetting() {
        // Integer.getInteger falls back to the default when the system property is missing or is
        // not an integer. Zero or negative values also fall back, so a setting of 0 gives a
        // capacity of 10.
        int setting = Integer.getInteger(
                SNAPSHOT_CACHE_SIZE_KEY, SNAPSHOT_CACHE_SIZE_DEFAULT);
        if (setting <= 0) {
            setting = SNAPSHOT_CACHE_SIZE_DEFAULT;
        }
        return setting;
    }

    @Override
    public SnapshotCache getSnapshotCache() {
        return snapshotCache;
    }

    @Override
    public ApplicationProcessRequestCache getApplicationProcessRequestCache() {
        return applicationProcessRequestCache;
    }

    @Override
    public ApplicationCache getApplicationCache() {
        return applicationCache;
    }
}
