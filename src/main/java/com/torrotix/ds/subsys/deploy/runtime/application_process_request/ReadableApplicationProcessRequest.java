/*
 * A read-only view of a request: its id and the version ids chosen for a given component.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import java.util.List;
import java.util.UUID;

public interface ReadableApplicationProcessRequest {
    public UUID getId();

    public List<UUID> getVersionIdsForComponentId(UUID componentId);
}
