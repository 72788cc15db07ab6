/*
 * Creates an approval task for an application when a workflow reaches this step, then leaves the
 * activity executing until the task is finished. execute reads the approval id and an application
 * or component process request id from the context's runtime properties. Inside one synchronous
 * database block, run as the system user, it loads the Approval, resolves the request, and builds
 * the task with role restrictions, property definitions, comment settings and the saved
 * continuation. Work queued on the database context (the task-created event and copying the first
 * role id into "roleId") runs after commit. The new task id leaves the block through a one-element
 * array and is stored in the context as "taskId".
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
import com.torrotix.ds.subsys.deploy.config.Application;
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
 * A task activity to approve a particular application
 */
public class ApplicationApprovalTaskActivity
        extends AbstractTaskActivity {
    private static final Logger log = Logger.getLogger(ApplicationApprovalTaskActivity.class);

    private static final long serialVersionUID = 0L;
    
    public ApplicationApprovalTaskActivity(UUID id) {
        super(id);
    }

    public ApplicationApprovalTaskActivity(String label, String templateLabel) {
        super(label, templateLabel);
    }
    
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext context) 
            throws Exception {
        // A lambda can only capture effectively final locals, so the block writes its result into
        // this one-element array and execute reads it after runSync returns.
        UUID[] outputTaskId = new UUID[1];
        
        // Taken before the database block; its string form is saved on the task under
        // "continuation", tied to the point named "taskFinished".
        Continuation continuation = context.continueAt("taskFinished");
        
        // The approval id is mandatory and fails fast with a NullPointerException before any
        // database work. Either request id may be null, but the check further down needs at least
        // one of them.
        UUID thisActivityId = Objects.requireNonNull(getApprovalId(context));
        UUID requestId = getAppRequestId(context);
        UUID compRequestId = getCompRequestId(context);

        getDbOperator().runSync(null, (dbContext) -> {
            // Cleared at the start of the block, so the array only ever holds an id set by this
            // run of it.
            outputTaskId[0] = null;

            // Everything in the block runs as the system user. The finally clause resets the user
            // to null even when task creation throws, so the thread does not keep the system
            // identity.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Approval approval = getTaskFactory().getApprovalForIdWithLock(
                        thisActivityId);
                
                // queue up copying the role from the first to the output property and queue it up
                List<ActivityRoleRestriction> roleRestrictions = getRoleRestrictions();
                // Only the first restriction's role is copied. For restrictions [A, B], "roleId"
                // becomes A's role id. The copy is queued rather than set here, so the context
                // only gets it through post-commit work.
                if (!roleRestrictions.isEmpty()) {
                    String roleId = roleRestrictions.get(0).getRoleId();
                    dbContext.queuePostCommitWork(() -> {
                        context.setRuntimeProperty("roleId", roleId);
                    });
                }
                
                ProcessRequestBase request = null;
                // When both ids are set, the application request wins and the component request id
                // is ignored for the lookup.
                if (requestId != null) {
                    request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
                } else if (compRequestId != null) {
                    request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                }
                else {
                    // Thrown inside the block, before any task exists, when the context carries
                    // neither request id.
                    throw new RuntimeException("Neither an application process request nor a "
                            + "component process request were given for an approval activity.");
                }

                Application application = request.getApplication();
                Environment environment = request.getEnvironment();
                // The environment's no-self-approval flag comes from the resolved request,
                // whichever kind it is, and is handed to the new task.
                boolean noSelfApproval = environment.isNoSelfApprovals();
                
                // The restriction context is always APPLICATION, keyed by the application's id
                // string, even when the request is a component process request.
                Task task = getTaskFactory().createApprovalTask(approval, 
                        "Application Approval for " + application.getName(), 
                        ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION,
                        application.getId().toString(), 
                        getNotificationTemplateName(), 
                        noSelfApproval);
                // Both ids are recorded. The absent one is stored as a real null through the local
                // helper, not as the text "null".
                task.getPropSheet().setPropValue("appRequestId", toString(requestId));
                task.getPropSheet().setPropValue("compRequestId", toString(compRequestId));
                
                addRoleRestrictionsToTaskForApproval(task, application.getSecurityResource());
                
                addPropDefsToTask(task, request);
                
                task.setCommentRequired(isCommentRequired());
                task.setCommentPrompt(getCommentPrompt());
                
                task.getPropSheet().setPropValue("continuation", continuation.toString());
                
                // queue up sending the event and set the output property
                Event event = task.openAndCreateEvent();
                // The event is queued, not sent here, so it is only published by post-commit work.
                // Any send failure is caught in sendEvent.
                dbContext.queuePostCommitWork(() -> sendEvent(event));
                outputTaskId[0] = task.getId();
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // Read after syncUninterruptibly has waited for the block to finish. EXECUTING keeps this
        // activity open while the task is outstanding.
        context.setRuntimeProperty("taskId", outputTaskId[0].toString());
        return ExecutionStatus.EXECUTING;
    }
    
    /**
     * Null-safe conversion: null in gives null out, where String.valueOf would give "null".
     */
    private String toString(UUID id) {
    	if (id != null) {
    		return id.toString();
    	}
    	else {
			return null;
		}
	}

	/**
	 * Failures are logged with this activity's id and swallowed, so a delivery error never
	 * propagates out of the post-commit work.
	 */
	private void sendEvent(Event event) {
        try {
            DeployServerEventManager.getInstance().sendEvent(event);
        }
        catch (Exception e) {
            log.error("Error sending Task Created Event for task " + getId(), e);
        }
    }

    private UUID getApprovalId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("approvalId");
    }
    
    /**
     * The same request-id keys are read by ComponentApprovalIteratorActivity and
     * ComponentApprovalTaskActivity.
     */
    private UUID getAppRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.app.request.id");
    }
    
    private UUID getCompRequestId(ExecutionContextState context) {
        return context.getUUIDRuntimeProperty("activity.comp.request.id");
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
