/*
 * Removes one desired-inventory entry. The entry is identified by the environment, role and
 * version ids read from the execution context's runtime properties and by the status name stored
 * on the activity. The removal runs in a database transaction that execute waits for, and the
 * activity always returns CLOSED. The component id stored at construction is read only by
 * getComponentId and getComponent; execute never uses it.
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
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Removes desired Inventory entries for the environment, role, version and status specified.
 */
public class RemoveDesiredInventoryActivity extends Activity {
    static private final Logger log = Logger.getLogger(RemoveDesiredInventoryActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Activity property holding the inventory status name.
     */
    public static final String STATUS_NAME = "statusName";
    
    /**
     * handleFault delegates every fault to this handler.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    /**
     * Constructor for a persisted activity.
     *
     * @param activityId the activity's id
     */
    public RemoveDesiredInventoryActivity(UUID activityId) {
        super(activityId);
    }

    /**
     * Constructor for an unpersisted activity.
     * 
     * @param component the component this activity applies to
     * @param statusName the inventory status name
     */
    public RemoveDesiredInventoryActivity(Component component, String statusName) {
        // The component must not be null, because its id is read here.
        super(UUID.randomUUID().toString());
        setProperty("activity.component.id", component.getId().toString());
        setProperty(STATUS_NAME, statusName);
    }
    
    public UUID getComponentId() {
        return getUUIDProperty("activity.component.id");
    }
    
    public Component getComponent() {
        // Looks the component up through the factory on every call.
        return getComponentFactory().getComponentForId(getComponentId());
    }


    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        // The ids are read before the transaction so the lambda captures them. A missing runtime
        // property is passed on as null.
        UUID environmentId = getEnvironmentId(executionContext);
        // The role id comes from activity.role.id only; activity.tag.id is not consulted.
        UUID roleId = getRoleId(executionContext);
        UUID versionId = getVersionId(executionContext);
        String statusName = getStatusName();
        
        getDbOperator().runSync(null, context -> {
            // The updater is fetched inside the transaction so the removal is part of it.
            getInventoryFactory().getDesiredInventoryUpdater().removeEntry(environmentId, roleId, versionId,
                    statusName);
        }).syncUninterruptibly();

        return ExecutionStatus.CLOSED;
    }
    
    protected DeployInventoryFactory getInventoryFactory() {
        // Resolved from the service registry on every call. Because the method is protected, a
        // subclass can override it to supply another factory.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
    
    private UUID getEnvironmentId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.application.environment.id");
    }
    
    private UUID getVersionId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.version.id");
    }
    
    private UUID getRoleId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.role.id");
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

}
