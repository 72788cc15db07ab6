/*
 * Checks one desired inventory entry against what is actually on the resources of its environment.
 * It loads the environment and the entry's version, then walks every resource mapped to the
 * version's component. Each resource is registered as desired, and then as correct or missing
 * depending on whether its current inventory holds the same version id and status. An entry whose
 * component UUID equals the environment's application id registers nothing.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The CompliancyReport implementation for DesiredInventoryEntries.
 *
 */
public class DesiredInventoryEntryCompliancyReport extends CompliancyReport {
    private static final Logger log = Logger.getLogger(DesiredInventoryEntryCompliancyReport.class);

    private final DesiredInventoryEntry entry;

    public DesiredInventoryEntryCompliancyReport(DesiredInventoryEntry entry) {
        this.entry = entry;
        // fails fast on a null entry
        entry.getClass();
    }

    @Override
    public void run() {
        // track how long this report takes to run
        long start = new Date().getTime();

        // An environment id that is not found makes entryEnvironment null, and the next step then
        // throws a NullPointerException.
        Environment entryEnvironment = FactoryLookup.getEnvironmentFactory().getEnvironmentForId(this.entry.getEnvironmentUuid());

        String versionId = entry.getVersionId();
        String status = entry.getStatus();
        // Check compliancy if we're not deploying an environment version
        if (!entry.getComponentUuid().equals(entryEnvironment.getApplication().getId())) {
            Version version =
                FactoryLookup.getVersionFactory().getVersionForId(UUIDUtil.fromString(versionId));
            Component component = version.getComponent();
            Map<Resource, List<ResourceInventoryEntry>> currentInventoryMap =
                entryEnvironment.getCurrentResourceInventoryMapForVersion(version);
            // Only resources mapped to this single component are checked, and each one is
            // registered as desired whatever the outcome.
            for (Resource resource : entryEnvironment.getResourcesForComponents(
                    Collections.singletonList(component))) {
                String resourceId = resource.getId().toString();

                // register entry
                registerDesiredEntry(resourceId, versionId, status);

                // check if entry is actually on resource
                boolean hasVersion = false;
                List<ResourceInventoryEntry> resourceEntries = currentInventoryMap.get(resource);
                // A resource with no entry in the inventory map is treated as missing.
                if (resourceEntries != null) {
                    for (ResourceInventoryEntry resourceEntry : resourceEntries) {
                        // Both fields must match. For example, the right version with a different
                        // status still counts as missing.
                        if (resourceEntry.getVersionId().equals(versionId)
                            && resourceEntry.getStatus().equals(status)) {
                            hasVersion = true;
                            break;
                        }
                    }
                }

                // register the results (missing or correct entries)
                if (!hasVersion) {
                    registerMissingEntry(resourceId, versionId, status);
                } else {
                    registerCorrectEntry(resourceId, versionId, status);
                }
            }
        }
        long end = new Date().getTime();
        log.debug("Took " + (end - start) + " ms to calculate compliancy for " + entry);
    }

    /**
     * These three overrides only delegate to the superclass and add no behaviour of their own.
     */
    @Override
    protected void registerDesiredEntry(String resourceId, String versionId, String status) {
        super.registerDesiredEntry(resourceId, versionId, status);
    }

    @Override
    protected void registerCorrectEntry(String resourceId, String versionId, String status) {
        super.registerCorrectEntry(resourceId, versionId, status);
    }

    @Override
    protected void registerMissingEntry(String resourceId, String versionId, String status) {
        super.registerMissingEntry(resourceId, versionId, status);
    }
}
