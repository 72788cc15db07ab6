/*
 * Read-only row built directly by the constructor expression in ZInventoryFactory's search query.
 * It carries the entry's own columns together with the ids and names of its application,
 * environment and component, so callers need no further lookups.
 */
package com.torrotix.ds.zos;

import java.util.UUID;

/**
 * Stores the application, environment and component names along with the regular entity data.
 * Can be returned directly from a hibernate query
 */
public class ZInventorySearchResult {

    public final UUID id;
    public final UUID applicationId;
    public final UUID componentId;
    public final UUID environmentId;
    public final UUID versionId;
    public final String versionName;
    public final String applicationName;
    public final String componentName;
    public final String environmentName;
    public final String filename;
    public final String deployType;
    public final String operationType;
    public final String target;
    public final String targetType;
    public final String inputs;
    public final long deployTime;
    public final long inactivateTime;
    public final boolean active;

    /**
     * Parameter order follows the select list in the factory's search HQL, not the field
     * declaration order; reordering either side breaks the query's mapping onto this constructor.
     */
    public ZInventorySearchResult(UUID id, UUID versionId, String versionName, UUID applicationId, String applicationName,
            UUID environmentId, String environmentName,
            UUID componentId, String componentName, String filename, long deployTime,
            long inactivateTime, boolean active, String deployType,
            String target, String targetType, String operationType,
            String inputs) {

        this.id = id;
        this.applicationId = applicationId;
        this.componentId = componentId;
        this.environmentId = environmentId;
        this.versionId = versionId;
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.environmentName = environmentName;
        this.versionName = versionName;
        this.filename = filename;
        this.deployTime = deployTime;
        this.inactivateTime = inactivateTime;
        this.active = active;
        this.deployType = deployType;
        this.target = target;
        this.targetType = targetType;
        this.operationType = operationType;
        this.inputs = inputs;
    }
}
