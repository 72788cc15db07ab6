/*
 * Represents a human task stored as a database entity, with all subclasses sharing one table. A
 * new task starts as CREATED and gets its own property sheet and definition. open() sets it to
 * OPEN and announces it with a created event. close() and fail() first check that the user may
 * modify the task, then record the end time, user and comment, and resume the waiting workflow
 * from the continuation stored in the property sheet. The property sheet also holds the process
 * request id, the notification template name and output properties under a "p:" prefix.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * All subclasses are stored in tsk_task, and the string in the classname column decides which
 * subclass Hibernate builds for a row.
 */
@Entity
@Table(name = "tsk_task")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "classname", discriminatorType = DiscriminatorType.STRING)
public class Task
    extends AbstractEntity<UUID> {
    
    /**
     *  name of the template prop
     */
    public static final String TEMPLATE_NAME = "templateName";
    
    private static final long serialVersionUID = 6155534141164385597L;

    private static final Logger log = Logger.getLogger(Task.class);

    /**
     * Assigned once in the constructor by IDGenerator and stored as a character UUID. equals,
     * hashCode and toString all read it, so an entity without an id breaks them.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * Required, 1 to 255 characters long, and checked for control characters by the public-path
     * constructor before any field is set.
     */
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    /**
     * Written only by close and fail, with the acting user's id. getUser turns it back into a
     * SecurityUser.
     */
    @Column(name = "completed_by_user")
    @Length(max = 64)
    private String userId;

    @Column(name = "task_comment")
    @Length(max = 4000)
    private String comment;

    @Column(name = "comment_prompt")
    @Length(max = 1024)
    private String commentPrompt;
    
    /**
     * Stored as a yes/no column and may be null. isCommentRequired treats null as false.
     */
    @Column(name = "comment_required")
    @Type(type =  "yes_no")
    private Boolean commentRequired;

    /**
     * Owned through the task field of each mapping, and saves and deletes cascade from the task.
     * It is read by getResourceIds, getRoleIdsForResource and getEligibleUsers.
     */
    @OneToMany(mappedBy = "task")
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    private List<TaskResourceRoleMapping> resourceRoleMappings;

    @OneToMany(mappedBy = "task")
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    private List<TaskMemberMapping> memberMappings;

    /**
     * Moves from CREATED (constructor) to OPEN (open or openAndCreateEvent). It ends as CANCELLED,
     * CLOSED or FAILED, set by cancel, close or fail.
     */
    @NotNull
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private TaskStatus status;

    /**
     * Epoch milliseconds set when the task is opened. TaskFactory.getOpenTasksCreatedBeforeDate
     * compares against it.
     */
    @Column(name = "date_started")
    private Long dateStarted;

    /**
     * Epoch milliseconds set by cancel, close and fail. isClosed reads only this field, not
     * status.
     */
    @Column(name = "date_ended")
    private Long dateEnded;
    
    /**
     * Created in the constructor. The join column is not updatable, so the link to this definition
     * is fixed once the row is inserted.
     */
    @NotNull
    @OneToOne
    @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name = "prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef;
    
    @NotNull
    @OneToOne
    @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    private PropSheet propSheet;
    
    /**
     * A cache filled by getGenericProcessRequest. It is not persisted, so it starts empty each
     * time the task is loaded.
     */
    @Transient
    private transient ProcessRequest genericProcessRequest;

    /**
     * Not persisted, so it is null after Hibernate loads the entity. getNotificationConfig then
     * falls back to the singleton.
     */
    @Transient
    private transient NotificationConfig notificationConfig;

    /**
     * Null after loading, like notificationConfig. getUserLookup falls back to
     * UserLookupWrapper.INSTANCE.
     */
    @Transient
    private transient UserLookupWrapper userLookup;

    public enum TaskStatus {
        CREATED, OPEN, CLOSED, FAILED, CANCELLED
    }

    /**
     * Lets the persistence layer build instances. All state then comes from the row, and the
     * transient collaborators stay null until first used.
     */
    protected Task() {
    }

    public Task(String name) {
        this(name, NotificationConfig.getInstance(), UserLookupWrapper.INSTANCE);
    }

    /**
     * Lets callers inject the notification config and user lookup. The public constructor passes
     * the singletons. The name is validated before any field is assigned.
     */
    Task(String name, NotificationConfig notificationConfig, UserLookupWrapper userLookup) {
        Validate.checkStringForControlCharacters(name);

        this.id = IDGenerator.createID();
        this.resourceRoleMappings = new ArrayList<TaskResourceRoleMapping>();
        this.memberMappings = new ArrayList<TaskMemberMapping>();
        this.status = TaskStatus.CREATED;
        this.propSheetDef = PropSheetDef.create();
        this.propSheet = PropSheet.create();

        this.name = name;
        this.notificationConfig = notificationConfig;
        this.userLookup = userLookup;
        // Dereferences userLookup so that a null argument fails here with a NullPointerException,
        // not on the first permission check.
        userLookup.getClass();
    }

    /**
     * Sets whether a comment is required
     * @param commentRequired
     */
    public void setCommentRequired(boolean commentRequired) {
        this.commentRequired = commentRequired;
    }
    
    /**
     * Get whether a comment is required
     * @return boolean
     */
    public boolean isCommentRequired() {
        // Returns false for both null and FALSE, so a task that was never configured does not
        // require a comment.
        return Boolean.TRUE.equals(commentRequired);
    }

    /**
     * Set the comment prompt.
     * @param commentPrompt
     */
    public void setCommentPrompt(String commentPrompt) {
        this.commentPrompt = commentPrompt;
    }
    
    /**
     * Get the comment prompt
     * @return String
     */
    public String getCommentPrompt() {
        return this.commentPrompt;
    }
    
    @Override
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public TaskStatus getStatus() {
        return this.status;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Returns null until someone closes or fails the task. Otherwise it looks the stored id up
     * through the user factory.
     */
    public SecurityUser getUser() {
        SecurityUser result = null;
        if (this.userId != null) {
            result = FactoryLookup.getUserFactory().getUserById(this.userId);
        }
        return result;
    }

    public String getComment() {
        return this.comment;
    }

    public Long getDateStarted() {
        return this.dateStarted;
    }

    public Long getDateEnded() {
        return this.dateEnded;
    }

    /**
     * Read-only views. Changes must go through addResourceRoleMapping or addMemberMapping.
     */
    protected List<TaskResourceRoleMapping> getResourceRoleMappings() {
        return Collections.unmodifiableList(this.resourceRoleMappings);
    }

    protected List<TaskMemberMapping> getMemberMappings() {
        return Collections.unmodifiableList(this.memberMappings);
    }

    /**
     * Removes duplicates and keeps first-seen order. For example, mappings (r1,a), (r2,b), (r1,c)
     * give [r1, r2].
     */
    public List<String> getResourceIds() {
        List<String> result = new ArrayList<String>();

        for (TaskResourceRoleMapping mapping : this.resourceRoleMappings) {
            String resourceId = mapping.getResourceId();

            if (!result.contains(resourceId)) {
                result.add(resourceId);
            }
        }

        return result;
    }

    /**
     * Collects the distinct role ids mapped to one resource, in first-seen order. For example,
     * mappings (r1,a), (r2,b), (r1,a), (r1,c) with r1 give [a, c]. resourceId must be non-null,
     * because equals is called on it.
     */
    public List<String> getRoleIdsForResource(String resourceId) {
        List<String> result = new ArrayList<String>();

        for (TaskResourceRoleMapping mapping : this.resourceRoleMappings) {
            String checkResourceId = mapping.getResourceId();
            String roleId = mapping.getRoleId();
            if (resourceId.equals(checkResourceId) && !result.contains(roleId)) {
                result.add(roleId);
            }
        }

        return result;
    }

    public void addResourceRoleMapping(TaskResourceRoleMapping mapping) {
        this.resourceRoleMappings.add(mapping);
    }

    public void addMemberMapping(TaskMemberMapping mapping) {
        this.memberMappings.add(mapping);
    }

    /**
     * Admins pass without the eligible-user set being built. Everyone else must be among the
     * eligible users, with the system team included.
     */
    public boolean canUserModify(SecurityUser user) {
        return getUserLookup().isAdmin(user)
            || getEligibleUsers(true).contains(user);
    }

    public void assertUserCanModify(SecurityUser user)
        throws AuthorizationException {

        if (!canUserModify(user)) {
            throw new AuthorizationException(String.format("User %s is not authorized to modify task %s", user.getName(), this));
        }
    }

    /**
     * Grouping by role only changes the debug logging. The returned list is the union of every
     * mapping's eligible users, with duplicates removed through SecurityUser equality, in HashSet
     * order (not fixed).
     */
    public List<SecurityUser> getEligibleUsers(boolean includeSystemTeam) {
        Set<SecurityUser> result = new HashSet<SecurityUser>();

        Map<String, List<TaskResourceRoleMapping>> roleSortedMappings = new HashMap<String, List<TaskResourceRoleMapping>>();
        for (TaskResourceRoleMapping mapping : this.resourceRoleMappings) {
            String roleId = mapping.getRoleId();

            List<TaskResourceRoleMapping> roleMappings = roleSortedMappings.get(roleId);
            if (roleMappings == null) {
                roleMappings = new ArrayList<TaskResourceRoleMapping>();
                roleSortedMappings.put(roleId, roleMappings);
            }
            roleMappings.add(mapping);
        }

        for (String roleId : roleSortedMappings.keySet()) {
            Set<SecurityUser> mappingUsers = new HashSet<SecurityUser>();
            for (TaskResourceRoleMapping mapping : roleSortedMappings.get(roleId)) {
                List<SecurityUser> eligibleUsers = mapping.getEligibleUsers(includeSystemTeam);
                mappingUsers.addAll(eligibleUsers);

                if (log.isDebugEnabled()) {
                    log.debug("For mapping " + roleId + "/" + mapping.getResourceRoleId() + ", got users: " + eligibleUsers);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("For role " + roleId + ", got users: " + mappingUsers);
            }
            result.addAll(mappingUsers);
        }

        // Users named directly or through a group by member mappings are added to the same set,
        // with no role grouping.
        for (TaskMemberMapping mapping : this.memberMappings) {
            for (SecurityUser user : mapping.getEligibleUsers(includeSystemTeam)) {
                result.add(user);
            }
        }

        return new ArrayList<SecurityUser>(result);
    }

    /**
     * Does not check the current status. Any failure while building or sending the event is logged
     * by fireCreatedEvent and not thrown.
     */
    public void open() {
        this.status = TaskStatus.OPEN;
        this.dateStarted = System.currentTimeMillis();
        fireCreatedEvent();
    }
    
    /**
     * Makes the same state change as open, but returns the event so the caller can send it later.
     */
    public Event openAndCreateEvent() {
        this.status = TaskStatus.OPEN;
        this.dateStarted = System.currentTimeMillis();
        return createEvent();
    }

    /**
     * Setting dateEnded makes isClosed true. Unlike close and fail, there is no permission check
     * and the workflow is not signalled.
     */
    public void cancel() {
        this.status = TaskStatus.CANCELLED;
        this.dateEnded = System.currentTimeMillis();
    }

    /**
     * Because only dateEnded is checked, a CANCELLED, CLOSED or FAILED task all count as closed.
     */
    public boolean isClosed() {
        return this.dateEnded != null;
    }

    /**
     * Loads lazily from the "processRequestId" property. If the property is absent it returns null
     * and caches nothing, so later calls try again.
     */
    public ProcessRequest getGenericProcessRequest() {
        if (this.genericProcessRequest == null) {
            
            String processRequestIdString = getPropSheet().getPropValue("processRequestId");
            if (processRequestIdString != null) {
                UUID processRequestId = UUIDUtil.fromString(processRequestIdString);
                this.genericProcessRequest = getProcessRequestFactory().getProcessRequest(processRequestId);
            }
        }
        return this.genericProcessRequest;
    }

    /**
     * The permission check comes before the closed check, so an unauthorized user gets
     * AuthorizationException even on a closed task. Nothing changes unless both checks pass.
     */
    public void close(SecurityUser user, String comment)
        throws AuthorizationException {

        assertUserCanModify(user);
        if (isClosed()) {
            throw new IllegalStateException("Cannot close a task that has already been closed");
        }

        this.status = TaskStatus.CLOSED;
        this.dateEnded = new Date().getTime();
        this.userId = user.getId();
        this.comment = comment;
        
        sendSignal();
    }

    /**
     * Same steps as close, but ends in FAILED. The resumed workflow can tell the two outcomes
     * apart by the status.
     */
    public void fail(SecurityUser user, String comment)
        throws AuthorizationException {

        assertUserCanModify(user);
        if (isClosed()) {
            throw new IllegalStateException("Cannot close a task that has already been closed");
        }

        this.status = TaskStatus.FAILED;
        this.dateEnded = new Date().getTime();
        this.userId = user.getId();
        this.comment = comment;

        sendSignal();
    }

    /**
     * Reads the continuation before committing. After commitAndBegin the caller is in a fresh
     * transaction, and the task's CLOSED or FAILED state has been committed before the workflow
     * resumes.
     */
    private void sendSignal() {
        String continuationString = this.propSheet.getPropValue("continuation");

        // delay waking up until this transaction is committed.
        UDTxManagerLookup.get().commitAndBegin();

        Continuation continuation = new Continuation(continuationString);
        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        workflowRuntime.continueWorkflow(continuation);
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }

    /**
     * The "p:" prefix keeps output values apart from internal keys such as processRequestId,
     * continuation and templateName. For example, ("result", "ok") is stored as "p:result".
     */
    public void setOutputProperty(String name, String value) {
        this.propSheet.setPropValue("p:" + name, value);
    }

    /**
     * Keeps only keys with the "p:" prefix and removes its two characters. For example, "p:result"
     * becomes "result", and "continuation" is skipped.
     */
    public List<String> getOutputPropertyNames() {
        List<String> result = new ArrayList<String>();

        for (String propName : this.propSheet.getPropValueNames()) {
            if (propName.startsWith("p:")) {
                result.add(propName.substring(2));
            }
        }

        return result;
   }

    public String getOutputPropertyValue(String name) {
        return this.propSheet.getPropValue("p:" + name);
    }
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public String getNotificationTemplateName() {
        return getPropSheet().getPropValue(TEMPLATE_NAME);
    }
    
    /**
     * Only a non-empty name must match a template the loader has loaded, or a
     * TranslatableException is thrown. A null or empty name skips the check and is written as
     * given.
     */
    public void setNotificationTemplateName(String templateName) {
        if (StringUtils.isNotEmpty(templateName)) {
            if (!getNotificationConfig().getTemplateLoader().isTemplateLoaded(templateName)) {
                throw new TranslatableException("The notification template '%s' is not available.", templateName);
            }
        }
        
        getPropSheet().setPropValue(TEMPLATE_NAME, templateName);
    }

    /**
     * Compares ids only, so a null or non-Task argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Task) {
            Task other = (Task) obj;
            result = other.getId().equals(getId());
        }

        return result;
    }

    /**
     * Combines the runtime class and the id with the usual 31 multiplier.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    /**
     * Catches every exception and logs it with the task id, so the caller (open) never fails
     * because the event could not be built or sent.
     */
    public void fireCreatedEvent() {
        try {
            Event event = createEvent();
            DeployServerEventManager.getInstance().sendEvent(event);
        }
        catch (Exception e) {
            log.error("Error sending Task Created Event for task " + getId(), e);
        }
    }

    /**
     * The base implementation has no environment and returns null.
     */
    public Environment getRequestEnvironment() {
        return null;
    }

    /**
     * Requires the "processRequestId" property and throws a RuntimeException if it is missing. It
     * then loads that request and fills the map with the request, its process and name, id,
     * resource name, user, submitted date and a property resolver over the request's context.
     */
    public void populateContext(Map<String, Object> context) {
        PropSheet propSheet = getPropSheet();
        String requestIdString = propSheet.getPropValue("processRequestId");
        if (requestIdString == null) {
            throw new RuntimeException("request ID not defined: propVal = processRequestId");
        }
        
        UUID requestId = UUIDUtil.fromString(requestIdString);
        ProcessRequest processRequest = getProcessRequestFactory().getProcessRequest(requestId);
        context.put("properties", getProcessRequestPropertyResolver(processRequest.getContext()));
        context.put("task", this);
        context.put("requestType", "processRequest");
        
        // process request
        context.put("processRequest", processRequest);
        
        context.put("process", processRequest.getProcess());
        context.put("processName", processRequest.getProcess().getName());
        context.put("processId", processRequest.getId().toString());

        context.put("resourceName", processRequest.getPropValue("resource.name"));
        context.put("user", processRequest.getUser());
    
        context.put("scheduledDate", processRequest.getSubmittedDate());
    }

    /**
     * Application requests add appRequest, the application process and the snapshot when there is
     * one. Component requests add only their component process. Any other type throws before the
     * shared keys below are written.
     */
    protected void addProcessRequestBaseInfoToContext(Map<String, Object> context, ProcessRequestBase request) {
        Snapshot snapshot = null;
        String requestType;
        
        if (request instanceof ApplicationProcessRequest) {
            ApplicationProcessRequest applicationProcessRequest = (ApplicationProcessRequest) request;
            snapshot = applicationProcessRequest.getSnapshot();
            requestType =  "applicationProcessRequest";
            context.put("appRequest", applicationProcessRequest);
            context.put("processName", applicationProcessRequest.getApplicationProcess().getName());
            context.put("process", applicationProcessRequest.getApplicationProcess());
            
        } else if (request instanceof ComponentProcessRequest) {
            requestType = "componentProcessRequest";
            ComponentProcessRequest componentProcessRequest = (ComponentProcessRequest) request;
            context.put("processName", componentProcessRequest.getComponentProcess().getName());
            context.put("process", componentProcessRequest.getComponentProcess());
            
        } else {
            throw new RuntimeException("unhandled request type: type=" + request.getClass().getName());
        }
        if (snapshot != null) {
            context.put("snapshot", snapshot);
        }
        
        context.put("requestType", requestType);
        context.put("application", request.getApplication());
        context.put("processId", request.getId().toString());
        context.put("scheduledDate", request.getCalendarEntry().getScheduledDate());
        context.put("user", request.getUser());
        context.put("environment", request.getEnvironment());
        context.put("properties", getProcessRequestPropertyResolver(request.getContext()));
    }

    /**
     * Wraps the checked JSONException so that open and openAndCreateEvent can stay unchecked.
     */
    private Event createEvent() {
        try {
            return TaskCreatedEvent.newEvent(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Protected so that the resolver creation can be overridden.
     */
    protected ProcessRequestPropertyResolver getProcessRequestPropertyResolver(PropertyContext propContext) {
        return new ProcessRequestPropertyResolver(propContext);
    }

    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }

    /**
     * Restores the singleton once, because the transient field is null after loading, and caches
     * it for later calls.
     */
    protected NotificationConfig getNotificationConfig() {
        NotificationConfig c = this.notificationConfig;
        if (c == null) {
            this.notificationConfig = c = NotificationConfig.getInstance();
        }
        return c;
    }

    /**
     * Same lazy fallback as getNotificationConfig, used by canUserModify.
     */
    protected UserLookupWrapper getUserLookup() {
        UserLookupWrapper w = this.userLookup;
        if (w == null) {
            this.userLookup = w = UserLookupWrapper.INSTANCE;
        }
        return w;
    }
}
