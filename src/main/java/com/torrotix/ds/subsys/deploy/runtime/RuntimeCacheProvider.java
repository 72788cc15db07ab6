/*
 * Supplies the snapshot, application process request and application caches that
 * RuntimeCacheLookup hands out.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestCache;

public interface RuntimeCacheProvider {

    SnapshotCache getSnapshotCache();

    ApplicationProcessRequestCache getApplicationProcessRequestCache();

    ApplicationCache getApplicationCache();
}
