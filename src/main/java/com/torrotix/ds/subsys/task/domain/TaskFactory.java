/*
 * Creates, saves and queries tasks and approvals through the Hibernate session inherited from
 * DatabaseFactory. Creation methods build the entity, attach it to its parent where needed and
 * save it in the current session. Committing is left to the caller's transaction. Queries filter
 * tasks by status and start time, and user filtering happens in memory through Task.canUserModify.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class TaskFactory
    extends DatabaseFactory {

    public TaskFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Saves right away. createUnsavedApproval builds the same object without saving it.
     */
    public Approval createApproval(SecurityUser user, String name) {
        Approval approval = createUnsavedApproval(user, name);
        getSession().save(approval);

        return approval;
    }

    public Approval createUnsavedApproval(SecurityUser user, String name) {
        return new Approval(user, name);
    }

    public Approval getApprovalForId(UUID approvalId) {
        return this.getEntityForId(Approval.class, approvalId, "Approval");
    }

    /**
     * Same lookup as getApprovalForId, but through the inherited locking variant.
     */
    public Approval getApprovalForIdWithLock(UUID approvalId) {
        return this.getEntityForIdWithLock(Approval.class, approvalId, "Approval");
    }

    /**
     * Returns null when no approval owns the task. distinct collapses repeated join rows, and
     * uniqueResult throws if more than one approval matches.
     */
    public Approval getApprovalForTask(Task task) {
        Query<Approval> query = getSession().createQuery("select distinct a from Approval a left outer join a.tasks t where t = :task", Approval.class);
        query.setParameter("task", task);

        return query.uniqueResult();
    }

    /**
     * The task is added to the approval before it is saved, so the in-memory collection and the
     * saved row agree in the same session.
     */
    public ApprovalTask createApprovalTask(Approval approval, String name, ActivityRoleRestriction.RoleRestrictionContextType taskType, String targetId, String templateName,
            boolean noSelfApproval) {
        ApprovalTask result = new ApprovalTask(approval, name, taskType, targetId, templateName, noSelfApproval);
        approval.addTask(result);
        this.getSession().save(result);

        return result;
    }

    public Task getTaskForId(UUID taskId) {
        return this.getEntityForId(Task.class, taskId, "Task");
    }

    /**
     * Uses a strict "less than". For example, passing now minus 86400000 returns tasks opened more
     * than a day ago. Rows with a null dateStarted never match.
     */
    public List<Task> getOpenTasksCreatedBeforeDate(long time) {
        Session session = this.getSession();
        Query<Task> query = session.createQuery("from Task t where status = :status and dateStarted < :time", Task.class);
        query.setParameter("status", Task.TaskStatus.OPEN);
        query.setParameter("time", time);
        return query.getResultList();
    }

    public List<Task> getOpenTasks() {
        Session session = this.getSession();
        Query<Task> query = session.createQuery("from Task t where status = :status", Task.class);
        query.setParameter("status", Task.TaskStatus.OPEN);
        return query.getResultList();
    }

    /**
     * Loads every open task and checks permissions one by one in memory, so the cost grows with
     * the number of open tasks.
     */
    public List<Task> getTasksForUser(SecurityUser user) {
        List<Task> result = new ArrayList<Task>();

        List<Task> taskList = getOpenTasks();
        for (Task task : taskList) {
            if (task.canUserModify(user)) {
                result.add(task);
            }
        }

        return result;
    }

    public ComponentTask createComponentTask(String name, String templateName, ProcessRequestBase request) {
        ComponentTask result = new ComponentTask(name, templateName, request);
        this.getSession().save(result);
        return result;
    }

    public ComponentTask createComponentTask(String name, String templateName) { 
        ComponentTask result = new ComponentTask(name, templateName);
        this.getSession().save(result);
        return result;
    }

    public ApplicationTask createApplicationTask(String name, String templateName, ApplicationProcessRequest request) {
        ApplicationTask result = new ApplicationTask(name, templateName, request);
        this.getSession().save(result);
        return result;
    }

    /**
     * Writes the template name straight into the property sheet. This skips the loaded-template
     * check that Task.setNotificationTemplateName performs.
     */
    public Task createTask(String name, String templateName, String commentPrompt, boolean commentRequired) {
        Task result = new Task(name);
        result.setCommentPrompt(commentPrompt);
        result.setCommentRequired(commentRequired);
        result.getPropSheet().setPropValue(Task.TEMPLATE_NAME, templateName);
        this.getSession().save(result);
        return result;
    }

    /**
     * Saves the mapping and adds it to the task's list, so getEligibleUsers sees the new member
     * without reloading the task.
     */
    public void addTaskMemberMapping(Task task, SecurityUser user) {
        TaskMemberMapping mapping = new TaskMemberMapping(task, user);
        this.getSession().save(mapping);
        task.addMemberMapping(mapping);
    }

    public void addTaskMemberMapping(Task task, Group group) {
        TaskMemberMapping mapping = new TaskMemberMapping(task, group);
        this.getSession().save(mapping);
        task.addMemberMapping(mapping);
    }

    /**
     * The approval is named from the application and environment. For example, application App and
     * environment Prod give "Approval of App for Prod". The environment id is set after
     * createApproval has already saved the approval.
     */
    public Approval prepareApproval(Environment environment, SecurityUser user) {
        Application application = environment.getApplication();
        Approval approval = createApproval(user, "Approval of " + application.getName() +
                " for " + environment.getName());
        approval.setApprovalEnvironmentId(environment.getId());

        this.getSession().save(approval);
        return approval;
    }

}
