/*
 * Exposes tasks to the REST/CLI layer as JSON. It lists the current user's tasks, lists approval
 * tasks behind a permission check, and closes or fails a task from a JSON submission. `closeTask`
 * checks the submitted comment and properties against the task's property sheet definition and
 * copies them onto the task as output properties. It then either closes the task or hands it to
 * `failTask`, which also cancels and fails any linked approval. `getBasicJSON` builds one task's
 * JSON, choosing extra fields by the task's runtime subtype. All collaborators come in through the
 * constructor and are shared read-only by every method.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.MaintenanceModeHelper;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.persistence.RoleFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class TaskAPIHelper extends AbstractResource<Task> {
    /**
     * Every collaborator field is checked with `requireNonNull` in the constructor, so the methods
     * below use them without null checks.
     */
    private final SecuritySchemaHelper securitySchemaHelper;
    private final MaintenanceModeHelper maintenanceModeHelper;
    private final TaskFactory taskFactory;
    private final WorkflowFactory workflowFactory;
    private final ApprovalTaskFactory approvalTaskFactory;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final RoleFactory roleFactory;
    private final UserLookupWrapper userLookupWrapper;

    /**
     * Wires default collaborators from global lookups. The arguments follow the constructor's
     * parameter order, where the user lookup comes third, not the field declaration order.
     */
    public TaskAPIHelper() {
        this(
            SecuritySchemaHelper.getInstance(),
            new MaintenanceModeHelper(),
            UserLookupWrapper.INSTANCE,
            FactoryLookup.getTaskFactory(),
            FactoryLookup.getWorkflowFactory(),
            FactoryLookup.getApprovalTaskFactory(),
            FactoryLookup.getDeployRuntimeFactory(),
            FactoryLookup.getRoleFactory()
        );
    }

    /**
     * A null argument fails here with a `NullPointerException` naming no field, rather than later
     * on first use.
     */
    public TaskAPIHelper(
            final SecuritySchemaHelper securitySchemaHelper,
            final MaintenanceModeHelper maintenanceModeHelper, 
            final UserLookupWrapper lookupWrapper,
            final TaskFactory taskFactory,
            final WorkflowFactory workflowFactory,
            final ApprovalTaskFactory approvalTaskFactory,
            final DeployRuntimeFactory deployRuntimeFactory,
            final RoleFactory roleFactory) {
        this.securitySchemaHelper = Objects.requireNonNull(securitySchemaHelper);
        this.maintenanceModeHelper = Objects.requireNonNull(maintenanceModeHelper);
        this.userLookupWrapper = Objects.requireNonNull(lookupWrapper);
        this.taskFactory = Objects.requireNonNull(taskFactory);
        this.workflowFactory = Objects.requireNonNull(workflowFactory);
        this.approvalTaskFactory = Objects.requireNonNull(approvalTaskFactory);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.roleFactory = Objects.requireNonNull(roleFactory);
    }

    /**
     * Converts each task the factory returns for the current user through the inherited `toJSON`,
     * keeping the factory's order; a user with no tasks yields an empty array.
     */
    public JSONArray getTasksForUser() throws Exception  {
        SecurityUser user = this.userLookupWrapper.getUser();
        List<Task> taskList = this.taskFactory.getTasksForUser(user);
        
        JSONArray result = new JSONArray();
        for (Task task : taskList) {
            result.put(this.toJSON(task));
        }

        return result;
    }

    public JSONArray getApprovalTasks(long modifiedAfter) throws Exception  {
        // Throws before any data is read if the current user lacks the "Settings Tab" action;
        // `modifiedAfter` is passed to the factory unchanged.
        this.securitySchemaHelper.assertAction("Settings Tab");
        return this.approvalTaskFactory.getDetailedApprovalTasks(modifiedAfter);
    }

    public JSONObject closeTask(UUID taskId, String submission) throws Exception {
        Task task = this.taskFactory.getTaskForId(taskId);
        SecurityUser user = this.userLookupWrapper.getUser();
        // The submission must be JSON object text; malformed text throws here, before the task is
        // changed in any way.
        JSONObject submittedJson = new JSONObject(submission);
        String comment = JSONUtilities.getStringFromJsonObject(submittedJson, "comment");
        String passFail = JSONUtilities.getStringFromJsonObject(submittedJson, "passFail");
        
        // These approver properties are set on the in-memory task before any check below, so a
        // submission rejected later has still set them on that object.
        task.setOutputProperty("ApproverName", user.getName());
        task.setOutputProperty("ApproverDisplayName", user.getDisplayName());

        if (task instanceof ApprovalTask) {
            // Applies only to approval tasks, and to both passing and failing them; other task
            // types can be closed during maintenance.
            this.maintenanceModeHelper.checkMaintenanceMode("Approval can not be granted while server is under maintenance");
        }

        if (StringUtils.isEmpty(comment) && task.isCommentRequired()) {
            throw new TranslatableException("This task requires a comment.");
        }

        // Problems are collected across all property definitions before anything is thrown, so one
        // error message reports every missing or invalid property at once.
        Map<String, String> invalidValues = new HashMap<String, String>();
        Set<String> missingReqProps = new HashSet<String>();
        for (PropDef propDef : task.getPropSheetDef().getPropDefList()) {
            String propName = propDef.getName(); 
            String label = propDef.getLabel();
            String defaultValue = propDef.getDefaultValue();
            // Each property is read from the key "p:" plus its name, so a definition named `env`
            // is read from `"p:env"`.
            String propValue = JSONUtilities.getStringFromJsonObject(submittedJson, "p:" + propName);

            // A required property with a null or empty value takes its default when one exists.
            // Otherwise it is reported by label, or by name when the label is empty.
            if (propDef.isRequired() 
                    && StringUtils.isEmpty(propValue)) {
                if (StringUtils.isNotEmpty(defaultValue)) {
                    propValue = defaultValue;
                }
                else if (StringUtils.isEmpty(label)) {
                    missingReqProps.add(propName);
                }
                else {
                    missingReqProps.add(label);
                }
            }
            // This only replaces null, so a submitted empty string stays empty even if a default
            // exists. Example: a required property with no default that is absent from the
            // submission is recorded as missing, then continues here as "".
            if (propValue == null 
                    && StringUtils.isNotEmpty(defaultValue)) {
                propValue = defaultValue;
            }
            else if (propValue == null) {
                propValue = "";
            }

            // Values that fail the definition's check are keyed by label or name; two definitions
            // sharing a label overwrite each other, so only the later value is reported.
            if (!propDef.isValidValue(propValue)) {
                if (StringUtil.isEmpty(label))  {
                    invalidValues.put(propName, propValue);
                }
                else {
                    invalidValues.put(label, propValue);
                }
            }
            // The output property is set even when the value is invalid or was missing, because
            // the errors are only thrown after the loop finishes.
            task.setOutputProperty(propName, propValue);
        }
        // Missing required properties are reported first; in that case pattern errors are never
        // shown. The names come from a `HashSet`, so their order in the message is unspecified.
        if (!missingReqProps.isEmpty()) {
            throw new TranslatableException("The following required properties are not set: %s", missingReqProps.stream().collect(Collectors.joining(", ")));
        }
        if (!invalidValues.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner(", ");
            for (String name : invalidValues.keySet()) {
                stringJoiner.add(name + ":" + invalidValues.get(name));
            }

            // Each entry is written as name, colon, value, e.g. "Port:abc, Host:" for two invalid
            // values, in `HashMap` iteration order.
            throw new TranslatableException("The following properties did not match their required patterns: %s", stringJoiner.toString());
        }
        
        // Only a present value other than exactly "passed" fails the task. A missing `passFail`
        // closes it, and so does "passed"; "Failed" or "PASSED" both fail it.
        if (passFail != null && !passFail.equals("passed")) {
            this.failTask(task, user, comment);   
        }
        else {
            task.close(user, comment);
        }
        
        // The response carries no data; success is signalled by not throwing.
        return new JSONObject();
    }

    /**
     * Fails the task, then cancels the linked approval's workflow before marking that approval
     * failed. Tasks with no approval are only failed.
     */
    public void failTask(Task task, SecurityUser u, String comment) throws AuthorizationException {
        task.fail(u, comment);
        Approval approval = this.taskFactory.getApprovalForTask(task);
        // Cancel the approval's workflow and mark the approval as failed
        if (approval != null) {
            this.workflowFactory.cancelApprovalWorkflow(approval);
            approval.failApproval(u, comment);
        }
    }

    @Override
    public JSONObject getBasicJSON(Task task) throws Exception  {
        JSONObject taskJsonObject = new JSONObject();
        taskJsonObject.put("id", task.getId());
        taskJsonObject.put("name", task.getName());
        taskJsonObject.put("commentRequired", task.isCommentRequired());
        taskJsonObject.put("commentPrompt", task.getCommentPrompt());
        taskJsonObject.put("status", task.getStatus());
        taskJsonObject.put("startDate", task.getDateStarted());
        // Property values and property definitions are serialized separately, so clients get both
        // what was entered and the rules for entering it.
        taskJsonObject.put("properties", PropSheetResource.getInstance().getPropValues(task.getPropSheet()));
        taskJsonObject.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(task.getPropSheetDef()));

        if (task instanceof ApprovalTask) {
            ApprovalTask approvalTask = (ApprovalTask)task;
            Approval approval = approvalTask.getApproval();
            taskJsonObject.put("type", "approval");
            taskJsonObject.put("approvalType", approvalTask.getTaskType());
            taskJsonObject.put("approval", ApprovalResource.getInstance().toJSON(approval));

            // The approval may have no process request, or one of another type; in either case no
            // request field is added.
            ProcessRequestBase processRequest = this.deployRuntimeFactory.getProcessRequestForApproval(approval);
            if (processRequest != null) {
                if (processRequest instanceof ApplicationProcessRequest) {
                    ApplicationProcessRequest appRequest = (ApplicationProcessRequest)processRequest;
                    taskJsonObject.put("applicationProcessRequest", ApplicationProcessRequestResource.getInstance().toJSON(appRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                }
                else if (processRequest instanceof ComponentProcessRequest) {
                    ComponentProcessRequest compRequest = (ComponentProcessRequest)processRequest;
                    taskJsonObject.put("componentProcessRequest", ComponentProcessRequestResource.getInstance().toJSON(compRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
                }
            }
            
            // Starts empty so that task types other than the three below add no resource object
            // and no role fields.
            List<String> roles = Collections.emptyList();
            
            if (ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION == approvalTask.getTaskType()) {
                Application application = approvalTask.getApplication();
                JSONObject appJson = new JSONObject()
                    .put("id", application.getId())
                    .put("name", application.getName());
                taskJsonObject.put("application", appJson);
                // The role ids are looked up against the application's security resource; the
                // component and environment branches do the same with their own resource.
                roles = approvalTask.getRoleIdsForResource(application.getSecurityResourceId());
            }
            else if (ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT == approvalTask.getTaskType()) {
                Component component = approvalTask.getComponent();
                JSONObject compJson = new JSONObject()
                    .put("id", component.getId())
                    .put("name", component.getName());
                taskJsonObject.put("component", compJson);
                roles = approvalTask.getRoleIdsForResource(component.getSecurityResourceId());
            }
            else if (ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT == approvalTask.getTaskType()) {
                Environment environment = approvalTask.getEnvironment();
                JSONObject envJson = new JSONObject()
                    .put("id", environment.getId())
                    .put("name", environment.getName());
                taskJsonObject.put("environment", envJson);
                roles = approvalTask.getRoleIdsForResource(environment.getSecurityResourceId());
            }
            
            // Only the first role id is used. An id the role factory cannot resolve adds no role
            // fields rather than failing.
            if (!roles.isEmpty()) {
                Role role = this.roleFactory.getRoleById(roles.get(0));
                if (role != null) {
                    taskJsonObject.put("roleId", role.getId());
                    taskJsonObject.put("roleName", role.getName());
                }
            }
        }
        else if (task instanceof ComponentTask) {
            ComponentTask ct = (ComponentTask)task;
            taskJsonObject.put("type", "componentTask");
            // Both requests are serialized without a null check, while the component below is
            // optional and is skipped when null.
            ApplicationProcessRequest request = ct.getApplicationProcessRequest();
            taskJsonObject.put("applicationProcessRequest", ApplicationProcessRequestResource.getInstance().toJSON(request, JSONOutputType.BASIC, JSONOutputType.LINKED));
            ComponentProcessRequest compRequest = ct.getComponentProcessRequest();
            taskJsonObject.put("componentProcessRequest", ComponentProcessRequestResource.getInstance().toJSON(compRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
            Component component = ct.getComponent();
            if (component != null) {
                JSONObject compJson = new JSONObject()
                    .put("id", component.getId())
                    .put("name", component.getName());
                taskJsonObject.put("component", compJson);
            }
        }
        else if (task instanceof ApplicationTask) {
            ApplicationTask at = (ApplicationTask)task;
            taskJsonObject.put("type", "applicationTask");
            // Like the component branch, the request is serialized unconditionally; only the
            // application object is optional.
            ApplicationProcessRequest request = at.getApplicationProcessRequest();
            taskJsonObject.put("applicationProcessRequest", ApplicationProcessRequestResource.getInstance().toJSON(request, JSONOutputType.BASIC, JSONOutputType.LINKED));
            Application application = at.getApplication();
            if (application != null) {
                JSONObject appJson = new JSONObject()
                    .put("id", application.getId())
                    .put("name", application.getName());
                taskJsonObject.put("application", appJson);
            }
        }
        else {
            taskJsonObject.put("type", "genericTask");
            ProcessRequest request = task.getGenericProcessRequest();
            // Generic requests are serialized with `BASIC` output only, without the `LINKED` data
            // the other branches request.
            taskJsonObject.put("genericProcessRequest", ProcessRequestResource.getInstance().toJSON(request, JSONOutputType.BASIC));
        }

        // `userCanModify` is only ever written as true. When the user cannot modify the task the
        // key is absent, so clients must treat a missing key as false.
        if (task.canUserModify(this.userLookupWrapper.getUser())) {
            taskJsonObject.put("userCanModify", true);
        }
        
        // The completion fields appear only once the task records a user. An open task therefore
        // has no `completedBy`, `completedOn` or `comment` keys.
        SecurityUser completedBy = task.getUser();
        if (completedBy != null) {
            taskJsonObject.put("completedBy", completedBy.getDisplayName());
            taskJsonObject.put("completedOn", task.getDateEnded());
            taskJsonObject.put("comment", task.getComment());
        }

        return taskJsonObject;
    }
}
