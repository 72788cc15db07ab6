/*
 * Removes one resource-inventory entry, identified by a resource id, a version id and a status
 * name. The two ids come from runtime properties of the workflow context, and the status name is
 * stored on the activity itself. The removal runs synchronously in one database transaction, and
 * then the activity closes.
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

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RemoveResourceInventoryActivity extends Activity {
    private static final Logger log = Logger.getLogger(RemoveResourceInventoryActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Property key under which the status name is kept among the activity's properties.
     */
    public static final String STATUS_NAME = "statusName";

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public RemoveResourceInventoryActivity(final UUID id) {
        super(id);
    }

    /**
     * Stores the status name as an activity property, where getStatusName reads it back. The UUID
     * constructor never sets it, so for such instances the value depends on whatever properties
     * the activity already holds.
     */
    public RemoveResourceInventoryActivity(final String statusName) {
        super(UUID.randomUUID().toString());
        setProperty(STATUS_NAME, statusName);
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // A missing resource or version id throws NullPointerException here, before any
        // transaction is opened, so nothing is removed in that case.
        final UUID resourceId = Objects.requireNonNull(getResourceId(executionContext));
        final UUID versionId = Objects.requireNonNull(getVersionId(executionContext));
        final String statusName = getStatusName();
        // The factory is fetched outside the transaction, while the updater is obtained inside it,
        // so the removal uses an updater created within the transaction.
        final DeployInventoryFactory factory = getInventoryFactory();

        getDbOperator().runSync(null, txContext -> {
            ResourceInventoryUpdater updater = factory.getResourceInventoryUpdater();
            // The status name is passed along with both ids, so only the entry matching all three
            // is targeted.
            updater.removeEntry(resourceId, versionId, statusName);
        }).syncUninterruptibly();

        return ExecutionStatus.CLOSED;
    }

    private UUID getResourceId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.resource.id");
    }

    private UUID getVersionId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.version.id");
    }

    @Override
    public ExecutionStatus handleFault(final ExecutionContext executionContext, final Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    private DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
