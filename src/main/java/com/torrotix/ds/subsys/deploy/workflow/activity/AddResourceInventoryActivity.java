/*
 * Records an inventory entry on a resource for the component version that a component process
 * request deployed. The status name comes from an activity property set at construction, and the
 * request, component, resource and version ids come from runtime properties and must all be
 * present. In one synchronous database operation run as the system user, it loads the status and
 * version and adds a unique or plain resource entry. It then closes the activity.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AddResourceInventoryActivity extends Activity {
    
    private static final Logger log = Logger.getLogger(AddResourceInventoryActivity.class);
    private static final long serialVersionUID = 0L;

    public static final String STATUS_NAME = "statusName";

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public AddResourceInventoryActivity(UUID id) {
        super(id);
    }

    /**
     * Generates a new random id and stores the status name as an activity property.
     */
    public AddResourceInventoryActivity(String statusName) {
        super(UUID.randomUUID().toString());
        setProperty(STATUS_NAME, statusName);
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // requireNonNull throws NullPointerException if any of the four ids is missing, before any
        // database work starts.
        final UUID compRequestId = Objects.requireNonNull(getCompRequestId(executionContext));
        final UUID componentId = Objects.requireNonNull(getComponentId(executionContext));
        final UUID resourceId = Objects.requireNonNull(getResourceId(executionContext));
        final UUID versionId = Objects.requireNonNull(getVersionId(executionContext));
        
        // Read once into a final local so the lambda below can capture it.
        final String statusName = getStatusName();

        // syncUninterruptibly makes execute wait for this work, so CLOSED is returned only after
        // it finishes.
        getDbOperator().runSync(null, txContext -> {
            // run the database work as the system user
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Status status = getStatusFactory().getInventoryStatus(statusName);
                Version version = getVersionFactory().getVersionForId(versionId);
    
                ResourceInventoryUpdater updater = getInventoryFactory().getResourceInventoryUpdater();
    
                // A unique entry is used only when the status is unique and the version is FULL. A
                // unique status on a non-FULL version, or any non-unique status, gets a plain
                // entry.
                if (status.isUnique() && version.getType().equals(Version.VersionType.FULL)) {
                    updater.addUniqueEntry(resourceId, componentId, versionId, statusName, compRequestId);
                }
                else {
                    updater.addEntry(resourceId, componentId, versionId, statusName, compRequestId);
                }
            }
            finally {
                // Cleared in finally so the system user does not stay set after the work, even
                // when it throws.
                UserLookup.setUser(null);
            }
        })
        .syncUninterruptibly();

        return ExecutionStatus.CLOSED;
    }

    private UUID getCompRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.comp.request.id");
    }

    private UUID getComponentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.component.id");
    }

    private UUID getResourceId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.resource.id");
    }

    private UUID getVersionId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.version.id");
    }

    /**
     * Protected so a subclass can return another factory; the default comes from the
     * ServiceRegistry.
     */
    protected DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception exception) {
        // Delegates to the fault handler built with this class's logger.
        return faultHandler.handleFault(executionContext, exception);
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
