/*
 * Caches read-only views of application process requests, keyed by UUID, up to the capacity given
 * to RuntimeCache. createRT wraps each request in an ImmutableReadableApplicationProcessRequest,
 * and getKey takes the view's id.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.ds.subsys.deploy.runtime.RuntimeCache;

import java.util.UUID;

public class ApplicationProcessRequestCache
        extends RuntimeCache<UUID, ReadableApplicationProcessRequest, ApplicationProcessRequest> {

    public ApplicationProcessRequestCache(int capacity) {
        super(capacity);
    }

    @Override
    protected ReadableApplicationProcessRequest createRT(ApplicationProcessRequest object) {
        return new ImmutableReadableApplicationProcessRequest(object);
    }

    @Override
    protected UUID getKey(ReadableApplicationProcessRequest object) {
        return object.getId();
    }

}
