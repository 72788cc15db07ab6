/*
 * Creates a manual task for an application process request and leaves the activity executing until
 * that task is finished. execute requires an application request id in the context. In one
 * synchronous database block, run as the system user, it loads the request, creates the task under
 * the activity's name, and adds property definitions. It then either assigns the task to the
 * requesting user or applies role restrictions against an application or environment security
 * resource. The task-created event is sent through post-commit work, and the new task id is
 * written to the context as "taskId".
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
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.security.SecurityResource;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The Application Manual Task Activity
 * This activity creates the task for a manual task
 */
public class ApplicationManualTaskActivity
        extends AbstractTaskActivity {
    private static final Logger log = Logger.getLogger(ApplicationManualTaskActivity.class);

    private static final long serialVersionUID = 0L;
    
    public ApplicationManualTaskActivity(UUID id) {
        super(id);
    }

    public ApplicationManualTaskActivity(String label, String templateLabel) {
        super(label, templateLabel);
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext context) 
            throws Exception {

        // One-element holder so the lambda can hand the created task id back to execute.
        UUID[] outputTaskId = new UUID[1];
        
        Continuation continuation = context.continueAt("taskFinished");
        
        // Only application process requests are supported here. A missing id fails with a
        // NullPointerException before the database block starts.
        UUID requestId = Objects.requireNonNull(getAppRequestId(context));

        getDbOperator().runSync(null, (dbContext) -> {
            // The system user is set for the block's duration and reset to null in finally, even
            // if creation throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // The task is named after this activity itself, not after the application or
                // request.
                String taskName = getName();
                ApplicationProcessRequest request = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(requestId);
                
                Task task = getTaskFactory().createApplicationTask(taskName, 
                        getNotificationTemplateName(), request);
                
                addPropDefsToTask(task, request);

                SecurityResource resource = null;
                // The restriction context type selects which security resource roles are checked
                // against. Any type other than APPLICATION or ENVIRONMENT leaves resource null.
                ActivityRoleRestriction.RoleRestrictionContextType contextType = getRoleRestrictionContextType();
                if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION) {
                    resource = request.getApplication().getSecurityResource();
                }
                else if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT) {
                    resource = request.getEnvironment().getSecurityResource();
                }
                
                // When only the deploying user may act, the task is mapped to the request's user
                // and the role restrictions and resource chosen above are not applied.
                if (isOnlyDeployingUserApproval()) {
                    getTaskFactory().addTaskMemberMapping(task, request.getUser());
                }
                else {
                    addRoleRestrictionsToTask(task, resource);
                }

                // Saves the continuation taken before the block, so the task carries the
                // "taskFinished" resume point.
                task.getPropSheet().setPropValue("continuation", continuation.toString());

                Event event = task.openAndCreateEvent();

                // Event publication is deferred to post-commit work. sendEvent logs and swallows
                // any failure.
                dbContext.queuePostCommitWork(() -> sendEvent(event));
                outputTaskId[0] = task.getId();
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // The id is read only after syncUninterruptibly returns. EXECUTING leaves the activity
        // open while the task is pending.
        context.setRuntimeProperty("taskId", outputTaskId[0].toString());
        return ExecutionStatus.EXECUTING;
    }

    private UUID getAppRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.app.request.id");
    }
    
    /**
     * Logs this activity's id, not the task's, together with the exception, and does not rethrow.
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
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
