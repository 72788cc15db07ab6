/*
 * Removes the desired-inventory entries that record the latest snapshot of the environment
 * targeted by an application process request. The request id comes from a runtime property of the
 * workflow context. All lookups and removals happen in one database transaction while the system
 * user is set on the thread. The activity completes within execute and does no asynchronous work.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RemoveDesiredSnapshotInventoryActivity extends Activity {
    /**
     * Passed to the fault handler so that failures are logged under this class.
     */
    private static final Logger log = Logger.getLogger(RemoveDesiredSnapshotInventoryActivity.class);
    private static final long serialVersionUID = 0L;

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public RemoveDesiredSnapshotInventoryActivity(final UUID id) {
        super(id);
    }

    public RemoveDesiredSnapshotInventoryActivity() {
        super(UUID.randomUUID().toString());
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // Read before the transaction starts, so the lambda only captures an already-resolved id.
        final UUID appRequestId = getAppRequestId(executionContext);
        getDbOperator().runSync(null, txContext -> {
            // The lookups and updates below run as the system user; the user is set inside the
            // transaction block so that it covers exactly the work done there.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                final ApplicationProcessRequest appRequest = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(appRequestId);
                final Environment environment = appRequest.getEnvironment();
                final Snapshot snapshot = environment.getLatestSnapshot();
                // An environment with no latest snapshot has nothing to remove, so the activity
                // still closes normally without changing inventory.
                if (snapshot != null) {
                    final UUID snapshotId = snapshot.getId();
                    final UUID environmentId = environment.getId();
                    // The snapshot id is passed in the version position, so entries are matched by
                    // environment and snapshot rather than by a component version.
                    final List<DesiredInventoryEntry> desiredEntries = FactoryLookup.getDeployInventoryFactory()
                            .getDesiredEntriesForVersionAndEnvironment(environmentId, snapshotId);
                    final DesiredInventoryUpdater updater = getInventoryFactory().getDesiredInventoryUpdater();
                    for (final DesiredInventoryEntry desiredEntry : desiredEntries) {
                        // Only entries whose status is exactly "_DEPLOYED_SNAPSHOT" are removed.
                        // The comparison is case sensitive, and entries with any other status for
                        // the same snapshot stay in place.
                        if (desiredEntry.getStatus().equals("_DEPLOYED_SNAPSHOT")) {
                            updater.removeEntry(desiredEntry.getId());
                        }
                    }
                }
            } finally {
                // Runs even when a lookup or removal throws, so the system user never stays set on
                // the thread after this activity.
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // CLOSED is returned only after the transaction has been waited on, so the workflow moves
        // on with the removals already done.
        return ExecutionStatus.CLOSED;
    }

    private UUID getAppRequestId(final ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    /**
     * Protected, unlike the other lookups, so a subclass can supply a different inventory factory.
     * Only the updater comes from here; the query above goes through FactoryLookup.
     */
    protected DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    @Override
    public ExecutionStatus handleFault(final ExecutionContext executionContext, final Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
