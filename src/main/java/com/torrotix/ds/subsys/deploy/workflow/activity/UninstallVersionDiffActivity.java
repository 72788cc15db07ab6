/*
 * Works out which versions of one component should be uninstalled, and runs a child activity once
 * for each of those versions. execute reads the request, component, optional resource and
 * inventory snapshot from the runtime properties of the context. Inside a database transaction it
 * picks versions by the configured RollbackType and rewrites the component's desired inventory to
 * exactly those versions. After the transaction it builds one child context per chosen version
 * from plain string copies and starts the first one. The current UserLookup user is switched
 * during the transaction and cleared when it ends.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UninstallVersionDiffActivity
extends SequenceActivity {

    private static final Logger log =
        Logger.getLogger(UninstallVersionDiffActivity.class);
    private static final long serialVersionUID = 0L;
    public static final String STATUS_NAME = "statusName";
    /**
     * Property key under which the RollbackType name is stored; getRollbackType reads it back with
     * valueOf, so the stored value must be an enum constant name.
     */
    public static final String ROLLBACK_TYPE = "selectionType";

    /**
     * Fault handling is delegated entirely to this handler, which is built with this class's
     * logger.
     */
    private final ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(log);
    
    /**
     * Holds plain id strings captured inside the transaction, so child contexts can be built after
     * it ends without touching persistent objects; resourceId stays null on the environment path.
     */
    static class ChildSetup {
        String componentId;
        String resourceId;
        String environmentId;
        String versionId;
    }

    /**
     * UNDESIRED uninstalls current versions that the target snapshot does not contain;
     * LAST_DEPLOYED uninstalls the difference between current versions and a JSON inventory
     * snapshot.
     */
    public static enum RollbackType {
        UNDESIRED,
        LAST_DEPLOYED,
    }

    public UninstallVersionDiffActivity(UUID id) {
        super(id);
    }


    /**
     * A null component leaves the component id property unset, so getComponent later returns null;
     * rollbackType must be non-null because toString is called on it.
     */
    public UninstallVersionDiffActivity(Component component, String statusName,
            RollbackType rollbackType) {
        super(UUID.randomUUID().toString());

        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        setProperty(STATUS_NAME, statusName);
        setProperty(ROLLBACK_TYPE, rollbackType.toString());
    }

    /**
     * Returns null when the property was never set, for example when the activity was built with a
     * null component.
     */
    public UUID getComponentId() {
        String componentIdString =
            getProperty("activity.component.id");
        UUID componentId = null;
        if (componentIdString != null) {
            componentId = UUIDUtil.fromString(componentIdString);
        }
        return componentId;
    }

    public Component getComponent() {
        UUID componentId = getComponentId();
        Component result = null;
        if (componentId != null) {
            result = getComponentFactory().getComponentForId(componentId);
        }
        return result;
    }


    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }


    /**
     * An absent property falls back to UNDESIRED; a name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    public RollbackType getRollbackType() {
        String rollbackTypeName = getProperty(ROLLBACK_TYPE);
        RollbackType result;
        if (rollbackTypeName != null) {
            result = RollbackType.valueOf(rollbackTypeName);
        }
        else {
            result = RollbackType.UNDESIRED;
        }

        return result;
    }


    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        List<ChildSetup> childSetups = new ArrayList<>();

        // Extract the important things from the execution context state.
        UUID requestId = Objects.requireNonNull(getAppRequestId(executionContext));
        UUID componentId = Objects.requireNonNull(getComponentId(executionContext));
        UUID resourceId = getResourceId(executionContext);
        // Parsed before the transaction, so malformed snapshot JSON makes execute throw
        // JSONException without running any queries or updates.
        JSONArray inventorySnapshot = getInventorySnapshot(executionContext);

        // Make queries and updates in a transaction.
        getDbOperator().runSync(null, (ctx) -> {
            // The lambda fills a list owned by the outer method; clearing it first means that if
            // the body runs more than once, the list holds only the last run's results.
            childSetups.clear();

            // The request is loaded as the system user, the version queries then run as the
            // request's user, and the inventory reset runs as the system user again; the finally
            // block clears the user so the thread keeps none afterwards.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                ApplicationProcessRequest apr =
                    getDeployRuntimeFactory()
                    .getApplicationProcessRequest(requestId);

                // Set the user from the applicationProcessRequest
                UserLookup.setUser(apr.getUser());

                Environment environment = apr.getEnvironment();
                Component component = getComponentFactory().getComponentForId(componentId);

                List<Version> versionList;
                // With a resource id the versions come from that resource's inventory; otherwise
                // they come from the environment's desired inventory.
                if (resourceId != null) {
                    Resource resource = getResourceFactory().getResourceForId(resourceId);
                    versionList = getVersionList(resource,
                            apr.getSnapshot(), component, apr.isOnlyChanged(),
                            inventorySnapshot);
                }
                else {
                    versionList = getVersionList(environment,
                            apr.getSnapshot(), component, apr.isOnlyChanged(),
                            inventorySnapshot);
                }

                // Add child execution contexts if we have anything to add.
                if (!versionList.isEmpty()) {
                    String componentIdString = componentId.toString();
                    String resourceIdString = null;
                    if (resourceId != null) {
                        resourceIdString = resourceId.toString();
                    }
                    String environmentIdString = environment.getId().toString();
                    for (Version version : versionList) {
                        ChildSetup childSetup = new ChildSetup();
                        childSetup.componentId = componentIdString;
                        childSetup.resourceId = resourceIdString;
                        childSetup.environmentId = environmentIdString;
                        childSetup.versionId = version.getId().toString();
                        childSetups.add(childSetup);
                    }
                }

                // Reset the desired inventory, even if we don't have anything for our children
                UserLookup.setUser(UserLookup.getSystemUser());
                // Runs even when versionList is empty; in that case it only removes the
                // component's desired entries for the environment and adds none.
                resetDesiredInventory(versionList, componentId,
                        environment.getId(), apr.getDeploymentRequest().getId());
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // An empty list records a noVersionsSelected marker on the context and closes the activity
        // without creating children.
        if (childSetups.isEmpty()) {
            // No versions selected, so there is nothing to do.
            executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
            return ExecutionStatus.CLOSED;
        }

        // We have children.
        // Add a child execution context for each component-version pair.
        Activity childActivity = getSingletonChildActivity();
        ExecutionContext firstContext = null;
        for (ChildSetup setup : childSetups) {
            ExecutionContext childContext = executionContext.createChild(childActivity);
            if (firstContext == null) {
                firstContext = childContext;
            }
            childContext.setRuntimeProperty("activity.component.id", setup.componentId);
            if (setup.resourceId != null) {
                childContext.setRuntimeProperty("activity.resource.id", setup.resourceId);
            }
            childContext.setRuntimeProperty("activity.application.environment.id", setup.environmentId);
            childContext.setRuntimeProperty("activity.version.id", setup.versionId);
        }

        if (firstContext == null) {
            throw new RuntimeException(String.format(
                    "activity has no children: class=%s name=%s",
                    getClass().getName(), StringUtil.escapeJava(getName())));
        }

        // Only the first child context is started here, and EXECUTING is returned so that this
        // activity stays open.
        firstContext.executeActivity();
        return ExecutionStatus.EXECUTING;
    }

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    /**
     * Returns null when no snapshot property is set; callers treat null as "no LAST_DEPLOYED
     * differences".
     */
    private JSONArray getInventorySnapshot(ExecutionContextState executionContext)
            throws JSONException {
        String inventorySnapshotString =
            executionContext.getRuntimeProperty("desired.inventory.snapshot");
        if (inventorySnapshotString != null) {
            return new JSONArray(inventorySnapshotString);
        }
        return null;
    }

    private UUID getComponentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.component.id");
    }

    private UUID getResourceId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.resource.id");
    }

    /**
     * Clears all desired entries for the component in the environment, then adds one entry per
     * version, in list order, with this activity's status name, a null second argument and the
     * deployment request id. The removal has to come first, or old entries would stay next to the
     * new ones. Example: versions [v3, v2] leave exactly two desired entries, for v3 and then v2.
     */
    void resetDesiredInventory(List<Version> versionList,
            UUID componentId, UUID environmentId, UUID deploymentProcessRequestId) {
        DeployInventoryFactory factory = getInventoryFactory();

        // clear desired for component
        factory.getDesiredInventoryUpdater()
            .removeEntriesForComponentAndEnvironment(componentId, environmentId);

        // create new desired inventory
        for (Version version : versionList) {
            factory.getDesiredInventoryUpdater()
                .addEntry(environmentId,
                        null,
                        componentId,
                        version.getId(),
                        getStatusName(),
                        deploymentProcessRequestId);
        }
    }

    /**
     * Passes no inventory snapshot, so under LAST_DEPLOYED this overload always returns an empty
     * list.
     */
    public List<Version> getVersionList(Environment environment, Snapshot snapshot,
            Boolean isOnlyChanged) {
        return getVersionList(environment, snapshot, getComponent(), isOnlyChanged, null);
    }

    /**
     * UNDESIRED needs a snapshot and throws IllegalArgumentException without one; LAST_DEPLOYED
     * uses inventorySnapshot and returns an empty list when it is null.
     */
    public List<Version> getVersionList(Environment environment, Snapshot snapshot,
            Component component, Boolean isOnlyChanged, JSONArray inventorySnapshot) {
        List<Version> versionList;
        RollbackType rollbackType = getRollbackType();

        if (RollbackType.UNDESIRED.equals(rollbackType)) {
            if (snapshot == null) {
                throw new IllegalArgumentException("The UninstallVersionDiffActivity"
                   + " only works when given a snapshot to uninstall to.");
            }
            versionList = getReversedUndesiredVersionList(environment, snapshot, component);
        }
        else if (RollbackType.LAST_DEPLOYED.equals(rollbackType)) {
            versionList = getVersionsSinceLastDeployed(environment, component, inventorySnapshot);
        }
        else {
            versionList = new ArrayList<>();
        }
        return versionList;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Reverses the current versions and then drops every version the snapshot holds for the
     * component, using Version equality. Example: current [v1, v2, v3] reverses to [v3, v2, v1];
     * if the snapshot holds v1, the result is [v3, v2].
     */
    private List<Version> getReversedUndesiredVersionList(Environment environment,
            Snapshot snapshot, Component component) {
        List<Version> versionList = getCurrentVersionList(environment, component);
        Collections.reverse(versionList);
        versionList.removeAll(snapshot.getVersionsForComponent(component));

        return versionList;
    }

    /**
     * Keeps only desired inventory entries whose status equals this activity's status name, in the
     * order the environment returns them, and loads a Version for each one.
     */
    private List<Version> getCurrentVersionList(Environment environment, Component component) {
        VersionFactory versionFactory = FactoryLookup.getVersionFactory();
        String statusName = getStatusName();

        List<DesiredInventoryEntry> existingInventory =
            environment.getDesiredInventoryForComponent(component);
        List<Version> versionList = new ArrayList<>();
        for (DesiredInventoryEntry entry : existingInventory) {
            if (entry.getStatus().equals(statusName)) {
                Version version =
                    versionFactory.getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        return versionList;
    }

    /**
     * Takes the target versions directly instead of a snapshot; LAST_DEPLOYED passes a null
     * inventory snapshot here, so that branch always yields an empty list.
     */
    public List<Version> getVersionList(Resource resource, List<Version> versions, 
            Component component, boolean isOnlyChanged) {
        List<Version> result;
        RollbackType rollbackType = getRollbackType();
        if (RollbackType.UNDESIRED == rollbackType) {
            result = getReversedUndesiredVersionList(resource, versions, component);
        }
        else if (RollbackType.LAST_DEPLOYED == rollbackType) {
            result = getVersionsSinceLastDeployed(resource, component, null);
        }
        else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Same selection as the environment overload, but reads the resource's inventory; the
     * snapshot's full version list is passed on and filtered by component in the helper.
     */
    public List<Version> getVersionList(Resource resource, Snapshot snapshot, 
            Component component, Boolean isOnlyChanged, JSONArray inventorySnapshot) {
        List<Version> versionList;
        RollbackType rollbackType = getRollbackType();

        if (RollbackType.UNDESIRED.equals(rollbackType)) {
            if (snapshot == null) {
                throw new IllegalArgumentException("The UninstallVersionDiffActivity"
                   + " only works when given a snapshot to uninstall to.");
            }
            versionList = getReversedUndesiredVersionList(resource,
                        snapshot.getVersionList(), component);
        }
        else if (RollbackType.LAST_DEPLOYED.equals(rollbackType)) {
            versionList = getVersionsSinceLastDeployed(resource, component, inventorySnapshot);
        }
        else {
            versionList = new ArrayList<>();
        }
        return versionList;
    }

    /**
     * Only versions that belong to the given component are removed; when versions is empty the
     * reversed current list is returned unchanged.
     */
    private List<Version> getReversedUndesiredVersionList(Resource resource, List<Version> versions, 
            Component component) {
        List<Version> currentVersionList = getCurrentVersionList(resource, component);
        Collections.reverse(currentVersionList);
        
        if (!versions.isEmpty()) {
            List<Version> toRemove = new ArrayList<>();
            for (Version v: versions) {
                if (v.getComponent().equals(component)) {
                    toRemove.add(v);
                }
            }
            currentVersionList.removeAll(toRemove);
        }
        return currentVersionList;
    }

    /**
     * Reads resource inventory entries for this resource and component from the inventory factory,
     * and keeps those whose status equals this activity's status name.
     */
    private List<Version> getCurrentVersionList(Resource resource, Component component) { 
        VersionFactory versionFactory = FactoryLookup.getVersionFactory();
        String statusName = getStatusName();

        List<ResourceInventoryEntry> resourceEntries = getInventoryFactory()
            .getResourceEntriesForResourceAndComponent(resource.getId(),
                    component.getId());
        List<Version> versionList = new ArrayList<>();
        for (ResourceInventoryEntry entry : resourceEntries) {
            if (entry.getStatus().equals(statusName)) {
                Version version =
                    versionFactory.getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        return versionList;
    }

    private List<Version> getVersionsSinceLastDeployed(Environment environment,
            Component component, JSONArray inventorySnapshot) {
        List<Version> versionList;
        // A null snapshot means there is nothing to compare against, so no versions are selected.
        if (inventorySnapshot != null) {
            List<Version> currentVersions = getCurrentVersionList(environment, component);
            List<Version> snapshotVersions = getSnapshotVersions(inventorySnapshot, component);
            versionList = getChangesBetweenLists(currentVersions, snapshotVersions);
        }
        else {
            versionList = new ArrayList<>();
        }
        return versionList;
    }

    private List<Version> getVersionsSinceLastDeployed(Resource resource, Component component,
            JSONArray inventorySnapshot) {
        List<Version> versionList;
        if (inventorySnapshot != null) {
            // On the resource path the current list comes from the resource's inventory, and the
            // result is the reversed difference between it and the snapshot's matching versions.
            List<Version> currentVersions = getCurrentVersionList(resource, component);
            List<Version> snapshotVersions = getSnapshotVersions(inventorySnapshot, component);
            versionList = getChangesBetweenLists(currentVersions, snapshotVersions);
        }
        else {
            versionList = new ArrayList<>();
        }
        return versionList;
    }
    
    /**
     * Each snapshot element must be a JSON object with componentId, statusName and versionId; only
     * elements that match both this component and this activity's status are kept, in array order.
     * JSON errors are rethrown unchecked.
     */
    private List<Version> getSnapshotVersions(JSONArray inventorySnapshot, Component component) {
        try {
            VersionFactory versionFactory = FactoryLookup.getVersionFactory();
            String statusName = getStatusName();
            List<Version> snapshotVersions = new ArrayList<>();
            for (int i = 0; i < inventorySnapshot.length(); i++) {
                JSONObject entryJson = inventorySnapshot.getJSONObject(i);
                UUID componentId = JSONUtilities.getUUIDFromJsonObject(entryJson,
                        "componentId");
                String entryStatusName = JSONUtilities.getStringFromJsonObject(entryJson,
                        "statusName");
                if (component.getId().equals(componentId) && statusName.equals(entryStatusName)) {
                    UUID versionId = JSONUtilities.getUUIDFromJsonObject(entryJson,
                            "versionId");
                    Version version =
                        versionFactory.getVersionForId(versionId);
                    snapshotVersions.add(version);
                }
            }
            return snapshotVersions;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the symmetric difference: first the current versions that are missing from the
     * snapshot, then the snapshot versions that are missing from the current list, and finally
     * reverses the whole list. Example: current [v1, v2, v3] and snapshot [v1, v4] give [v2, v3,
     * v4], which reverses to [v4, v3, v2].
     */
    private List<Version> getChangesBetweenLists(List<Version> currentVersions,
            List<Version> snapshotVersions) {
        List<Version> versionList = new ArrayList<>();
        for (Version currentVersion : currentVersions) {
            if (!snapshotVersions.contains(currentVersion)) {
                versionList.add(currentVersion);
            }
        }

        for (Version snapshotVersion : snapshotVersions) {
            if (!currentVersions.contains(snapshotVersion)) {
                versionList.add(snapshotVersion);
            }
        }
        Collections.reverse(versionList);
        return versionList;
    }


    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    /************************
     *  Access the services.
     ************************/

    DeployInventoryFactory getInventoryFactory() {
        // Package-private and looked up from the ServiceRegistry on every call, unlike the other
        // factories, which come from FactoryLookup.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
