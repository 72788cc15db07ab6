/*
 * Workflow activity that opens an environment approval task for either an application or a
 * component process request and leaves the workflow waiting. execute reads the approval id and
 * both request ids from the runtime properties. Inside one synchronous transaction it loads the
 * approval, finds the target environment from whichever request is present, creates an approval
 * task scoped to that environment, and records the request ids and a continuation on the task.
 * Publishing the first role restriction's id and sending the task-created event are both deferred
 * to post-commit work. The new task id is finally stored on the context as "taskId".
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
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class EnvironmentApprovalTaskActivity
    extends AbstractTaskActivity
{
    private static final Logger log = Logger.getLogger(EnvironmentApprovalTaskActivity.class);
    private static final long serialVersionUID = 0L;

    public EnvironmentApprovalTaskActivity(UUID id) {
        super(id);
    }

    public EnvironmentApprovalTaskActivity(String name, String templateName) {
        super(name, templateName);
    }

    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext context) throws Exception {
        final UUID[] outputTaskId = new UUID[1];

        // Where should execution go after this activity is complete?
        final Continuation continuation = context.continueAt("taskFinished");

        // None of the three ids is null-checked here. The body requires at least one of the two
        // request ids and throws otherwise.
        final UUID approvalId = getApprovalId(context);
        final UUID appRequestId = getAppRequestId(context);
        final UUID compRequestId = getCompRequestId(context);
        
        getDbOperator().runSync(null, txContext -> {
            outputTaskId[0] = null;
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Approval approval = getTaskFactory().getApprovalForId(approvalId);

                List<ActivityRoleRestriction> roleRestrictions = getRoleRestrictions();
                // Only the first restriction's role id is published, and only through post-commit
                // work. With no restrictions, no roleId is set at all.
                if (!roleRestrictions.isEmpty()) {
                    final String roleId = roleRestrictions.get(0).getRoleId();
                    txContext.queuePostCommitWork(() -> context.setRuntimeProperty("roleId", roleId));
                }
                
                Environment environment;
                ProcessRequestBase request;

                // The application request wins when both ids are present. For example, with both
                // ids set, the application request's environment is used and the component id is
                // only recorded.
                if (appRequestId != null) {                                                         // Application
                    request = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                    environment = request.getEnvironment();
                }
                else if (compRequestId != null) {                                                     // Component or Resource
                    request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                    environment = request.getEnvironment();
                } else {
                    // Thrown inside the transaction body before any task is created.
                    throw new RuntimeException("Neither an application process request nor "
                            + "a component process request were given for an approval activity.");
                }

                // For example, an environment named QA gives the task name "Environment Approval
                // for QA".
                String taskName = "Environment Approval for " + environment.getName();
                // The task is scoped to ENVIRONMENT by the environment's id, and the environment's
                // no-self-approval flag is passed straight through.
                Task task = getTaskFactory().createApprovalTask(approval,
                        taskName,
                        ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT,
                        environment.getId().toString(),
                        getNotificationTemplateName(),
                        environment.isNoSelfApprovals());

                // Both ids are always written. The absent one is stored as null through the local
                // toString helper.
                task.getPropSheet().setPropValue("appRequestId", toString(appRequestId));
                task.getPropSheet().setPropValue("compRequestId", toString(compRequestId));

                // Role restrictions here always use the environment's security resource, whatever
                // context type the activity is configured with.
                addRoleRestrictionsToTaskForApproval(task, environment.getSecurityResource());
                addPropDefsToTask(task, request);
                task.setCommentRequired(isCommentRequired());
                task.setCommentPrompt(getCommentPrompt());

                task.getPropSheet().setPropValue("continuation", continuation.toString());

                // Opening the task yields the event, but sending it waits for the post-commit
                // pass.
                final Event event = task.openAndCreateEvent();
                
                txContext.queuePostCommitWork(() -> sendEvent(event));

                // Set last, so the id is only recorded once every earlier step in the body has
                // succeeded.
                outputTaskId[0] = task.getId();
                
            } finally {
                UserLookup.setUser(null);   
            }
        }).syncUninterruptibly();
        
        // Published only after runSync's result has been waited on.
        context.setRuntimeProperty("taskId", outputTaskId[0].toString());

        return ExecutionStatus.EXECUTING;
    }

    /**
     * Null-tolerant conversion, so an absent request id becomes a null property value instead of a
     * NullPointerException.
     */
    private String toString(UUID val) {
        if (val == null) {
            return null;
        }
        else {
            return val.toString();
        }
    }

    private UUID getApprovalId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("approvalId");
    }

    private UUID getAppRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.app.request.id");
    }

    private UUID getCompRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.comp.request.id");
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
    
    private void sendEvent(Event event) { 
        try {
            // not enforced actually sent after commit, just queue to ensure correct sequence because this is only called on the post commit pass
            DeployServerEventManager.getInstance().sendEvent(event);
        }
        catch (Exception e) {
            log.error("Error sending Task Created Event for task " + getId(), e);
        }        
    }
}
