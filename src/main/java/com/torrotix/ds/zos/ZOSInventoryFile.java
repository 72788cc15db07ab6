/*
 * Value key for one deployed file at one target, produced by the factory's distinct file query and
 * read through package-private fields during rollback.
 */
package com.torrotix.ds.zos;

import java.util.Objects;
import java.util.UUID;

/**
 * Class used to hold information about an individual file
 * when doing inventory queries in the database
 */
public class ZOSInventoryFile {

    final String filename;
    final String target;
    final String targetType;
    final UUID environemntId;
    final UUID componentId;
    final UUID versionId;

    public ZOSInventoryFile(String filename, String target, String targetType, UUID environmentId,
            UUID componentId, UUID versionId) {

        this.filename = filename;
        this.target = target;
        this.targetType = targetType;
        this.environemntId = environmentId;
        this.componentId = componentId;
        this.versionId = versionId;
    }

    /**
     * Hashes the same six fields that equals compares, so files that are equal always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(environemntId, filename, target, targetType, componentId,
                versionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass is never equal to an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ZOSInventoryFile other = (ZOSInventoryFile) obj;
        return Objects.equals(environemntId, other.environemntId)
                && Objects.equals(filename, other.filename)
                && Objects.equals(target, other.target)
                && Objects.equals(targetType, other.targetType)
                && Objects.equals(componentId, other.componentId)
                && Objects.equals(versionId, other.versionId);
    }
}
