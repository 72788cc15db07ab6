/*
 * Works out which component versions in an application process request must still run on one
 * resource, and creates one child execution per version under a sequence parent. execute opens a
 * synchronous transaction that flushes only at commit. Inside it, the user lookup is switched to
 * the system user to load the request, then to the request's user, and the requested version ids
 * for the component are read. When the request asks for only changed versions, ids already in the
 * resource inventory under this activity's status name are dropped. The surviving ids are copied
 * into plain setups; children are created afterwards and only the first is started. Collaborators
 * are injected by the package-private constructor or looked up lazily, since their fields are
 * transient.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestCache;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ReadableApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

public class InventoryVersionDiffActivity extends SequenceActivity {
    
    private static final Logger log = Logger.getLogger(InventoryVersionDiffActivity.class);
    private static final long serialVersionUID = 0L;
    /**
     * Property key for the inventory status name. Inventory entries whose status equals the stored
     * value count as already installed.
     */
    public  static final String STATUS_NAME = "statusName";
    
    /**
     * Final and not transient, so every constructor must assign it.
     */
    private final ActivityFaultHandler faultHandler;

    /**
     * These transient fields are null after deserialization or when the public constructors are
     * used; the lazy getters at the end fill them on first use.
     */
    private transient UserLookupWrapper userLookupWrapper;
    private transient DeployRuntimeFactory deployRuntimeFactory;
    private transient DBOperator dbOperator;
    private transient ResourceFactory resourceFactory;
    private transient ComponentFactory componentFactory;
    private transient ApplicationProcessRequestCache applicationProcessRequestCache;
    private transient DeployInventoryFactory inventoryFactory;

    /**
     * Carries ids as strings out of the transaction; each one becomes a runtime property on one
     * child context.
     */
    static class ChildSetup {
        String componentId;
        String resourceId;
        String environmentId;
        String versionId;
    }

    /**
     * Takes every collaborator directly. Each getClass() call throws NullPointerException right
     * away for a null argument, so a missing collaborator fails at construction rather than at
     * first use.
     */
    InventoryVersionDiffActivity(final UUID id, final ActivityFaultHandler faultHandler, final UserLookupWrapper userLookupWrapper, final DeployRuntimeFactory deployRuntimeFactory, final DBOperator dbOperator, final ResourceFactory resourceFactory, final ComponentFactory componentFactory, final ApplicationProcessRequestCache applicationProcessRequestCache, final DeployInventoryFactory inventoryFactory) {
        this(id, faultHandler);
        this.userLookupWrapper = userLookupWrapper;
        this.userLookupWrapper.getClass();
        this.deployRuntimeFactory = deployRuntimeFactory;
        this.deployRuntimeFactory.getClass();
        this.dbOperator = dbOperator;
        this.dbOperator.getClass();
        this.resourceFactory = resourceFactory;
        this.resourceFactory.getClass();
        this.componentFactory = componentFactory;
        this.componentFactory.getClass();
        this.applicationProcessRequestCache = applicationProcessRequestCache;
        this.applicationProcessRequestCache.getClass();
        this.inventoryFactory = inventoryFactory;
        this.inventoryFactory.getClass();
    }

    /**
     * Shared by the id-based constructors; getClass() rejects a null fault handler.
     */
    private InventoryVersionDiffActivity(final UUID id, final ActivityFaultHandler faultHandler) {
        super(id);
        this.faultHandler = faultHandler;
        this.faultHandler.getClass();
    }

    public InventoryVersionDiffActivity(final UUID id) {
        this(id, new ActivityFaultHandler(log));
    }

    /**
     * Uses a random id. The component id property is written only for a non-null component, so
     * getComponent returns null when none was given.
     */
    public InventoryVersionDiffActivity(final Component component, final String statusName) {
        super(UUID.randomUUID().toString());
        this.faultHandler = new ActivityFaultHandler(log);
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        setProperty(STATUS_NAME, statusName);
    }
    
    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    private UUID getComponentId() {
        return getUUIDProperty("activity.component.id");
    }
    
    /**
     * Reads the component from the stored activity property, unlike
     * getComponentId(ExecutionContext), which reads the runtime property on the context.
     */
    public Component getComponent() {
        final UUID componentId = getComponentId();
        if (componentId != null) {
            return getComponentFactory().getComponentForId(componentId);
        } else {
            return null;
        }
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // The one-element array lets the transaction lambda hand back its status, because captured
        // locals must be effectively final.
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];
        final List<ChildSetup> childSetups = new ArrayList<>();
        final UserLookupWrapper userLookupWrapper = this.getUserLookupWrapper();

        getDbOperator().runSync(null, txContext -> {
            // Emptied first so the list holds only the setups from the run of this body that set
            // the result.
            childSetups.clear();
            // FlushMode.COMMIT makes Hibernate write pending changes only at commit rather than
            // before each query.
            txContext.getSession().setHibernateFlushMode(FlushMode.COMMIT);

            // The system user is set while the request is loaded, then replaced by the request's
            // user for the remaining lookups. The finally block always clears it, even when a
            // lookup throws.
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                final ApplicationProcessRequest request = getApplicatonProcessRequest(executionContext);
                userLookupWrapper.setUser(request.getUser());
    
                final Resource resource = getResource(executionContext);
                final UUID componentId = getComponentId(executionContext);
                final ReadableApplicationProcessRequest readRequest = getApplicationProcessRequest(request);
                final List<UUID> versionIds = readRequest.getVersionIdsForComponentId(componentId);
    
                if (versionIds.isEmpty()) {
                    // The reason is set as post-commit work, so it is written to the context only
                    // after the transaction commits. "noVersionsSelected" means the request named
                    // no version for this component.
                    txContext.queuePostCommitWork(() -> executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected"));
                    outputResult[0] = ExecutionStatus.CLOSED;
                    return;
                }

                // Example: the request holds v1, v2 and v3, onlyChanged is true, and the inventory
                // lists v2 under the status name; the result is v1 and v3. With onlyChanged false,
                // all three are kept in request order.
                final List<UUID> versionIdsToInstall = getVersionIdsToInstall(resource, componentId, versionIds, request.isOnlyChanged());
                if (versionIdsToInstall.isEmpty()) {
                    // "noVersionsNeeded" means that versions were requested but every one is
                    // already installed.
                    txContext.queuePostCommitWork(() -> executionContext.setRuntimeProperty("activity.not.needed", "noVersionsNeeded"));
                    outputResult[0] = ExecutionStatus.CLOSED;
                    return;
                }

                // The shared ids are converted to strings once and copied into every setup.
                final Environment environment = request.getEnvironment();
                final String componentIdString = componentId.toString();
                final String environmentIdString = environment.getId().toString();
                final String resourceIdString = resource.getId().toString();
                for (final UUID versionId : versionIdsToInstall) {
                    final ChildSetup setup = new ChildSetup();
                    setup.componentId = componentIdString;
                    setup.environmentId = environmentIdString;
                    setup.resourceId = resourceIdString;
                    setup.versionId = versionId.toString();
                    childSetups.add(setup);
                }
                outputResult[0] = ExecutionStatus.EXECUTING;
            } finally {
                userLookupWrapper.setUser(null);
            }
        }).syncUninterruptibly();

        // Every child is created here, but only the first is executed. firstContext is never null
        // at that point, because EXECUTING is set only when at least one version remains.
        if (outputResult[0] == ExecutionStatus.EXECUTING) {
            final Activity childActivity = getSingletonChildActivity();
            ExecutionContext firstContext = null;
            for (final ChildSetup setup : childSetups) {
                final ExecutionContext childContext = executionContext.createChild(childActivity);
                if (firstContext == null) {
                    firstContext = childContext;
                }
                childContext.setRuntimeProperty("activity.component.id", setup.componentId);
                childContext.setRuntimeProperty("activity.resource.id", setup.resourceId);
                childContext.setRuntimeProperty("activity.application.environment.id", setup.environmentId);
                childContext.setRuntimeProperty("activity.version.id", setup.versionId);
            }
            firstContext.executeActivity();
        }
        return outputResult[0];
    }

    /**
     * Works like getVersionIdsToInstall but on Version objects, and keeps versionList order.
     * onlyChanged is a Boolean that is unboxed, so it must not be null.
     */
    public List<Version> getVersionList(
            final Resource resource,
            final Component component,
            final List<Version> versionList,
            final Boolean onlyChanged) {
        Set<UUID> installedVersionsIds = Collections.emptySet();
        if (onlyChanged) {
            installedVersionsIds = getInstalledVersionIds(resource, component.getId());
        }
        final List<Version> versionsToInstall = new ArrayList<>();
        for (final Version version : versionList) {
            if (!installedVersionsIds.contains(version.getId())) {
                versionsToInstall.add(version);
            }
        }
        return versionsToInstall;
    }

    private List<UUID> getVersionIdsToInstall(
            final Resource resource,
            final UUID componentId,
            final List<UUID> requestVersionIds,
            final boolean onlyChanged) {
        Set<UUID> installedVersionIds = Collections.emptySet();
        if (onlyChanged) {
            installedVersionIds = getInstalledVersionIds(resource, componentId);
        }
        final List<UUID> versionsToInstall = new ArrayList<>();
        for (final UUID versionId : requestVersionIds) {
            if (!installedVersionIds.contains(versionId)) {
                versionsToInstall.add(versionId);
            }
        }
        return versionsToInstall;
    }

    /**
     * Collects version UUIDs from inventory entries for this resource and component whose status
     * equals the status name. If no status name is stored, equals(null) never matches, the set is
     * empty, and every requested version is kept.
     */
    private Set<UUID> getInstalledVersionIds(final Resource resource, final UUID componentId) {
        final Set<UUID> installedVersions = new HashSet<>();
        final String statusName = this.getStatusName();
        final DeployInventoryFactory inventoryFactroy = this.getInventoryFactory();
        final List<ResourceInventoryEntry> resourceInventory = inventoryFactroy.getResourceEntriesForResourceAndComponent(resource.getId(), componentId);
        for (final ResourceInventoryEntry entry : resourceInventory) {
            if (entry.getStatus().equals(statusName)) {
                installedVersions.add(entry.getVersionUuid());
            }
        }
        return installedVersions;
    }

    /**
     * All faults are passed to the fault handler, which decides the resulting status.
     */
    @Override
    public ExecutionStatus handleFault(final ExecutionContext executionContext, final Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Returns the cache's readable view of the request, which supplies the version ids per
     * component.
     */
    private ReadableApplicationProcessRequest getApplicationProcessRequest(final ApplicationProcessRequest request) {
        return getApplicationProcessRequestCache().getCached(request);
    }

    private Resource getResource(
            final ExecutionContext executionContext) {

        // The resource is found through the UUID held in the "activity.resource.id" runtime
        // property of this context.
        final UUID resourceId = executionContext.getUUIDRuntimeProperty("activity.resource.id");
        return getResourceFactory().getResourceForId(resourceId);
    }

    private ApplicationProcessRequest getApplicatonProcessRequest(
            final ExecutionContext executionContext) {

        final UUID id = executionContext.getUUIDRuntimeProperty("activity.app.request.id");
        return getDeployRuntimeFactory().getApplicationProcessRequest(id);
    }

    private UUID getComponentId(
            final ExecutionContext executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.component.id");
    }

    /**
     * Each lazy getter keeps an injected collaborator when present. Otherwise it fetches one once:
     * the inventory factory from ServiceRegistry, the others from FactoryLookup, DBOperatorLookup,
     * UserLookupWrapper.INSTANCE or RuntimeCacheLookup.
     */
    private DeployInventoryFactory getInventoryFactory() {
        if (this.inventoryFactory == null) {
            this.inventoryFactory = ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
        }
        return this.inventoryFactory;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        if (this.deployRuntimeFactory == null) {
            this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }
        return this.deployRuntimeFactory;
    }

    private ResourceFactory getResourceFactory() {
        if (this.resourceFactory == null) {
            this.resourceFactory = FactoryLookup.getResourceFactory();
        }
        return this.resourceFactory;
    }

    private ComponentFactory getComponentFactory() {
        if (this.componentFactory == null) {
            this.componentFactory = FactoryLookup.getComponentFactory();
        }
        return this.componentFactory;
    }

    private DBOperator getDbOperator() {
        if (this.dbOperator == null) {
            this.dbOperator = DBOperatorLookup.getDBOperator();
        }
        return this.dbOperator;
    }

    private UserLookupWrapper getUserLookupWrapper() {
        if (this.userLookupWrapper == null) {
            this.userLookupWrapper = UserLookupWrapper.INSTANCE;
        }
        return this.userLookupWrapper;
    }

    private ApplicationProcessRequestCache getApplicationProcessRequestCache() {
        if (this.applicationProcessRequestCache == null) {
            this.applicationProcessRequestCache = RuntimeCacheLookup.getApplicationProcessRequestCache();
        }
        return this.applicationProcessRequestCache;
    }
}
