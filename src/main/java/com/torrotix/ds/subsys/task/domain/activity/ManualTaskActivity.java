/*
 * Workflow activity for a generic manual task attached to any process request, with explicit
 * assignees. The chosen users and groups are kept as comma-joined id strings in the activity's
 * properties and looked up again through the user and group factories on every read. execute
 * checks that someone can act on the task, then creates it in a synchronous transaction. It maps
 * the task to the deploying user or to every listed user and group, records the process request id
 * and continuation, and queues the created event for post-commit. Finally it publishes the task id
 * as "taskId".
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.i18n.TranslatableException;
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
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ManualTaskActivity
    extends AbstractTaskActivity
{
    private static final Logger log = Logger.getLogger(ManualTaskActivity.class);
    private static final long serialVersionUID = 0L;
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);


    public ManualTaskActivity(UUID id) {
        super(id);
    }

    public ManualTaskActivity(String name, String templateName,
            Set<SecurityUser> users, Set<Group> groups) {
        super(name, templateName);
        // Ids are joined with commas: users with ids a and b are stored as "a,b".
        String userIds = users.stream().map(u -> u.getId()).collect(Collectors.joining(","));
        setProperty("userIds", userIds);
        String groupIds = groups.stream().map(g -> g.getId()).collect(Collectors.joining(","));
        setProperty("groupIds", groupIds);
    }

    /**
     * Rebuilds the set from the stored ids on each call. Any id whose lookup returns null is
     * dropped without error, so the result can be smaller than the stored list.
     */
    public Set<SecurityUser> getUsers() {
        Set<SecurityUser> result = new HashSet<>();
        String userIds = getProperty("userIds");
        for (String userId : userIds.split(",")) {
            SecurityUser user = FactoryLookup.getUserFactory().getUserById(userId);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Same rebuild as getUsers, applied to the stored group ids.
     */
    public Set<Group> getGroups() {
        Set<Group> result = new HashSet<>();
        String groupIds = getProperty("groupIds");
        for (String groupId : groupIds.split(",")) {
            Group group = FactoryLookup.getGroupFactory().getGroupById(groupId);
            if (group != null) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * A null process request id fails before the transaction. The assignee check runs inside the
     * transaction, so its exception aborts the body before any task is created.
     */
    @Override
    public synchronized ExecutionStatus execute(
            final ExecutionContext executionContext)
            throws Exception {
        final UUID[] outputTaskId = new UUID[1];
        final UUID procRequestId = Objects.requireNonNull(getProcRequestId(executionContext));
        
        // Where should execution go after this activity is complete?
        final Continuation continuation = executionContext.continueAt("taskFinished");

        getDbOperator().runSync(null, txContext -> {
            outputTaskId[0] = null;
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String name = getName();
                String templateName = getNotificationTemplateName();
                String commentPrompt = getCommentPrompt();
                boolean commentRequired = isCommentRequired();

                // if task is not deployer approval only, check if non-deployer users or groups 
                // are assigned for it.
                // If not, throw error since we would create a task that nobody can complete or view 
                Set<SecurityUser> users = getUsers();
                Set<Group> groups = getGroups();
                // Example: not deployer-only with zero users and zero groups throws. Deployer-only
                // with empty sets passes, because the requester is assigned instead.
                if (!isOnlyDeployingUserApproval() && users.isEmpty() && groups.isEmpty()) {
                    throw new TranslatableException("No users or groups are assigned to complete this task.");
                }

                Task task = getTaskFactory().createTask(name,
                        templateName, commentPrompt, commentRequired);

                // Stored on the task so it stays linked to the request that started it.
                task.getPropSheet().setPropValue("processRequestId", procRequestId.toString());

                ProcessRequest request = getProcessRequestFactory().getProcessRequest(procRequestId);
                // Deployer-only takes precedence: any listed users and groups are then not mapped
                // at all.
                if (isOnlyDeployingUserApproval()) {
                    // just give the task to deploying user
                    getTaskFactory().addTaskMemberMapping(task, request.getUser());
                } else {
                    // Each user and each group gets its own member mapping. A listed user who also
                    // belongs to a listed group is therefore mapped directly as well as through
                    // the group.
                    for (SecurityUser user : users) {
                        getTaskFactory().addTaskMemberMapping(task, user);
                    }
                    for (Group group : groups) {
                        getTaskFactory().addTaskMemberMapping(task, group);
                    }
                }

                addPropDefsToTask(task, request);
                task.getPropSheet().setPropValue("continuation", continuation.toString());
                final Event event = task.openAndCreateEvent();
                // Deferred to post-commit, and sendEvent logs rather than rethrows.
                txContext.queuePostCommitWork(() -> sendEvent(event));
            
                outputTaskId[0] = task.getId();
            } finally {
                UserLookup.setUser(null);   
            }
        }).syncUninterruptibly();
        
        // Published only after runSync's result has been waited on.
        executionContext.setRuntimeProperty("taskId", outputTaskId[0].toString());

        return ExecutionStatus.EXECUTING;
    }

    private UUID getProcRequestId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("process.request.id");
    }

    /**
     * Faults are delegated to the shared handler built with this class's logger.
     */
    @Override
    public ExecutionStatus handleFault(final ExecutionContext executionContext,
                                       final Exception fault) {
        return this.faultHandler.handleFault(executionContext, fault);
    }
    
    private void sendEvent(Event event) {
        try {
            // not enforced actually sent after commit, just queue to ensure correct sequence because 
            // this is only called on the post commit pass
            DeployServerEventManager.getInstance().sendEvent(event);
        }
        catch (Exception e) {
            // Logs this activity's id, since the task itself is not in scope here.
            log.error("Error sending Task Created Event for task " + getId(), e);
        }
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
