/*
 * Uninstalls versions of a component in sequence, creating one child execution context per
 * version, all sharing the single child activity. execute reads the app request, component and
 * optional resource ids from the context. Inside a database operation run synchronously, first as
 * the system user and then as the request's user, it picks versions whose inventory status equals
 * the configured status name. Those versions come either from the resource's inventory or from the
 * environment's desired inventory. Only id strings leave that operation; child contexts are
 * created afterwards and only the first is executed. When no version qualifies, the activity sets
 * activity.not.needed and closes at once, which ThrottledParallelActivity uses to avoid counting
 * it.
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
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UninstallAllVersionsIteratorActivity extends SequenceActivity {
    private static final Logger log = Logger.getLogger(UninstallAllVersionsIteratorActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Holds only id strings, not entities, so nothing loaded inside the database operation is used
     * after it ends.
     */
    static class ChildSetup {
        String componentId;
        String resourceId;
        String environmentId;
        String versionId;
    }

    public static final String STATUS_NAME = "statusName";
    public static final String SELECTION_TYPE = "selectionType";

    /**
     * SELECTED keeps only versions the request names for the component; ALL_EXISTING keeps every
     * inventory entry whose status matches.
     */
    public enum SelectionType { SELECTED, ALL_EXISTING }

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public UninstallAllVersionsIteratorActivity(UUID id) {
        super(id);
    }

    /**
     * The name is a random UUID string. Component and role ids are stored only when non-null, and
     * selectionType must be non-null because toString is called on it.
     */
    public UninstallAllVersionsIteratorActivity(
            Component component,
            ResourceRole role,
            String statusName,
            SelectionType selectionType) {
        super(UUID.randomUUID().toString());
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }

        if (role != null) {
            setProperty("activity.role.id", role.getId().toString());
        }

        setProperty(STATUS_NAME, statusName);
        setProperty(SELECTION_TYPE, selectionType.toString());
    }

    public UUID getComponentId() {
        return getUUIDProperty("activity.component.id");
    }

    public Component getComponent() {
        UUID componentId = getComponentId();
        if (componentId != null) {
            return getComponentFactory().getComponentForId(componentId);
        }
        return null;
    }

    public UUID getRoleId() {
        return getUUIDProperty("activity.role.id");
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a constant of the
     * enum.
     */
    public SelectionType getSelectionType() {
        String selectionTypeName = getProperty(SELECTION_TYPE);
        if (selectionTypeName != null) {
            return SelectionType.valueOf(selectionTypeName);
        }
        else { // Default to SELECTED when no selection type is set
            return SelectionType.SELECTED;
        }
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {

        List<ChildSetup> childSetups = new ArrayList<ChildSetup>();

        // The app request id and the component id are required and fail fast before any database
        // work; a null resource id selects the environment-wide version lookup.
        final UUID appRequestId = Objects.requireNonNull(getAppRequestId(executionContext));
        final UUID componentId = Objects.requireNonNull(getComponentId(executionContext));
        final UUID resourceId = getResourceId(executionContext);

        // The list is cleared at the start of the body, so if the body runs more than once only
        // the setups from the last run remain.
        getDbOperator().runSync(null, (txContext) -> {
            // Save version and resource ids of each would-be child
            // execution context.
            // We'll use these after the transaction to create
            // child execution contexts that are populated with properties
            // for each uninstall activity.
            childSetups.clear();

            // The system user is set so the request can be loaded; the code then switches to the
            // request's user, and the finally block clears the user so it does not stay set after
            // the operation.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Setup process runtime information from the app
                // request.
                ApplicationProcessRequest appRequest = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(appRequestId);
                UserLookup.setUser(appRequest.getUser());

                // Pick versions of the component that we want to
                // uninstall.
                Component component = getComponentFactory()
                        .getComponentForId(componentId);
                Environment environment = appRequest.getEnvironment();

                Resource resource;
                List<Version> versionList;

                // With a resource id, versions come from that resource's inventory entries.
                // Without one, they come from the environment's desired inventory, and the
                // children then get no activity.resource.id.
                if (resourceId != null) {
                    resource = getResourceFactory()
                            .getResourceForId(resourceId);
                    versionList = getVersionList(appRequest, resource, component);
                }
                else {
                    resource = null;
                    versionList = getVersionList(appRequest, environment, component);
                }

                if (!versionList.isEmpty()) {
                    // Collect the ids used to populate the child
                    // execution contexts (without creating or
                    // executing them here).
                    String componentIdString = componentId.toString();
                    String resourceIdString = null;
                    if (resource != null) {
                        resourceIdString = resource.getId().toString();
                    }
                    String environmentIdString = environment.getId().toString();
                    for (Version version : versionList) {
                        ChildSetup setup = new ChildSetup();
                        setup.componentId = componentIdString;
                        setup.resourceId = resourceIdString;
                        setup.environmentId = environmentIdString;
                        setup.versionId = version.getId().toString();
                        childSetups.add(setup);
                    }
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        })
        .syncUninterruptibly();

        // An empty result closes this activity immediately and creates no child contexts.
        if (childSetups.isEmpty()) {
            // Add a runtime property so this activity can be recognized
            // as not needed when there are no versions selected for
            // uninstall
            executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
            return ExecutionStatus.CLOSED;
        }

        // Create child execution contexts now that we have all required
        // information to configure and execute them.
        Activity childActivity = getSingletonChildActivity();
        ExecutionContext firstContext = null;
        for (ChildSetup setup : childSetups) {
            ExecutionContext childContext = executionContext
                    .createChild(childActivity);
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
        // firstContext is non-null because childSetups is non-empty here. Only the first child is
        // started; the rest stay as created, and returning EXECUTING keeps this activity open.
        firstContext.executeActivity();

        return ExecutionStatus.EXECUTING;
    }

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    /**
     * The runtime property takes precedence over the activity property of the same name set by the
     * constructor.
     */
    private UUID getComponentId(ExecutionContextState executionContext) {
        UUID componentId = executionContext.getUUIDRuntimeProperty(
                "activity.component.id");
        if (componentId == null) {
            componentId = getUUIDProperty("activity.component.id");
        }
        return componentId;
    }

    private UUID getResourceId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty(
                "activity.resource.id");
    }

    /**
     * For example, with desired entries v1 Active, v2 Active and v3 Staged, status name Active,
     * and a SELECTED request naming v2 and v3, only v2 is kept. ALL_EXISTING keeps v1 and v2, and
     * the reverse step returns them as v2, v1.
     */
    public List<Version> getVersionList(ApplicationProcessRequest request, Environment environment) {
        return getVersionList(request, environment, getComponent());
    }

    private List<Version> getVersionList(ApplicationProcessRequest request, Environment environment, Component component) {
        String statusName = getStatusName();
        VersionFactory versionFactory = FactoryLookup.getVersionFactory();
        SelectionType selectionType = getSelectionType();

        Set<UUID> versionIds = getRequestVersionIds(request, component);

        List<DesiredInventoryEntry> existingInventory = environment.getDesiredInventoryForComponent(component);

        List<Version> versionList = new ArrayList<Version>();
        for (DesiredInventoryEntry entry : existingInventory) {
            UUID versionId = entry.getVersionUuid();
            if ((selectionType == SelectionType.ALL_EXISTING || versionIds.contains(versionId))) {
                if (entry.getStatus().equals(statusName)) {
                    Version version = versionFactory.getVersionForId(versionId);
                    versionList.add(version);
                }
            }
        }

        Collections.reverse(versionList);
        return versionList;
    }

    /**
     * Applies the same status and selection filter and the same reversal as the environment
     * variant, but to the resource's inventory entries for the component.
     */
    public List<Version> getVersionList(ApplicationProcessRequest request, Resource resource, Component component) {
        String statusName = getStatusName();
        SelectionType selectionType = getSelectionType();
        VersionFactory versionFactory = FactoryLookup.getVersionFactory();

        Set<UUID> versionIds = getRequestVersionIds(request, component);

        List<ResourceInventoryEntry> resourceEntries = getInventoryFactory()
                .getResourceEntriesForResourceAndComponent(resource.getId(), component.getId());

        List<Version> versionList = new ArrayList<Version>();
        for (ResourceInventoryEntry entry : resourceEntries) {
            UUID versionId = entry.getVersionUuid();
            if ((selectionType == SelectionType.ALL_EXISTING || versionIds.contains(versionId))) {
                if (entry.getStatus().equals(statusName)) {
                    Version version = versionFactory.getVersionForId(versionId);
                    versionList.add(version);
                }
            }
        }

        Collections.reverse(versionList);
        return versionList;
    }

    /**
     * With a null request the set is empty, so SELECTED yields no versions while ALL_EXISTING is
     * unaffected.
     */
    private Set<UUID> getRequestVersionIds(ApplicationProcessRequest request, Component component) {
        Set<UUID> versionIds;
        if (request != null) {
            versionIds = new HashSet<UUID>(request.getVersionIdsForComponentId(component.getId()));
        }
        else {
            versionIds = Collections.emptySet();
        }
        return versionIds;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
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

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    private DeployInventoryFactory getInventoryFactory() {
        // Looked up from the ServiceRegistry on every call rather than cached.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
