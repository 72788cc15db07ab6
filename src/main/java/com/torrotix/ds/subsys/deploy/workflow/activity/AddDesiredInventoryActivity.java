/*
 * Records a desired-inventory entry for the component version that an application process request
 * deploys. The constructor stores the component id and status name as activity properties. execute
 * reads the request, version and role ids from runtime properties, then, in one synchronous
 * database operation run as the system user, loads the request, version and status. It adds either
 * a unique or a plain entry and closes the activity, and exceptions go to the
 * ActivityFaultHandler.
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
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AddDesiredInventoryActivity extends Activity {
    
    private static final Logger log = Logger.getLogger(AddDesiredInventoryActivity.class);
    private static final long serialVersionUID = 0L;

    public static final String STATUS_NAME = "statusName";
    
    /**
     * Built with this class's logger, so faults handled here are logged under it.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public AddDesiredInventoryActivity(UUID id) {
        super(id);
    }

    /**
     * Generates a new random id, and keeps the component only as its id string under
     * "activity.component.id".
     */
    public AddDesiredInventoryActivity(Component component, String statusName) {
        super(UUID.randomUUID().toString());
        setProperty("activity.component.id", component.getId().toString());
        setProperty(STATUS_NAME, statusName);
    }

    public UUID getComponentId() {
        return getUUIDProperty("activity.component.id");
    }
    
    /**
     * Looks the component up from the stored id on every call. execute does not use it and takes
     * the component from the version instead.
     */
    public Component getComponent() {
        return getComponentFactory().getComponentForId(getComponentId());
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // The request and version ids must be present, or requireNonNull throws
        // NullPointerException before any database work. The role id may be null and is passed on
        // as is.
        final UUID appRequestId = Objects.requireNonNull(getAppRequestId(executionContext));
        final UUID versionId = Objects.requireNonNull(getVersionId(executionContext));
        final UUID roleId = getRoleId(executionContext);
        
        // syncUninterruptibly makes execute wait for this work, so CLOSED is returned only after
        // it finishes.
        getDbOperator().runSync(null, txContext -> {
            // run the database work as the system user
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                ApplicationProcessRequest appRequest = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                DeploymentRequest request = appRequest.getDeploymentRequest();
                // The deployment request id is stored with the entry to link it to this
                // deployment.
                UUID deploymentRequestId = request.getId();

                Version version = getVersionFactory().getVersionForId(versionId);
                Environment environment = appRequest.getEnvironment();
                Component component = version.getComponent();
                String statusName = getStatusName();
                Status status = getStatusFactory().getInventoryStatus(statusName);
                
                UUID environmentId = environment.getId();
                UUID componentId = component.getId();
                
                DeployInventoryFactory factory = getInventoryFactory();

                // A unique entry is used only when the status is unique and the version is FULL.
                // Any other combination, such as a unique status on a non-FULL version, gets a
                // plain entry.
                if (status.isUnique() && version.getType().equals(Version.VersionType.FULL)) {
                    factory.getDesiredInventoryUpdater().addUniqueEntry(environmentId, roleId, componentId, versionId, statusName, deploymentRequestId);
                }
                else {
                    factory.getDesiredInventoryUpdater().addEntry(environmentId, roleId, componentId, versionId, statusName, deploymentRequestId);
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

    private UUID getVersionId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.version.id");
    }
    
    private UUID getRoleId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.role.id");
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

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

}
