/*
 * Fans an approval step out into one child execution per component involved in a process request.
 * execute reads a component or application request id from the context. Inside a synchronous
 * database block, run as the system user, it collects the distinct components: the single
 * component of a component request, or the components of all versions and version selectors of an
 * application request. Outside the block it starts the single child activity once per component,
 * passing each component id as "activity.component.id". With no components it marks the step not
 * needed and closes immediately.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Activity that starts a child activity for each component that is part of a process request
 */
public class ComponentApprovalIteratorActivity
        extends ParallelActivity {

    private static final long serialVersionUID = 0L;
    
    /**
     * Carries a component id out of the database block as a plain string, so the child contexts
     * are built from values gathered inside it.
     */
    static class ChildSetup {
        String componentId;
    }

    public ComponentApprovalIteratorActivity(UUID id) {
        super(id);
    }
    
    public ComponentApprovalIteratorActivity(String label) {
        super(label);
    }
    
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext context) 
            throws Exception {
        // Filled inside the database block and read after it returns.
        List<ChildSetup> childSetups = new ArrayList<ChildSetup>();
        
        UUID compRequestId = getCompRequestId(context);
        UUID appRequestId = getAppRequestId(context);

        getDbOperator().runSync(null, (dbContext) -> {
            // Emptied at the start of the block, so the list only holds setups added by this run
            // of it.
            childSetups.clear();

            // The system user applies only within the block; finally resets it to null even if a
            // lookup throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // A set removes duplicates, using Component's equals and hashCode. A component
                // named by both a version and a selector produces one child, not two.
                Set<Component> componentSet = new HashSet<Component>();
                
                // A component request id takes precedence over an application one. With neither id
                // present, the set stays empty and the activity closes below.
                if (compRequestId != null) {
                	ComponentProcessRequest componentProcessRequest = getDeployRuntimeFactory()
                			.getComponentProcessRequest(compRequestId);
                	Component component = componentProcessRequest.getComponent();
             		componentSet.add(component);
                }
                else if (appRequestId != null) {
                	ApplicationProcessRequest applicationProcessRequest = getDeployRuntimeFactory()
                            .getApplicationProcessRequest(appRequestId);
                    
                    List<Version> versionList = applicationProcessRequest.getVersionList();
                    for (Version version : versionList) {
                    	componentSet.add(version.getComponent());
                    }
                    
                    List<VersionSelector> selectorList = applicationProcessRequest.getVersionSelectorList();
                    for (VersionSelector selector : selectorList) {
                    	componentSet.add(selector.getComponent());
                    }
                }
                
                // HashSet iteration order is unspecified, so children are created in no fixed
                // component order.
                for (Component component : componentSet) {
                    ChildSetup setup = new ChildSetup();
                    setup.componentId = component.getId().toString();
                    childSetups.add(setup);
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();
        
        // Returning CLOSED without creating children lets the workflow move past this step.
        // "activity.not.needed" records why it was skipped.
        if (childSetups.isEmpty()) {
            // no components to approve for this process request, just continue on
            context.setRuntimeProperty("activity.not.needed", "noComponents");
            return ExecutionStatus.CLOSED;
        }
        
        // The same child activity definition is run for every component. Only the runtime property
        // on each child context differs.
        Activity childActivity = getSingletonChildActivity();

        for (ChildSetup setup : childSetups) {
            ExecutionContext childContext = context.createChild(childActivity);
            
            // ComponentApprovalTaskActivity reads this key as its required component id.
            childContext.setRuntimeProperty("activity.component.id", setup.componentId);
            childContext.executeActivity();
        }
        
        // EXECUTING leaves this parallel activity open while the child executions run.
        return ExecutionStatus.EXECUTING;
    }

    private UUID getCompRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.comp.request.id");
    }
    
    private UUID getAppRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.app.request.id");
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
