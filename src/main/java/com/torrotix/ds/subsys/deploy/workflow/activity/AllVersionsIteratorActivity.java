/*
 * Runs one child execution for each version that an application process request selected for a
 * given component. execute reads the request, its environment and its version list inside a
 * synchronous database job, and turns each version into a small setup record. It then creates one
 * child context per record, setting component, environment and version ids as runtime properties.
 * Every child runs the same single child activity, and only the first child is started here. When
 * the request selected no versions, the activity closes at once and records that it was not
 * needed.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AllVersionsIteratorActivity extends SequenceActivity {
    private static final Logger log = Logger.getLogger(AllVersionsIteratorActivity.class);
    private static final long serialVersionUID = 0;

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    public AllVersionsIteratorActivity(UUID id) {
        super(id);
    }

    public AllVersionsIteratorActivity(Component component) {
        super(UUID.randomUUID().toString());
        // getComponentId parses this string property back on every call, so getComponent always
        // reloads the component through the factory.
        setProperty("activity.component.id", component.getId().toString());
    }

    /**
     * @return ID of the component whose selected versions are iterated
     */
    public UUID getComponentId() {
        return UUIDUtil.fromString(getProperty("activity.component.id"));
    }
    
    public Component getComponent() {
        return getComponentFactory().getComponentForId(getComponentId());
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        // Read from the context's runtime properties; the database job below loads the request by
        // this id.
        final UUID appRequestId = getAppRequestId(executionContext);
        
        final List<ChildSetup> childSetups = new ArrayList<ChildSetup>();
        // The job runs synchronously and syncUninterruptibly waits for it, so childSetups is
        // filled before it is read below.
        getDbOperator().runSync(null, txContext -> {
            // Cleared first so that if the job runs the callback again, the list holds only the
            // setups from that last run.
            childSetups.clear();
            // The request is loaded as the system user; after that, the request's own user is set
            // while the component and versions are loaded.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                ApplicationProcessRequest appRequest = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                UserLookup.setUser(appRequest.getUser());
                
                Component component = getComponent();
                Environment environment = appRequest.getEnvironment();
                List<Version> versionList = appRequest.getVersionsForComponent(component);
                if (versionList.isEmpty()) {
                    // do nothing
                    return;
                }
                
                String componentId = component.getId().toString();
                String environmentId = environment.getId().toString();

                for (Version version : versionList) {
                    ChildSetup setup = new ChildSetup();
                    setup.componentId = componentId;
                    setup.environmentId = environmentId;
                    setup.versionId = version.getId().toString();
                    childSetups.add(setup);
                }
            }
            finally {
                // Resetting the user in finally means no user stays set after the job, even when a
                // lookup throws.
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        if (childSetups.isEmpty()) {
            // An empty list means the request selected no versions for this component; the marker
            // property is recorded before the activity closes without children.
            executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
            return ExecutionStatus.CLOSED;
        }

        // create all the children
        Activity childActivity = getSingletonChildActivity();
        // Remembers the first child created, which is the only one this method starts; it cannot
        // stay null because the list is non-empty here.
        ExecutionContext firstContext = null;
        for (ChildSetup setup : childSetups) {
            // Every child context gets the same child activity, and only the runtime properties
            // tell the children apart. For example, three versions give three contexts that differ
            // only in activity.version.id.
            ExecutionContext childContext = executionContext.createChild(childActivity);
            if (firstContext == null) {
                firstContext = childContext;
            }

            childContext.setRuntimeProperty("activity.component.id", setup.componentId);
            childContext.setRuntimeProperty("activity.application.environment.id", setup.environmentId);
            childContext.setRuntimeProperty("activity.version.id", setup.versionId);
        }

        // start the first one
        firstContext.executeActivity();

        // EXECUTING leaves this activity open after the first child has been started.
        return ExecutionStatus.EXECUTING;
    }
    
    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();   
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();   
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    /**
     * Plain holder that carries ids as strings out of the database job and into the child context
     * properties.
     */
    static class ChildSetup {
        String componentId;
        String environmentId;
        String versionId;
    }
}
