/*
 * Static entry point to the runtime caches, where every getter forwards to the single provider
 * held in a static field.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestCache;

/**
 * Static access to the runtime caches through a shared RuntimeCacheProvider.
 */
public class RuntimeCacheLookup {

    /**
     * Protected and non-final, so a subclass or code in this package can replace the provider, and
     * later getter calls use the new one.
     */
    protected static RuntimeCacheProvider provider = new RuntimeCacheProviderImpl();

    public static SnapshotCache getSnapshotCache() {
        return provider.getSnapshotCache();
    }

    public static ApplicationProcessRequestCache getApplicationProcessRequestCache() {
        return provider.getApplicationProcessRequestCache();
    }

    public static ApplicationCache getApplicationCache() {
        return provider.getApplicationCache();
    }
}
