/*
 * Holds a fixed snapshot id, version, application id and path-to-configuration-version map, taken
 * either from explicit values or from a Snapshot.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.commons.util.Check;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The immutable version of Snapshot
 */
public final class ImmutableReadableSnapshot
implements ReadableSnapshot {

    private final UUID id;
    private final long version;
    private final Map<String, Integer> path2version;
    private final UUID appId;

    public ImmutableReadableSnapshot(UUID id, long version, UUID appId, Map<String, Integer> path2version) {
        this.id = id;
        this.version = version;
        // The map is copied before wrapping, so later changes to the caller's map do not show
        // through.
        this.path2version = Collections.unmodifiableMap(new HashMap<String, Integer>(path2version));
        this.appId = appId;


        // Validation runs after assignment, on the copied map rather than on the argument.
        Check.nonNull(id);
        Check.allNonNull(this.path2version);
        Check.nonNull(appId);
    }

    public ImmutableReadableSnapshot(Snapshot snapshot) {
        this.id = snapshot.getId();
        this.version = snapshot.getVersion();
        this.path2version = Collections.unmodifiableMap(
                new HashMap<String, Integer>(snapshot.getPath2version()));
        this.appId = snapshot.getApplicationId();

        Check.nonNull(id);
        Check.allNonNull(this.path2version);
        Check.nonNull(appId);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public long getVersion() {
        return version;
    }

    /* (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.config.ReadableSnapshot#getConfigurationVersionForPath(java.lang.String)
     */
    @Override
    public Integer getConfigurationVersionForPath(String path) {
        Integer version = path2version.get(path);

        // An unknown path yields -1 rather than null; e.g. a snapshot whose map holds only path a
        // returns -1 for path b.
        if (version == null) {
            version = -1;
        }

        return version;
    }

    /**
     * Counts the paths in the copied map, which is fixed at construction.
     */
    public int getConfigurationVersionCount() {
        return path2version.size();
    }

    /* (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.config.ReadableSnapshot#getApplicationId()
     */
    @Override
    public UUID getApplicationId() {
        return appId;
    }

}
