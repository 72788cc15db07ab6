/*
 * Read access to a snapshot: its id, its version, the id of its owning application, and the
 * configuration version recorded for a given path.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.UUID;

/**
 * An interface allowing for read access to Snapshots that may or may not be 
 * immutable
 */
public interface ReadableSnapshot {

    public UUID getId();

    public long getVersion();

    public abstract Integer getConfigurationVersionForPath(String path);

    /**
     * Gets the UUID of the application the snapshot was created for 
     */
    public abstract UUID getApplicationId();

}
