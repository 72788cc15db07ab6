/*
 * Plain holder of a component's id, name and request count. There are no setters, so values come
 * only from the three-argument constructor. The no-argument constructor leaves both references
 * null and the count zero.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

/**
 * Represents a component's associated number of CPRs.
 *
 */
public class CprCount {
    private UUID componentId;
    private String componentName;
    private long requestCount;

    public CprCount() {
    }

    public CprCount(UUID componentId, String componentName, long requestCount) {
        this.componentId = componentId;
        this.componentName = componentName;
        this.requestCount = requestCount;
    }

    public UUID getComponentId() {
        return this.componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public long getRequestCount() {
        return requestCount;
    }
}
