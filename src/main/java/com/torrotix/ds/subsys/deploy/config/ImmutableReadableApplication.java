/*
 * Captures an application's id, version and component id set at construction, so later reads
 * return those values.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * An immutable version of an Application.
 */
public class ImmutableReadableApplication
implements ReadableApplication {

    private final UUID id;
    private final long version;
    private final Set<UUID> compIds;

    public ImmutableReadableApplication(Application app) {
        id = app.getId();
        version = app.getVersion();
        compIds = app.getComponentIdSet();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public Set<UUID> getComponentIdSet() {
        // Each call returns an unmodifiable view, so callers cannot change the set through this
        // object.
        return Collections.unmodifiableSet(compIds);
    }
}
