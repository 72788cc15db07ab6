/*
 * Turns an inventory compliancy entry into JSON by resolving the entry's stored version id and
 * status name into full objects. It then passes their serialization to the version and status
 * resources.
 */
package com.torrotix.ds.web.rest.inventory;

import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.status.StatusResource;

import java.util.UUID;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

public class CompliancyEntryResource extends AbstractResource<CompliancyEntry> {

    @Context UriInfo uriInfo;

    public static CompliancyEntryResource getInstance() {
        return new CompliancyEntryResource();
    }

    /**
     * Created once per resource instance, when the instance is constructed.
     */
    private final StatusFactory statusFactory = FactoryLookup.getStatusFactory();

    @Override
    protected JSONObject getBasicJSON(CompliancyEntry entry) throws Exception {
        JSONObject result = new JSONObject();

        // The entry stores the version id as a string, so it is parsed into a UUID before the
        // version lookup.
        UUID versionId = UUIDUtil.fromString(entry.getVersionId());
        Version version = FactoryLookup.getVersionFactory().getVersionForId(versionId);
        // The version is nested in its BASIC form with LINKED output.
        result.put("version", VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED));

        String statusName = entry.getStatus();
        // The status name is looked up among inventory statuses, and the result is nested as the
        // "status" field.
        Status status = statusFactory.getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));

        return result;
    }

}
