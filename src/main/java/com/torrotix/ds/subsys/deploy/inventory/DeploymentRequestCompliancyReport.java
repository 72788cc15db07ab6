/*
 * Builds a compliancy report for a deployment request out of its desired inventory entries. Each
 * entry gets its own DesiredInventoryEntryCompliancyReport, which is run at once. Its correct,
 * missing and desired results for each resource are then copied into this report with the same
 * register calls. The inventory factory comes from the ServiceRegistry.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The CompliancyReport implementation for DeploymentRequests.
 *
 */
public class DeploymentRequestCompliancyReport extends CompliancyReport {
    private static final Logger log = Logger.getLogger(DeploymentRequestCompliancyReport.class);

    private DeploymentRequest request;
    /**
     * The id is read once in the constructor, so a null request fails there with a
     * NullPointerException.
     */
    private UUID requestId;

    public DeploymentRequestCompliancyReport(DeploymentRequest request) {
        this.request = request;
        this.requestId = request.getId();
    }

    @Override
    public void run() {
        // track how long this report takes to run
        long start = new Date().getTime();

        // Entries are handled one after another in the order the factory returns them, and an
        // empty list gives an empty report.
        List<DesiredInventoryEntry> entries =
            getInventoryFactory().getDesiredEntriesForDeploymentRequest(requestId);
        for (DesiredInventoryEntry entry : entries) {
            // The sub-report must run before its result sets are read, or they would be unfilled.
            CompliancyReport entryReport = new DesiredInventoryEntryCompliancyReport(entry);
            entryReport.run();
            for (String resourceId : entryReport.getCorrectResources()) {
                for (CompliancyEntry compliancyEntry : entryReport.getCorrectVersionsForResource(resourceId)) {
                    String versionId = compliancyEntry.getVersionId();
                    String status = compliancyEntry.getStatus();
                    registerCorrectEntry(resourceId, versionId, status);
                }
            }
            // Noncompliant resources supply the missing versions, so a resource can add both
            // correct and missing entries.
            for (String resourceId : entryReport.getNoncompliantResources()) {
                for (CompliancyEntry compliancyEntry : entryReport.getMissingVersionsForResource(resourceId)) {
                    String versionId = compliancyEntry.getVersionId();
                    String status = compliancyEntry.getStatus();
                    registerMissingEntry(resourceId, versionId, status);
                }
            }
            for (String resourceId : entryReport.getDesiredResources()) {
                for (CompliancyEntry compliancyEntry : entryReport.getDesiredVersionsForResource(resourceId)) {
                    String versionId = compliancyEntry.getVersionId();
                    String status = compliancyEntry.getStatus();
                    registerDesiredEntry(resourceId, versionId, status);
                }
            }
        }

        long end = new Date().getTime();
        // Elapsed milliseconds come from two wall-clock readings and are logged only at debug
        // level.
        log.debug("Took " + (end - start) + " ms to calculate compliancy for " + request);
    }

    /**
     * @return DeployInventoryFactory
     */
    protected DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
