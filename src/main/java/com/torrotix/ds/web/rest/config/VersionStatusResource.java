/*
 * JSON form of a status applied to a component version: which status (by name and as the status's
 * own JSON), when it was applied and by whom.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.security.SecurityUser;

import org.codehaus.jettison.json.JSONObject;

public class VersionStatusResource extends AbstractResource<VersionStatus> {

    public static VersionStatusResource getInstance() {
        return new VersionStatusResource();
    }

    @Override
    protected JSONObject getBasicJSON(VersionStatus versionStatus) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", versionStatus.getId());
        result.put("name", versionStatus.getStatusName());
        result.put("date", versionStatus.getCreatedTime());
        SecurityUser user = versionStatus.getUser();
        if (user != null) {
            result.put("userName", user.getName());
            result.put("userDisplayName", user.getDisplayName());
        }
        Status status = versionStatus.getStatus();
        if (status != null) {
            result.put("status", StatusResource.getInstance().toJSON(status));
        }
        return result;
    }
}
