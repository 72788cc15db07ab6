/*
 * Immutable pair of a version UUID and a long deploy time, with no validation.
 */
package com.torrotix.ds.zos;

import java.util.UUID;

// Simple struct to pair a version id with its deploy time
public class VersionIdAndDeployTime {
    public final UUID id;
    public final long time;

    public VersionIdAndDeployTime(UUID id, long time) {
        this.id = id;
        this.time = time;
    }
}
