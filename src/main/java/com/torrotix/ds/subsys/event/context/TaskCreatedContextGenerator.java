/*
 * Builds the template context for a newly created task. Dependencies come through the constructor;
 * the no-argument constructor takes them from global lookups. Generation loads the task by the
 * event's id and adds its eligible users, the wrapped event, the external URL and the roles
 * assigned per resource. The task then adds its own entries last.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.notification.DeployTemplateHelper;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskCreatedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.RoleFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TaskCreatedContextGenerator implements ContextGenerator {

    private RoleFactory roleFactory;
    private TaskFactory taskFactory;
    private SystemConfiguration systemConfiguration;
    private DeployTemplateHelper deployTemplateHelper;

    /**
     * Each field is assigned before requireNonNull checks its argument. A null argument throws
     * NullPointerException, so a constructed instance always has all four fields set.
     */
    public TaskCreatedContextGenerator(TaskFactory taskFactory, RoleFactory roleFactory,
            SystemConfiguration systemConfiguration, DeployTemplateHelper deployTemplateHelper) {
        
        this.taskFactory = taskFactory;
        Objects.requireNonNull(taskFactory);
        this.roleFactory = roleFactory;
        Objects.requireNonNull(roleFactory);
        this.systemConfiguration = systemConfiguration;
        Objects.requireNonNull(systemConfiguration);
        this.deployTemplateHelper = deployTemplateHelper;
        Objects.requireNonNull(deployTemplateHelper);
    }

    public TaskCreatedContextGenerator() {
        this(FactoryLookup.getTaskFactory(), FactoryLookup.getRoleFactory(),
                SystemConfiguration.getInstance(), DeployTemplateHelper.getInstance());
    }

    @Override
    public Map<String, Object> generateContext(Event event) {
        Map<String, Object> context = new HashMap<String, Object>();
        
        TaskCreatedEvent taskEvent = new TaskCreatedEvent(event);
        Task task = taskFactory.getTaskForId(taskEvent.getTaskId());

        List<SecurityUser> users = task.getEligibleUsers(false);
        context.put("users", users);
        
        context.put("event", taskEvent);
        context.put("externalUrl", systemConfiguration.getExternalUserURL());
        
        // Obtain the roles from the task
        List<Role> roles = new ArrayList<Role>();
        // Roles are gathered across all resources with duplicates kept. A role id listed for two
        // resources yields the same role twice, and each id costs one getRoleById lookup.
        for (String resourceId : task.getResourceIds()) {
            for (String roleId : task.getRoleIdsForResource(resourceId)) {
                Role role = roleFactory.getRoleById(roleId);
                roles.add(role);
            }
        }
        context.put("roles", roles);
        
        context.put("fn", deployTemplateHelper);
        
        // Now put in the task specific data
        task.populateContext(context);

        return context;
    }
}
