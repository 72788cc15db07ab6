/*
 * Records what a finished component process workflow changed on its resource. onCompleted opens a
 * database transaction, clears the entities cached for one run, and switches to the system user.
 * It then takes a lock shared by every listener for the same resource and makes three updates: the
 * resource inventory entry for the component version, config inventory entries for versioned
 * property sheets, and config inventory entries for the component's config templates. The request
 * id is the only persistent state, kept as a listener property. The request, resource, component
 * process and config updater are cached per run and cleared before and after each transaction.
 * Collaborators are injected or looked up lazily.
 */
package com.torrotix.ds.subsys.deploy.workflow.listeners;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.ResourceConfigInventoryUpdater;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.SecurityUser;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Component Inventory service routine.
 *
 * Invoked on the completion of a workflow.
 */

public class CompInventoryWorkflowCompletedEventListener extends WorkflowEventListener {


    private static final Logger log = Logger.getLogger(CompInventoryWorkflowCompletedEventListener.class);

    private static final long serialVersionUID = 0;

    /**
     * The key under which the component process request id is stored and later read back by
     * getRequest.
     */
    private static final String REQUEST_ID_PROPERTY = "requestId";

    /**
     * Per-resource locks used to ensure that all updates to any given resource are atomic.
     */
    private static final Map<UUID, Object> resourceLocks = new HashMap<>();

    /**
     * The transient collaborators are null after deserialization or when a public constructor is
     * used; the lazy lookups at the end of the class fill them in.
     */
    private transient DeployInventoryFactory inventoryFactory;

    private transient ConfigTemplateFactory configTemplateFactory;

    private transient StatusFactory statusFactory;

    private transient DeployRuntimeFactory deployRuntimeFactory;

    private transient UserLookupWrapper userLookupWrapper;

    private transient DBOperator dbOperator;

    // Per-transaction cached entities
    private transient ComponentProcessRequest request;
    /**
     * These four caches belong to a single onCompleted run. clearTransactionState empties them at
     * the start and again after the transaction, so a reused listener never works with entities
     * loaded by an earlier transaction.
     */
    private transient Resource resource;
    private transient ComponentProcess componentProcess;
    private transient ResourceConfigInventoryUpdater resourceConfigInventoryUpdater;

    /**
     * Ctor with explicit dependencies.
     * @param requestId The associated Component Process Request id.
     */
    CompInventoryWorkflowCompletedEventListener(String requestId,
                                                DeployInventoryFactory inventoryFactory,
                                                ConfigTemplateFactory configTemplateFactory,
                                                StatusFactory statusFactory,
                                                DeployRuntimeFactory deployRuntimeFactory,
                                                UserLookupWrapper userLookupWrapper,
                                                DBOperator dbOperator) {
        // Stores the request id first; each getClass() call then throws NullPointerException for a
        // null dependency, so construction fails early.
        this(requestId);

        this.inventoryFactory = inventoryFactory;
        inventoryFactory.getClass();
        this.configTemplateFactory = configTemplateFactory;
        configTemplateFactory.getClass();
        this.statusFactory = statusFactory;
        statusFactory.getClass();
        this.deployRuntimeFactory = deployRuntimeFactory;
        deployRuntimeFactory.getClass();
        this.userLookupWrapper = userLookupWrapper;
        userLookupWrapper.getClass();
        this.dbOperator = dbOperator;
        dbOperator.getClass();
    }

    /**
     * Private Ctor.
     * @param requestId The associated Component Process Request id.
     */
    private CompInventoryWorkflowCompletedEventListener(String requestId) {
        // Rejects a null request id with NullPointerException before it is stored.
        requestId.getClass();

        setProperty(REQUEST_ID_PROPERTY, requestId);
    }

    /**
     * Default Ctor.
     */
    public CompInventoryWorkflowCompletedEventListener() {
    }

    /**
     * Ctor.
     * @param request The associated Component Process Request.
     */
    public CompInventoryWorkflowCompletedEventListener(ComponentProcessRequest request) {
        // Only the request's id is kept; the request itself is reloaded in each transaction by
        // getRequest.
        this(request.getId().toString());
    }

    //******************************************************************************************************************
    // WorkflowEventListener Methods
    //******************************************************************************************************************

    /**
     * Updates the Component Inventory when the workflow completes as requested.
     * 0) The user is automatically switched to the systemuser.
     * 1) Resource inventory updated on success and for inventoryActionType add,
     * 		and likewise for full on faulted.
     * 2) Resource config inventory entries added if configActionType = add.
     * 3) Config template entries added.
     * @param event the event
     */
    @Override
    public void onCompleted(EventObject event) {
        // The event source must be the workflow; any other source throws ClassCastException before
        // any database work starts.
        Workflow workflow = (Workflow) event.getSource();

        getDbOperator().runSync(null, context -> {
            // Clearing first ensures the request, resource and process are loaded inside this
            // transaction rather than reused from an earlier one.
            clearTransactionState();

            UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
            // The caller's user is saved before the switch to the system user, and the finally
            // block restores it even if an update throws.
            SecurityUser currentUser = userLookupWrapper.getUser();
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                Version version = getVersion();
                ComponentProcess componentProcess = getComponentProcess();

                // All listener instances that share this class synchronize on the same object for
                // a given resource id, so their inventory updates for that resource run one at a
                // time.
                synchronized (getResourceLock()) {
                    InventoryChange.ChangeType changeType = componentProcess.getInventoryActionType();
                    ExecutionResult executionResult = workflow.getExecutionResult();

                    // The resource inventory is touched only when the process declares an action
                    // type and the request has a version; updateResourceInventory relies on both
                    // being non-null.
                    if (changeType != null && version != null) {
                        // handles error condition as well
                        updateResourceInventory(executionResult);
                    }

                    // Property sheet versions are recorded only for a successful run whose process
                    // sets its config action to ADD.
                    if ((executionResult == ExecutionResult.SUCCEEDED)
                            && (componentProcess.getConfigActionType() == InventoryChange.ChangeType.ADD)) {
                        addPropSheetVersionsToResourceConfigInventory();
                    }

                    // Config template entries are added whatever the execution result was.
                    addConfigTemplatesToResourceConfigInventory();
                }
            }
            finally {
                userLookupWrapper.setUser(currentUser);
            }

            // save
            context.flush();
        }).addListener(x -> {
            // as a last resort clear the transaction state
            clearTransactionState();
        }).syncUninterruptibly();

        // Reached only after syncUninterruptibly has returned, so the transaction and the clearing
        // listener have both finished.
        log.trace("Component Inventory updates complete.");
    }

    /**
     * Handles what updates to make to the resource inventory.
     *
     * @param executionResult workflow result
     */
    private void updateResourceInventory(ExecutionResult executionResult) {
        // Fetched from the factory on every call, unlike the config updater, which is cached for
        // the run.
        ResourceInventoryUpdater resourceUpdater = getResourceInventoryUpdater();

        Version version = getVersion();
        ComponentProcess componentProcess = getComponentProcess();

        String statusName = componentProcess.getStatus();

        UUID versionId = version.getId();
        UUID resourceId = getResource().getId();
        UUID componentId = getComponent().getId();

        // On success, ADD inserts an entry and any other action type removes this version's entry.
        // On FAULTED, only a FULL version with ADD removes entries. Any other result leaves the
        // inventory unchanged.
        if (executionResult == ExecutionResult.SUCCEEDED) {
            if (componentProcess.getInventoryActionType() == InventoryChange.ChangeType.ADD) {
                UUID requestId = getRequest().getId();

                Status status = getInventoryStatus(statusName);

                // Both conditions are needed for addUniqueEntry. For example, a unique status on a
                // version that is not FULL still goes to addEntry.
                if (status.isUnique() && (version.getType() == Version.VersionType.FULL)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Adding unique inventory entry for resource id " + resourceId
                                + " component id " + componentId
                                + " version id " + versionId
                                + " statusName " + statusName
                                + " and request id " + requestId);
                    }

                    resourceUpdater.addUniqueEntry(resourceId,
                            componentId, versionId, statusName, requestId);

                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Adding inventory entry for resource id " + resourceId
                                + " component id " + componentId
                                + " version id " + versionId
                                + " statusName " + statusName
                                + " and request id " + requestId);
                    }

                    resourceUpdater.addEntry(resourceId,
                            componentId, versionId, statusName, requestId);
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("Removing inventory entry for resource id " + resourceId
                            + " version id " + versionId + " and statusName " + statusName);
                }

                // Removes only the entry that matches this resource, version and status.
                resourceUpdater.removeEntry(resourceId, versionId, statusName);
            }
        } else if ((executionResult == ExecutionResult.FAULTED)
                && (version.getType() == Version.VersionType.FULL)
                && (componentProcess.getInventoryActionType() == InventoryChange.ChangeType.ADD)) {
            if (log.isTraceEnabled()) {
                log.trace("Removing inventory entries for resource id " + resourceId
                        + " and statusName " + statusName);
            }
            // With a unique status, every entry for this resource and component with that status
            // is removed. Otherwise only this version's entry is removed.
            if (getInventoryStatus(statusName).isUnique()) {
                resourceUpdater.removeEntriesWithStatusForResource(resourceId,
                        componentId, statusName);
            }
            else {
                resourceUpdater.removeEntry(resourceId, versionId, statusName);
            }
        }
    }

    /**
     * If any of the PropSheets referenced by the Component Process have Versions attached to
     * them, create ResourceConfigInventory entries for those Versions.
     */
    private void addPropSheetVersionsToResourceConfigInventory() {
        List<PropertyContextGroupMapping> mappings = getPropSheetMappings();

        // Returns before loading the request, resource or updater when there is nothing to record.
        if (mappings.isEmpty()) {
            return;
        }

        UUID requestId = getRequest().getId();
        UUID resourceId = getResource().getId();
        ResourceConfigInventoryUpdater configUpdater = getResourceConfigInventoryUpdater();
        Set<String> uniquePaths = new HashSet<>();

        for (PropertyContextGroupMapping mapping : mappings) {
            Handle handle = mapping.getPropSheetHandle();

            // Mappings without a property sheet handle are skipped.
            if (handle == null) {
                continue;
            }

            Integer propSheetVersion = handle.getVersion();
            String path = handle.getPath();

            // Only the first versioned mapping for each path is recorded. For example, mappings
            // for path a with versions 3 and then 5 add only (a, 3); a mapping with a null version
            // does not claim the path.
            if ((propSheetVersion != null) && !uniquePaths.contains(path)) {
                if (log.isTraceEnabled()) {
                    log.trace("Adding config inventory entry for resource id " + resourceId
                            + " path " + path
                            + " propSheetVersion " + propSheetVersion
                            + " and request id " + requestId);
                }

                configUpdater.addEntry(resourceId, path, propSheetVersion, requestId);

                uniquePaths.add(path);
            }
        }
    }

    /**
     * Create ResourceConfigInventory entries for each of the Components ConfigTemplates. If the
     * Component Process is part of an ApplicationProcessRequest, and the ApplicationProcessRequest
     * Snapshot contains a version of the ConfigTemplate, use that Version.
     * Otherwise, fall back to the ConfigTemplate's own version.
     */
    private void addConfigTemplatesToResourceConfigInventory() {
        List<ConfigTemplate> configTemplates = getConfigTemplates();

        // Returns early with no lookups when the component has no config templates.
        if (configTemplates.isEmpty()) {
            return;
        }

        UUID requestId = getRequest().getId();
        UUID resourceId = getResource().getId();
        // Null when the request has no parent application request, in which case every template
        // keeps its own version.
        Snapshot snapshot = getSnapshot();
        ResourceConfigInventoryUpdater configUpdater = getResourceConfigInventoryUpdater();

        for (ConfigTemplate template : configTemplates) {
            String path = template.getPersistenceData().getPath();
            int templateVersion = template.getPersistenceData().getRelativeVersion();

            // look for a potentially historical version associated with the snapshot
            if (snapshot != null) {
                int snapshotVersion = snapshot.getConfigurationVersionForPath(path);

                // The snapshot's version wins unless it is -1. For example, with a template
                // relative version of 4, a snapshot value of 2 records 2, while -1 records 4.
                if (snapshotVersion != -1) {
                    templateVersion = snapshotVersion;
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Adding config inventory entry for resource id " + resourceId
                        + " path " + path
                        + " templateVersion " + templateVersion
                        + " and request id " + requestId);
            }

            // One entry per template; unlike the property sheet entries, paths are not
            // de-duplicated here.
            configUpdater.addEntry(resourceId, path, templateVersion, requestId);
        }
    }

    //******************************************************************************************************************
    // Private Methods
    //******************************************************************************************************************

    /**
     * Gets the lock for the resource associated with this listener's result.
     * @return The specific resource lock.
     */
    private Object getResourceLock() {
        UUID resourceId = getResource().getId();

        // The map itself is the monitor guarding computeIfAbsent, so two threads asking for the
        // same new resource id always get the same lock object.
        synchronized (resourceLocks) {
            return resourceLocks.computeIfAbsent(resourceId, it -> new Object());
        }
    }

    //******************************************************************************************************************
    // Lookup Methods
    //******************************************************************************************************************

    private ComponentProcessRequest getRequest() {
        // Parsed from the stored property and loaded once per run, then served from the cache
        // until clearTransactionState.
        if (request == null) {
            UUID id = UUIDUtil.fromString(getProperty(REQUEST_ID_PROPERTY));
            request = getComponentProcessRequest(id);
        }

        return request;
    }

    private Resource getResource() {
        if (resource == null) {
            resource = getRequest().getResource();
        }

        return resource;
    }

    /**
     * Version and component are not cached themselves, but they come from the cached request.
     */
    private Version getVersion() {
        return getRequest().getComponentVersion();
    }

    private Component getComponent() {
        return getRequest().getComponent();
    }

    private ComponentProcess getComponentProcess() {
        if (componentProcess == null) {
            componentProcess = getRequest().getComponentProcess();
        }

        return componentProcess;
    }

    private Snapshot getSnapshot() {
        // Only application requests carry a snapshot, so a component request without a parent
        // yields null.
        ApplicationProcessRequest parentRequest = getRequest().getParentRequest();
        Snapshot snapshot = null;

        if (parentRequest != null) {
            snapshot = parentRequest.getSnapshot();
        }

        return snapshot;
    }

    private List<PropertyContextGroupMapping> getPropSheetMappings() {
        // Property sheet mappings come from the request's property context.
        return getRequest().getContext().getPropSheetMappings();
    }

    private List<ConfigTemplate> getConfigTemplates() {
        return getConfigTemplatesForComponent(getComponent());
    }

    private ComponentProcessRequest getComponentProcessRequest(UUID requestId) {
        return getDeployRuntimeFactory().getComponentProcessRequest(requestId);
    }

    private Status getInventoryStatus(String statusName) {
        return getStatusFactory().getInventoryStatus(statusName);
    }

    private List<ConfigTemplate> getConfigTemplatesForComponent(Component component) {
        return getConfigTemplateFactory().getConfigTemplatesForComponent(component);
    }

    //******************************************************************************************************************
    // Protected Methods
    //******************************************************************************************************************

    /**
     * Gets the resource inventory updater.
     * @return The resource inventory updater.
     */
    protected ResourceInventoryUpdater getResourceInventoryUpdater() {
        // Fetched from the inventory factory on every call.
        return getInventoryFactory().getResourceInventoryUpdater();
    }

    /**
     * Gets the resource config inventory updater, cached for the current transaction.
     * @return The resource config inventory updater.
     */
    protected ResourceConfigInventoryUpdater getResourceConfigInventoryUpdater() {
        // Cached for the run, so both config inventory methods in one transaction share one
        // updater.
        if (resourceConfigInventoryUpdater == null) {
            resourceConfigInventoryUpdater = getInventoryFactory().getResourceConfigInventoryUpdater();
        }

        return resourceConfigInventoryUpdater;
    }

    //******************************************************************************************************************
    // Private Methods
    //******************************************************************************************************************

    private void clearTransactionState() {
        // Resets only the per-run caches; the injected collaborators and the request id property
        // are kept.
        request = null;
        resource = null;
        componentProcess = null;
        resourceConfigInventoryUpdater = null;
    }

    //******************************************************************************************************************
    // LAZY LOOKUPS
    //******************************************************************************************************************

    private ConfigTemplateFactory getConfigTemplateFactory() {
        if (configTemplateFactory == null) {
            configTemplateFactory = FactoryLookup.getConfigTemplateFactory();
        }

        return configTemplateFactory;
    }

    private StatusFactory getStatusFactory() {
        if (statusFactory == null) {
            statusFactory = FactoryLookup.getStatusFactory();
        }

        return statusFactory;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        if (deployRuntimeFactory == null) {
            deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }

        return deployRuntimeFactory;
    }

    private DeployInventoryFactory getInventoryFactory() {
        if (inventoryFactory == null) {
            // Resolved from the service registry rather than FactoryLookup.
            inventoryFactory = ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
        }
        return inventoryFactory;
    }

    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            dbOperator = DBOperatorLookup.getDBOperator();
        }
        return dbOperator;
    }

    private UserLookupWrapper getUserLookupWrapper() {
        if (userLookupWrapper == null) {
            // Falls back to the shared INSTANCE when none was injected.
            userLookupWrapper = UserLookupWrapper.INSTANCE;
        }

        return userLookupWrapper;
    }
}
