/*
 * Creates an approval task for one component and leaves the activity executing until the task is
 * finished. execute requires an approval id and a component id in the context; the component id is
 * set per child by ComponentApprovalIteratorActivity. It also reads an optional application or
 * component request id. Inside one synchronous database block, run as the system user, it loads
 * the Approval and Component, resolves the request to find the environment's no-self-approval
 * setting, and builds the task with component-scoped role restrictions, property definitions,
 * comment settings and the saved continuation. The role copy and the task-created event run as
 * post-commit work, and the task id is stored as "taskId".
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The Component Approval Task Activity
 * This activity creates the task for an approval request
 */
public class ComponentApprovalTaskActivity
        extends AbstractTaskActivity {
    private static final Logger log = Logger.getLogger(ComponentApprovalTaskActivity.class);

    private static final long serialVersionUID = 0L;
    
    public ComponentApprovalTaskActivity(UUID id) {
        super(id);
    }

    public ComponentApprovalTaskActivity(String label, String templateLabel) {
        super(label, templateLabel);
    }
    
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext context) 
            throws Exception {
        // One-element holder so the lambda can return the created task id to execute.
        UUID[] outputTaskId = new UUID[1];

        // The approval and component ids are mandatory and fail with a NullPointerException before
        // any database work. Both request ids are optional here.
        UUID thisActivityId = Objects.requireNonNull(getApprovalId(context));
        UUID componentId = Objects.requireNonNull(getComponentId(context));
        UUID requestId = getAppRequestId(context);
        UUID compRequestId = getCompRequestId(context);
        // Unlike the application approval, the continuation is taken after the ids are validated,
        // so a missing id fails before it is created.
        Continuation continuation = context.continueAt("taskFinished");

        getDbOperator().runSync(null, (dbContext) -> {
            // Reset at the start of the block, so the holder only reflects this run of it.
            outputTaskId[0] = null;

            // The system user applies only inside the block; finally resets it to null even if
            // task creation throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Uses getApprovalForId, not the getApprovalForIdWithLock call made by
                // ApplicationApprovalTaskActivity.
                Approval approval = getTaskFactory().getApprovalForId(thisActivityId);
                Component component = getComponentFactory().getComponentForId(componentId);
                
                ProcessRequestBase request = null;
                // Defaults used when neither request id is present: request stays null and
                // self-approval stays permitted. Unlike the application approval, this case does
                // not throw.
                boolean noSelfApproval = false;
                // An application request id takes precedence when both ids are set. Either branch
                // reads the no-self-approval flag from the request's environment.
                if (requestId != null) {
                	request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
                	Environment environment = request.getEnvironment();
                    noSelfApproval = environment.isNoSelfApprovals();
                }
                else if (compRequestId != null) {
                	request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                	Environment environment = request.getEnvironment();
                	noSelfApproval = environment.isNoSelfApprovals();
                }
                
                // queue up copying the role from the first to the output property and queue it up
                List<ActivityRoleRestriction> roleRestrictions = getRoleRestrictions();
                // Only the first restriction's role is copied into "roleId", and only through
                // post-commit work. With restrictions [A, B] the value is A's role id.
                if (!roleRestrictions.isEmpty()) {
                    String roleId = roleRestrictions.get(0).getRoleId();
                    dbContext.queuePostCommitWork(() -> {
                        context.setRuntimeProperty("roleId", roleId);
                    });
                }
                
                String taskName = "Component Approval: " + component.getName();
                // The restriction context is always COMPONENT, keyed by the component id string,
                // so one task is created for each component child.
                Task task = getTaskFactory().createApprovalTask( 
                        approval, 
                        taskName,
                        ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT, 
                        component.getId().toString(), 
                        getNotificationTemplateName(), noSelfApproval);
                // Both request ids are recorded. The absent one is stored as null through the
                // helper below.
                task.getPropSheet().setPropValue("appRequestId", toString(requestId));
                task.getPropSheet().setPropValue("compRequestId", toString(compRequestId));
                
                // Approver roles are checked against the component's security resource, not the
                // application's or environment's.
                addRoleRestrictionsToTaskForApproval(task, component.getSecurityResource());
                addPropDefsToTask(task, request);
                
                task.setCommentRequired(isCommentRequired());
                task.setCommentPrompt(getCommentPrompt());
                
                task.getPropSheet().setPropValue("continuation", continuation.toString());
                
                // queue up sending the event and set the output property
                Event event = task.openAndCreateEvent();
                // Sending is deferred to post-commit work. sendEvent logs and swallows failures.
                dbContext.queuePostCommitWork(() -> sendEvent(event));
                outputTaskId[0] = task.getId();
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // Read after the block has finished. EXECUTING keeps the activity open until the task
        // completes.
        context.setRuntimeProperty("taskId", outputTaskId[0].toString());
        return ExecutionStatus.EXECUTING;
    }
    
	/**
	 * Null-safe conversion: null in gives null out, never the text "null".
	 */
	private String toString(UUID id) {
		if (id != null) {
    		return id.toString();
    	}
    	else {
			return null;
		}
	}
	
    private UUID getApprovalId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("approvalId");
    }
    
    private UUID getComponentId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.component.id");
    }
    
    private UUID getAppRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.app.request.id");
    }
    
    private UUID getCompRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.comp.request.id");
    }
    
    /**
     * A failed send is logged with this activity's id and not rethrown.
     */
    private void sendEvent(Event event) {
        try {
            DeployServerEventManager.getInstance().sendEvent(event);
        }
        catch (Exception e) {
            log.error("Error sending Task Created Event for task " + getId(), e);
        }
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
