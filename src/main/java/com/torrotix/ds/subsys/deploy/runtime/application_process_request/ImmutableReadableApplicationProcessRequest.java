/*
 * Holds a read-only copy of a request: its id and, for each component id, the list of chosen
 * version ids. Both constructors copy their input into an unmodifiable map of unmodifiable lists,
 * so later changes to the source map, lists or request are not reflected. Lookups return an empty
 * list rather than null.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final public class ImmutableReadableApplicationProcessRequest implements ReadableApplicationProcessRequest {
    final private UUID id;
    final private Map<UUID, List<UUID>> componentId2versionIds;

    public ImmutableReadableApplicationProcessRequest(UUID id, Map<UUID, List<UUID>> componentId2versionIds) {
        this.id = id;
        // The parameter, not the field, is reassigned to a copy, so the setValue calls below edit
        // the copy and never the caller's map.
        componentId2versionIds = new HashMap<UUID, List<UUID>>(componentId2versionIds);
        for (Map.Entry<UUID, List<UUID>> e : componentId2versionIds.entrySet()) {
            List<UUID> uuids = e.getValue();
            // A one-element list becomes a singleton list, and any other list becomes an
            // unmodifiable copy.
            if (uuids.size() == 1) {
                uuids = Collections.singletonList(uuids.get(0));
            }
            else {
                uuids = Collections.unmodifiableList(new ArrayList<UUID>(e.getValue()));
            }
            e.setValue(uuids);
            Check.allNonNull(uuids);
        }
        this.componentId2versionIds = Collections.unmodifiableMap(componentId2versionIds);
        Check.nonNull(id);
        Check.allNonNull(componentId2versionIds);
    }

    /**
     * Builds the same shape from a live request by taking each Version's id. A component with
     * versions v1 and v2 maps to v1's id followed by v2's id, in the same order.
     */
    public ImmutableReadableApplicationProcessRequest(ApplicationProcessRequest request) {
        id = request.getId();
        Map<UUID, List<UUID>> map = new HashMap<UUID, List<UUID>>();
        for (Map.Entry<UUID, List<Version>> e : request.getComponentId2versions().entrySet()) {
            List<Version> versions = e.getValue();
            List<UUID> uuids;
            if (versions.size() == 1) {
                uuids = Collections.singletonList(versions.get(0).getId());
            }
            else {
                uuids = new ArrayList<UUID>(versions.size());
                for (Version v : versions) {
                    uuids.add(v.getId());
                }
            }
            Check.allNonNull(uuids);
            map.put(e.getKey(), Collections.unmodifiableList(uuids));
        }
        componentId2versionIds = Collections.unmodifiableMap(map);
        Check.nonNull(id);
        Check.allNonNull(componentId2versionIds);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public List<UUID> getVersionIdsForComponentId(UUID componentId) {
        // A null or unknown component id yields an empty immutable list, never null.
        List<UUID> result = null;
        if (componentId != null) {
            result = componentId2versionIds.get(componentId);
        }
        if (result == null) {
            result = Collections.<UUID> emptyList();
        }
        return result;
    }
}
