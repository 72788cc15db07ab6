/*
 * Records the snapshot of an application process request as a unique desired-inventory entry for
 * its environment and application. execute reads the request id from the runtime properties. Then,
 * in a synchronous database operation run as the system user, it looks up the request and adds the
 * entry only when the request has a snapshot. A request without a snapshot writes nothing but
 * still closes the activity.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AddDesiredSnapshotInventoryActivity extends Activity {
    
    private static final Logger log = Logger.getLogger(AddDesiredSnapshotInventoryActivity.class);
    private static final long serialVersionUID = 0L;
    
    /**
     * Built with this class's logger, so faults handled here are logged under it.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public AddDesiredSnapshotInventoryActivity(UUID id) {
        super(id);
    }

    /**
     * Generates a new random id and sets no activity properties; all inputs come from the runtime
     * context.
     */
    public AddDesiredSnapshotInventoryActivity() {
        super(UUID.randomUUID().toString());
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // A missing request id throws NullPointerException before any database work.
        final UUID appRequestId = Objects.requireNonNull(getAppRequestId(executionContext));

        // execute waits here until the database work finishes before returning CLOSED.
        getDbOperator().runSync(null, txContext -> {
            // run the database work as the system user
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                ApplicationProcessRequest appRequest = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                DeploymentRequest request = appRequest.getDeploymentRequest();
                UUID deploymentRequestId = request.getId();

                Snapshot snapshot = appRequest.getSnapshot();
                if (snapshot != null) {
                    UUID snapshotId = snapshot.getId();
                    Environment environment = appRequest.getEnvironment();
                    UUID environmentId = environment.getId();
                    Application application = appRequest.getApplication();
                    UUID applicationId = application.getId();

                    // Always a unique entry. The role is null, the application id sits where the
                    // other activities put a component id, the snapshot id sits in the version
                    // slot, and the status is the fixed name "_DEPLOYED_SNAPSHOT".
                    getInventoryFactory().getDesiredInventoryUpdater().addUniqueEntry(environmentId, null, applicationId, snapshotId, "_DEPLOYED_SNAPSHOT", deploymentRequestId);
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

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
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
        return faultHandler.handleFault(executionContext, exception);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

}
