/*
 * Workflow activity that opens a manual task for a component process request and leaves the
 * workflow waiting on it. execute reads the component request id from the runtime properties and
 * builds the task inside one synchronous database transaction. It assigns the task either to the
 * deploying user or through role restrictions, and saves a continuation on the task that points
 * back to "taskFinished". The task-created event is queued to run after the commit, and the new
 * task id is then written to the execution context as "taskId". Faults are handed to a shared
 * ActivityFaultHandler.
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
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.security.SecurityResource;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ComponentManualTaskActivity
  extends AbstractTaskActivity
{
    private static final Logger log = Logger.getLogger(ComponentManualTaskActivity.class);
    private static final long serialVersionUID = 0L;
    /**
     * Built with this class's logger, so anything the handler logs is attributed to this activity
     * type.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);


    public ComponentManualTaskActivity(UUID id) {
        super(id);
    }

    public ComponentManualTaskActivity(String name, String templateName) {
        super(name, templateName);
    }

    public String getComponentRoleId() {
        return getProperty("componentRoleId");
    }

    public String getEnvironmentRoleId() {
        return getProperty("environmentRoleId");
    }

    public String getResourceRoleId() {
        return getProperty("resourceRoleId");
    }

    /**
     * Synchronized per activity instance. A missing component request id fails with
     * NullPointerException before any transaction starts. Returns EXECUTING so the workflow stays
     * parked until the stored continuation is resumed.
     */
    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext executionContext) throws Exception {
        // One-element array lets the lambda hand the created task id out, since captured locals
        // must be effectively final.
        final UUID[] outputTaskId = new UUID[1];
        final UUID compRequestId = Objects.requireNonNull(getCompRequestId(executionContext));
        
        // Where should execution go after this activity is complete?
        final Continuation continuation = executionContext.continueAt("taskFinished");

        getDbOperator().runSync(null, txContext -> {
            // Cleared on entry, so the value read after runSync is only ever one set by a body
            // that got as far as creating the task.
            outputTaskId[0] = null;
            // Lookups start as the system user. Once the request is loaded, the identity switches
            // to the request's user, and the finally block clears it on every path.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String name = getName();

                ComponentProcessRequest request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                // run as user who started process
                UserLookup.setUser(request.getUser());

                Task task = getTaskFactory().createComponentTask(
                        name, getNotificationTemplateName(), request);

                // Set Restrictions
                SecurityResource resource = null;
                // Picks the security resource that scopes the role restrictions: the request's
                // application, environment or component. Any other context type leaves resource
                // null, and that null is passed on as-is.
                ActivityRoleRestriction.RoleRestrictionContextType roleRestrictionContextType = getRoleRestrictionContextType();
                if (roleRestrictionContextType == ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION) {
                    resource = request.getApplication().getSecurityResource();
                }
                else if (roleRestrictionContextType == ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT) {
                    resource = request.getEnvironment().getSecurityResource();
                }
                else if (roleRestrictionContextType == ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT) {
                    resource = request.getComponent().getSecurityResource();
                }

                // In the deploying-user-only case the resource chosen above is not used.
                if (isOnlyDeployingUserApproval()) {
                    // just give the task to deploying user
                    getTaskFactory().addTaskMemberMapping(task, request.getUser());
                } else {
                    addRoleRestrictionsToTask(task, resource);
                }

                addPropDefsToTask(task, request);

                // Saved as a string on the task's property sheet, which ties the task back to this
                // workflow's taskFinished step.
                task.getPropSheet().setPropValue("continuation", continuation.toString());
                outputTaskId[0] = task.getId();
                final Event event = task.openAndCreateEvent();

                // Queued as post-commit work rather than sent inline. sendEvent logs any failure
                // instead of throwing, so a failed send does not undo the task.
                txContext.queuePostCommitWork(() -> sendEvent(event));
            } finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

        // Runs only after runSync's result has been waited on, so the id is published after the
        // transaction work has finished.
        executionContext.setRuntimeProperty("taskId", outputTaskId[0].toString());

        return ExecutionStatus.EXECUTING;
    }

    private UUID getCompRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("activity.comp.request.id");
    }

    /**
     * Faults from execute are delegated to the shared handler, which decides the resulting status.
     */
    @Override
    public ExecutionStatus handleFault(final ExecutionContext context,
                                       final Exception fault) {
        return this.faultHandler.handleFault(context, fault);
    }
    
    private void sendEvent(Event event) {
        try {
            // not enforced actually sent after commit, just queue to ensure correct sequence because 
            // this is only called on the post commit pass
            DeployServerEventManager.getInstance().sendEvent(event);
        }
        catch (Exception e) {
            // Logs this activity's id, since the event's task is not in scope here.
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
