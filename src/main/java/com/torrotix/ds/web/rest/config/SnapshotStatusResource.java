/*
 * JSON form of a status applied to a snapshot: which status, by name and as the status's own JSON.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.web.rest.status.StatusResource;

import org.codehaus.jettison.json.JSONObject;

public class SnapshotStatusResource extends AbstractResource<SnapshotStatus> {

    /**
     * Builds a fresh resource on every call, so no state is shared between callers.
     */
    public static SnapshotStatusResource getInstance() {
        return new SnapshotStatusResource();
    }

    @Override
    protected JSONObject getBasicJSON(SnapshotStatus snapshotStatus) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", snapshotStatus.getId());
        result.put("name", snapshotStatus.getStatusName());
        Status status = snapshotStatus.getStatus();
        // When the snapshot status has no linked Status object, the JSON still carries id and name
        // but no "status" key, so clients must not assume that key exists.
        if (status != null) {
            // The nested object takes whatever form StatusResource.toJSON gives it.
            result.put("status", StatusResource.getInstance().toJSON(status));
        }
        return result;
    }
}
