/*
 * Describes one inventory change an application process makes for a component: add or remove a
 * named inventory status on a set of versions chosen by the ChangeSelection. updateInventory
 * resolves the status and gets the versions from getVersionList. For ADD it writes desired
 * inventory entries, environment property inventory and the deployed-snapshot entry. For any other
 * change type it removes matching entries found in the list the caller passes in. Factories are
 * looked up statically on each use, so the object holds only ids, a name and two enums.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;

public class ApplicationProcessInventoryChange implements Serializable {

    /**
     * Status name of the desired inventory entry that records a deployed snapshot. Such entries
     * use the application id as their component uuid.
     */
    public static final String SNAPSHOT_INVENTORY_STATUS = "_DEPLOYED_SNAPSHOT";

    public static final long serialVersionUID = 123125214;

    private UUID componentId;
    private String statusName;
    private InventoryChange.ChangeType changeType;
    private InventoryChange.ChangeSelection changeSelection;

    public ApplicationProcessInventoryChange(UUID componentId, String statusName,
                                             InventoryChange.ChangeType changeType, InventoryChange.ChangeSelection changeSelection) {
        // All four values are required and an empty status name is rejected, which also keeps
        // hashCode from failing on null fields.
        Check.nonNull(componentId, "component id");
        Check.nonEmpty(statusName, "status name");
        Check.nonNull(changeType, "change type");
        Check.nonNull(changeSelection, "change selection");

        this.componentId = componentId;
        this.statusName = statusName;
        this.changeType = changeType;
        this.changeSelection = changeSelection;
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    public UUID getComponentId() {
        return this.componentId;
    }

    public Component getComponent() {
        return getComponentFactory().getComponentForId(this.componentId);
    }

    public String getStatusName() {
        return this.statusName;
    }

    public InventoryChange.ChangeType getChangeType() {
        return this.changeType;
    }

    public InventoryChange.ChangeSelection getChangeSelection() {
        return this.changeSelection;
    }

    public void updateInventory(ApplicationProcessRequest request, List<DesiredInventoryEntry> desiredInventoryEntries) {
        DeployInventoryFactory factory = getInventoryFactory();

        Environment environment = request.getEnvironment();
        Component component = getComponent();
        Snapshot snapshot = request.getSnapshot();
        // Resolved as an inventory status, not a version status. A missing name aborts before any
        // inventory is touched.
        Status status = getStatusFactory().getInventoryStatus(this.statusName);
        if (status == null) {
            throw new TranslatableException("Could not find status with name '%s' for a process in '%s'. Validate the inventory status configuration.", this.statusName, component.getName());
        }

        UUID environmentId = environment.getId();
        UUID componentId = component.getId();
        UUID applicationId = environment.getApplication().getId();
        // Stays null when the request has no snapshot, in which case no snapshot entry is written.
        UUID snapshotId = null;

        if (snapshot != null) {
            snapshotId = snapshot.getId();
        }

        List<Version> versionList = getVersionList(request);
        DesiredInventoryEntry lastDeployedSnapshotEntry = null;

        // The latest snapshot is derived from the entries the caller passes in, not read again
        // from the database.
        Snapshot latestSnapshot = environment.getLatestSnapshot(desiredInventoryEntries);
        // Finds the entry filed under the application id, which is the deployed-snapshot entry. If
        // several match, the last one in the list wins.
        for (DesiredInventoryEntry entry : desiredInventoryEntries) {
            if (ObjectUtils.equals(entry.getComponentUuid(), applicationId)) {
                lastDeployedSnapshotEntry = entry;
            }
        }

        for (Version version : versionList) {
            UUID versionId = version.getId();

            if (InventoryChange.ChangeType.ADD.equals(this.changeType)) {
                DeploymentRequest deploymentRequest = request.getDeploymentRequest();
                PropertyContext context = request.getContext();
                UUID requestId = deploymentRequest.getId();

                // On ADD, the previous snapshot entry is removed when the latest snapshot includes
                // this component, so a new deployment replaces the old snapshot record.
                if (latestSnapshot != null && latestSnapshot.getComponentsWithVersions().contains(component)
                        && lastDeployedSnapshotEntry != null) {
                    factory.getDesiredInventoryUpdater().removeEntry(lastDeployedSnapshotEntry.getId());
                }

                // When the request is limited to changed versions, a version that already has this
                // status in the environment is skipped. Otherwise an entry is always written.
                if (!request.isOnlyChanged() || factory.getDesiredEntry(environmentId, null, versionId, this.statusName) == null) {
                    // Example: a unique status on a FULL version goes through addUniqueEntry,
                    // while a non-unique status or any other version type goes through addEntry.
                    if (status.isUnique() && version.getType().equals(Version.VersionType.FULL)) {
                        factory.getDesiredInventoryUpdater().addUniqueEntry(environmentId, null, componentId, versionId, this.statusName, requestId);
                    }
                    else {
                        factory.getDesiredInventoryUpdater().addEntry(environmentId, null, componentId, versionId, this.statusName, requestId);
                    }
                }

                String path = VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(environment, component);
                // Property inventory is recorded only if the context captured a version for this
                // environment-component property path; otherwise that step is skipped.
                Integer propSheetVersion = context.getVersionForPropSheetPath(path);
                if (propSheetVersion != null) {
                    PropSheet envPropSheet = environment.getPropertiesForComponent(component, propSheetVersion);
                    factory.getEnvironmentPropertyInventoryUpdater().addEntry(environmentId, componentId,
                            envPropSheet.getPersistenceData().getRelativeVersion(), requestId);
                }

                if (snapshotId != null) {
                    // Written as a unique entry under the application id, using the status name
                    // defined above.
                    factory.getDesiredInventoryUpdater().addUniqueEntry(environmentId, null, applicationId, snapshotId, SNAPSHOT_INVENTORY_STATUS, requestId);
                }

            }
            else {
                // For any non-ADD change, only entries in the passed list that match both the
                // version and the status are removed, each under its own role uuid.
                for (DesiredInventoryEntry desiredEntry : desiredInventoryEntries) {
                    if (desiredEntry.getVersionUuid().equals(versionId)
                            && desiredEntry.getStatus().equals(this.statusName)) {
                        factory.getDesiredInventoryUpdater().removeEntry(environmentId, desiredEntry.getRoleUuid(), versionId, this.statusName);
                    }
                }
            }
        }
    }

    private List<Version> getVersionList(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();

        // A selection not listed here leaves the list empty, so updateInventory does nothing.
        switch (this.changeSelection) {
        case ALL_NOT_IN_SNAPSHOT:
            versionList = getVersionsForAllNotInSnapshot(request);
            break;
        case ALL_SELECTED:
            versionList = getVersionsForAllSelected(request);
            break;
        case ALL_SELECTED_WITH_STATUS:
            versionList = getVersionsForAllSelectedWithStatus(request);
            break;
        case ALL_SELECTED_WITHOUT_STATUS:
            versionList = getVersionsForAllSelectedWithoutStatus(request);
            break;
        case ALL_WITH_STATUS:
            versionList = getVersionsForAllWithStatus(request);
            break;
        default: break;
        }

        return versionList;
    }

    private List<Version> getVersionsForAllNotInSnapshot(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();

        Component component = getComponent();
        UUID environmentId = request.getEnvironment().getId();

        // Get current desired inventory
        List<DesiredInventoryEntry> currentDesiredEntries = 
                getInventoryFactory().getDesiredEntriesForEnvironment(environmentId);

        // Get versions in snapshot
        Snapshot snapshot = request.getSnapshot();
        // This selection compares against a snapshot, so a request without one fails here.
        if (snapshot == null) {
            throw new TranslatableException("This process includes rollback steps which require a snapshot, but no snapshot was provided.");
        }

        List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
        Set<UUID> snapshotVersionIds = new HashSet<UUID>();
        for (Version version : snapshotVersions) {
            snapshotVersionIds.add(version.getId());
        }

        // Create list of versions in desired inventory but not snapshot
        for (DesiredInventoryEntry entry : currentDesiredEntries) {
            // Example: if the environment holds v1, v2 and v3 of this component with this status
            // and the snapshot holds v2, the result is v1 and v3. Each is loaded through
            // getVersionForId, which checks read access.
            if (entry.getComponentUuid().equals(this.componentId)
                    && entry.getStatus().equals(this.statusName)) {
                if (!snapshotVersionIds.contains(entry.getVersionUuid())) {

                    // get Version objects
                    Version version = getDeployConfigFactory().getVersionFactory()
                                                              .getVersionForId(entry.getVersionUuid());
                    versionList.add(version);
                }
            }
        }

        return versionList;
    }

    private List<Version> getVersionsForAllSelected(ApplicationProcessRequest request) {
        Component component = getComponent();

        // Returns the request's own list for the component, with no inventory filtering.
        return request.getVersionsForComponent(component);
    }

    private List<Version> getVersionsForAllSelectedWithStatus(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();

        Component component = getComponent();
        List<Version> requestVersions = request.getVersionsForComponent(component);

        UUID environmentId = request.getEnvironment().getId();

        // Get current desired inventory
        List<DesiredInventoryEntry> currentDesiredEntries = 
                getInventoryFactory().getDesiredEntriesForEnvironment(environmentId);

        // Confirm versions from request have this status
        for (Version version : requestVersions) {
            boolean statusFound = false;

            // Matching is by version id and status name alone; a version is kept once any entry
            // matches.
            for (DesiredInventoryEntry entry : currentDesiredEntries) {
                if (entry.getVersionUuid().equals(version.getId())
                        && entry.getStatus().equals(this.statusName)) {
                    statusFound = true;
                    break;
                }
            }

            if (statusFound) {
                versionList.add(version);
            }
        }

        return versionList;
    }

    private List<Version> getVersionsForAllSelectedWithoutStatus(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();

        Component component = getComponent();
        List<Version> requestVersions = request.getVersionsForComponent(component);

        // Copies every selected version into a new list without consulting inventory, so changes
        // to the result do not reach the request's list.
        for (Version version : requestVersions) {
            versionList.add(version);
        }

        return versionList;
    }

    private List<Version> getVersionsForAllWithStatus(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();

        UUID environmentId = request.getEnvironment().getId();

        // Get current desired inventory
        List<DesiredInventoryEntry> currentDesiredEntries = 
                getInventoryFactory().getDesiredEntriesForEnvironment(environmentId);

        // Create list
        for (DesiredInventoryEntry entry : currentDesiredEntries) {
            // Takes every desired entry of this component with this status, regardless of which
            // versions the request selected.
            if (entry.getComponentUuid().equals(this.componentId)
                    && entry.getStatus().equals(this.statusName)) {

                // get Version objects
                Version version = getDeployConfigFactory().getVersionFactory()
                                                          .getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }

        return versionList;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ApplicationProcessInventoryChange) {
            // Equal when both are the same class and their component id, status name, selection
            // and change type match.
            ApplicationProcessInventoryChange other = (ApplicationProcessInventoryChange) obj;
            result = other.getClass() == this.getClass()
                    && this.componentId.equals(other.componentId)
                    && this.statusName.equals(other.statusName)
                    && this.changeSelection == other.changeSelection
                    && this.changeType == other.changeType;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.componentId.hashCode();
        hash = hash * 31 + this.statusName.hashCode();
        hash = hash * 31 + this.changeSelection.hashCode();
        hash = hash * 31 + this.changeType.hashCode();

        return hash;
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private DeployInventoryFactory getInventoryFactory() {
        // Resolved from the ServiceRegistry on every call rather than stored in a field.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
