/*
 * Base for workflow activities that create manual tasks. It stores the activity's settings
 * (comment rules, deploying-user approval, role restrictions, property definitions, notification
 * template) as string properties on the activity. It turns role restrictions into
 * TaskResourceRoleMapping rows on a task, and when the task finishes it copies the task's output
 * properties into the process's property context. taskFinished and cancel read the task ID and
 * property-context ID from the execution context's runtime properties and do their database work
 * inside a transaction run through DBOperator. Role restrictions round-trip through
 * ActivityRoleRestriction's pipe-and-comma string form, and property definitions through a JSON
 * array under the propDefs key.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.TaskResourceRoleMapping;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractTaskActivity extends Activity {
    
    // Constants
    //-----------------------------------------------------------------------------------------------------------------

    private static final long serialVersionUID = 0L;

    /**
     * Keys under which the settings below are stored on the activity; renaming one leaves values
     * already stored under the old key unread.
     */
    private static final String COMMENT_REQUIRED = "commentRequired";
    private static final String COMMENT_PROMPT = "commentPrompt";
    private static final String ONLY_DEPLOYING_USER_APPROVAL = "deployingUserApproval";
    private static final String ROLE_RESTRICTIONS = "roleRestrictions";
    private static final String ROLE_RESTRICTION_CONTEXT_TYPE = "roleRestrictionContextType";
    
    /**
     * Key names used in property-definition JSON; VALUE is the entry that setPropSheetDef
     * overwrites with a secure property's raw default.
     */
    protected static final String ALLOWED_VALUES = "allowedValues"; 
    
    protected static final String VALUE = "value";
    
    protected static final String LABEL = "label"; 
    
    /** Expanded Property Definition information for json purposes */
    public static final String PROP_DEFS = "propDefs";
    
    // Construction
    //-----------------------------------------------------------------------------------------------------------------
    public AbstractTaskActivity(UUID id) {
        super(id);
    }
    
    public AbstractTaskActivity(String name) {
        super(name);  
    }
    
    /**
     * The template name is stored under the same "templateName" key that
     * getNotificationTemplateName reads.
     */
    public AbstractTaskActivity(String name, String templateName) {
        super(name);  
        this.setNotificationTemplateName(templateName);
    }

    // Interface
    //-----------------------------------------------------------------------------------------------------------------
    public void setCommentRequired(boolean commentRequired) {
        setProperty(COMMENT_REQUIRED, Boolean.toString(commentRequired));
    }

    /**
     * Boolean.valueOf returns true only for "true", ignoring case, so a missing property or any
     * other text reads as false.
     */
    public boolean isCommentRequired() {
        boolean result = false;
        String commentRequiredString = getProperty(COMMENT_REQUIRED);
        if (commentRequiredString != null) {
            result = Boolean.TRUE.equals(Boolean.valueOf(commentRequiredString));
        }
        return result;
    }
    
    public void setCommentPrompt(String commentPrompt) {
        setProperty(COMMENT_PROMPT, commentPrompt);
    }
    
    public String getCommentPrompt() {
        return getProperty(COMMENT_PROMPT);
    }
    
    /**
     * A null argument is stored as "false", so the property holds an explicit value after this
     * call.
     */
    public void setOnlyDeployingUserApproval(Boolean isDeployingUserOnly) {
        if (isDeployingUserOnly == null) {
            setProperty(ONLY_DEPLOYING_USER_APPROVAL, Boolean.FALSE.toString());
        }
        else {
            setProperty(ONLY_DEPLOYING_USER_APPROVAL, isDeployingUserOnly.toString());
        }
    }
    
    /**
     * Returns Boolean.FALSE rather than null when the property was never set, because
     * Boolean.valueOf of a null string is false.
     */
    public Boolean isOnlyDeployingUserApproval() {
        return Boolean.valueOf(getProperty(ONLY_DEPLOYING_USER_APPROVAL));
    }
    
    public void setRoleRestrictions(ActivityRoleRestriction.RoleRestrictionContextType contextType, 
            List<ActivityRoleRestriction> restrictions) {
        // The context type governs both keys. With a null type the restrictions are cleared too,
        // whatever list is passed. With a non-null type the list must be non-null because it is
        // serialized here.
        if (contextType != null) {
            setProperty(ROLE_RESTRICTION_CONTEXT_TYPE, contextType.toString());
            setProperty(ROLE_RESTRICTIONS, ActivityRoleRestriction.listToString(restrictions));
        }
        else {
            setProperty(ROLE_RESTRICTION_CONTEXT_TYPE, null);
            setProperty(ROLE_RESTRICTIONS, null);
        }
    }
    
    public ActivityRoleRestriction.RoleRestrictionContextType getRoleRestrictionContextType() {
        ActivityRoleRestriction.RoleRestrictionContextType result = null;
        String contextTypeString = getProperty(ROLE_RESTRICTION_CONTEXT_TYPE);
        // An empty string is treated like absence; any other stored text must be an enum constant
        // name, or valueOf throws IllegalArgumentException.
        if (!StringUtils.isEmpty(contextTypeString)) {
            result = ActivityRoleRestriction.RoleRestrictionContextType.valueOf(contextTypeString);
        }
        return result;
    }
    
    public List<ActivityRoleRestriction> getRoleRestrictions() {
        // The stored string is parsed anew on each call, so callers get a fresh list whose edits
        // do not change the stored restrictions; an unset property gives an empty list.
        List<ActivityRoleRestriction> result = new ArrayList<>();
        String restrictionsString = getProperty(ROLE_RESTRICTIONS);
        if (!StringUtils.isEmpty(restrictionsString)) {
            result.addAll(ActivityRoleRestriction.listFromString(restrictionsString));
        }
        return result;
    } 
    
    public synchronized ExecutionStatus taskFinished(ExecutionContext executionContext) throws Exception {
        
        // A one-element array lets the transaction lambda pass the task status back out, since a
        // lambda cannot assign a local variable.
        final Task.TaskStatus[] outputTaskStatus = new Task.TaskStatus[1];
        // A missing task ID fails here with NullPointerException, before any transaction starts.
        final UUID taskId = Objects.requireNonNull(getTaskId(executionContext));
        final UUID propContextId = getPropContextId(executionContext);
                        
        // The status checked after this block is the one recorded inside it; the returned future
        // is waited on with syncUninterruptibly before that check.
        getDbOperator().runSync(null, txContext -> {
            outputTaskStatus[0] = null;
            // The body runs as the system user, and the finally block clears the user again even
            // when a lookup or property write throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Task task = getTaskFactory().getTaskForId(taskId);
                // The status is captured before the early returns below, so the FAILED check after
                // the transaction still applies when no outputs are copied.
                outputTaskStatus[0] = task.getStatus();
                
                // With no property-context ID, or no context stored under it, the task's outputs
                // are not written anywhere.
                if (propContextId == null) {
                    return;
                }
                
                PropertyContext context = getPropertyContextFactory().getPropertyContext(propContextId);
                if (context == null) {
                    return;
                }
                
                // add all outputs to the context
                PropSheetDef propSheetDef = getPropSheetDef();
                PropSheet contextPropSheet = context.getPropSheet();
                
                for (String propName : task.getOutputPropertyNames()) {
                    PropDef propDef = propSheetDef.getPropDef(propName);
                    String propValue = task.getOutputPropertyValue(propName);
                    
                    // Outputs are namespaced by activity name; for example, activity "Approve"
                    // with output "reason" is written as "Approve/reason".
                    String finalPropName = this.getName() + "/" + propName;
                    
                    // Only outputs whose definition is secure go to the secure store; outputs with
                    // no matching definition are written as plain values.
                    if ((propDef != null) && propDef.isSecure()) {
                        // the mask means the value was not changed, so use the default value
                        if ("****".equals(propValue)) {
                            // An output equal to the four-asterisk mask means the shown value was
                            // left unchanged, so the definition's default is written instead of
                            // the mask.
                            propValue = propDef.getDefaultValue();
                        }
                        
                        contextPropSheet.setSecurePropValue(finalPropName, propValue);
                    }
                    else {
                        contextPropSheet.setPropValue(finalPropName, propValue);
                    }
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();
        
        // A failed task becomes an exception for the workflow; any other status closes the
        // activity.
        if (outputTaskStatus[0] == Task.TaskStatus.FAILED) {
            throw new Exception("Manual task was failed for activity " + this.getName());
        }
        
        return ExecutionStatus.CLOSED;
    }
    
    private UUID getPropContextId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("property.context.id");
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    @Override
    public ExecutionStatus cancel(ExecutionContext executionContext) {
        // With no task ID in the context nothing is cancelled, yet CANCELING is still returned.
        UUID taskId = getTaskId(executionContext);
        if (taskId != null) {
            getDbOperator().runSync(null, txContext -> {
                Task task = getTaskFactory().getTaskForId(taskId);
                task.cancel();
            }).syncUninterruptibly();
        }
        return ExecutionStatus.CANCELING;
    }
    
    private UUID getTaskId(ExecutionContextState executionContext) {
        return executionContext.getUUIDRuntimeProperty("taskId");
    }

    protected void addRoleRestrictionsToTask(Task task, SecurityResource resource) {
        for (ActivityRoleRestriction restriction : getRoleRestrictions()) {
            // Each restriction's role is checked just before its mapping is made, so a deleted
            // role stops the loop with the mappings of earlier restrictions already added to the
            // task.
            if (FactoryLookup.getRoleFactory().getRoleById(restriction.getRoleId()) == null) {
                throw new RuntimeException("This task references a deleted role and cannot be executed.");
            }
            
            // map to all users in role in all teams of the given resource
            TaskResourceRoleMapping mapping = new TaskResourceRoleMapping(
                    task, resource.getId(), restriction.getRoleId(), restriction.getResourceRoleId());
            // The mapping uses the restriction's own resource-role ID, so a restriction without
            // one matches only team mappings that have no resource role.
            task.addResourceRoleMapping(mapping);
        }
    }
    
    // PropSheetDef 
    //-----------------------------------------------------------------------------------------------------------------
    public PropSheetDef getPropSheetDef() {
        // Builds a new definition on every call from the stored JSON. With nothing stored, an
        // empty definition is returned; malformed JSON becomes a RuntimeException.
        PropSheetDef result = PropSheetDef.create();
        
        String propDefsString = getProperty(PROP_DEFS);
        if (propDefsString != null) {
            try {
                JSONArray propDefsJson = new JSONArray(propDefsString);
                PropDefResource.getInstance().importPropertyDefs(result, propDefsJson, false);
            }
            catch (JSONException e) {
                throw new RuntimeException("Failed to deserialize PropDefs", e);
            }
        }
        
        return result;
    }

    public void setPropSheetDef(PropSheetDef propSheetDef) {
        // Passing a null definition clears the stored JSON.
        String propDefsString = null;
        if (propSheetDef != null) {
            try {
                JSONArray propDefsJson = 
                        PropSheetDefResource.getInstance().getUnsafePropDefs(propSheetDef);
                
                // store the raw default value for secure properties
                for (int i = 0; i < propDefsJson.length(); i++) {
                    // The exported JSON is patched in place: for each secure definition, the VALUE
                    // entry is replaced with the raw default so that getPropSheetDef can restore
                    // it on import. Entries whose name does not resolve to a definition are left
                    // as exported.
                    JSONObject propDefJson = propDefsJson.getJSONObject(i);
                    PropDef propDef = propSheetDef.getPropDef(
                            JSONUtilities.getStringFromJsonObject(propDefJson, "name"));
                    
                    if ((propDef != null) && propDef.isSecure()) {
                        propDefJson.put(VALUE, propDef.getRawDefaultValue());
                    }
                }
                
                propDefsString = propDefsJson.toString();
            }
            catch (Exception e) {
                // Any failure, from JSON or elsewhere, is wrapped, and the stored property is left
                // unchanged because setProperty is never reached.
                throw new RuntimeException("Failed to set PropDefs", e);
            } 
        }
        
        setProperty(PROP_DEFS, propDefsString);
    }
    
    public String getNotificationTemplateName() {
        return getProperty("templateName");
    }
    
    void setNotificationTemplateName(String templateName) {
        setProperty("templateName", templateName);
    }    
    
    protected void addPropDefsToTask(Task task, ProcessRequestBase processRequest) {
        addPropDefsToTask(task, processRequest.getContext());
    }
    
    protected void addPropDefsToTask(Task task, ProcessRequest processRequest) {
        addPropDefsToTask(task, processRequest.getContext());
    }
    
    /**
     * The activity's definitions are copied into the task's definition first, and only then are
     * substitutions resolved against the context, so copied values are resolved as well.
     */
    protected void addPropDefsToTask(Task task, PropertyContext context) {
        PropSheetDef taskPropSheetDef = task.getPropSheetDef();
        PropSheetDef activityPropSheetDef = getPropSheetDef();
        
        try {
            // Copy over task property definitions to the task prop sheet def
            PropSheetDefFactoryRegistry.getFactory()
                    .copyPropDefsFromAndToPropSheetDef(activityPropSheetDef, taskPropSheetDef);
            
            // Resolve any values referencing property substitution with those found in the
            // property context
            getPropertyContextHelper().resolvePropSheetDef(taskPropSheetDef, context);
        }
        catch (Exception e) {
            throw new RuntimeException("Error handling task PropDefs", e);
        }
    }
    
    protected void addRoleRestrictionsToTaskForApproval(Task task, SecurityResource resource) {
        List<String> mappedResourceRoles = new ArrayList<>();
        // The resource's team mappings are fetched once and reused for every restriction.
        List<ResourceForTeam> teamMappings = 
                FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(resource);
        
        // An approval needs at least one restriction; with none, the call throws before any
        // mapping is made.
        if (getRoleRestrictions().size() == 0) {
            throw new RuntimeException("This approval task has no role restrictions.");
        }
        
        for (ActivityRoleRestriction restriction : getRoleRestrictions()) {
            if (FactoryLookup.getRoleFactory().getRoleById(restriction.getRoleId()) == null) {
                throw new RuntimeException("This task references a deleted role and cannot be executed.");
            }
            
            mappedResourceRoles.clear();
            
            // Map to all users in the given role of the given resource.
            // Adding the same resource role mapping in more than one team mapping of the resource
            // can cause repeat role mappings which results in double up notifications. All we care
            // about here is that at least one member of the restriction for the given resource 
            // receives a notification.
            for (ResourceForTeam teamMapping : teamMappings) {
                // The resource role comes from the team mapping, not from the restriction, so a
                // restriction's own resource-role ID plays no part here. A team mapping with no
                // resource role yields a null ID, which is tracked like any other.
                String resourceRoleId = null;
                if (teamMapping.getResourceRole() != null) {
                    resourceRoleId = teamMapping.getResourceRole().getId();
                }
                
                // mappedResourceRoles is cleared for each restriction, so each resource-role ID,
                // null included, gets one mapping per restriction. For example, team mappings
                // with resource roles A, A and none give two mappings per restriction, for A and
                // for null.
                if (!mappedResourceRoles.contains(resourceRoleId)) {
                    mappedResourceRoles.add(resourceRoleId);
                
                    TaskResourceRoleMapping mapping = new TaskResourceRoleMapping(
                            task, resource.getId(), restriction.getRoleId(), resourceRoleId);
                    task.addResourceRoleMapping(mapping);
                }
            }
        }
    }
    
    // Internal Access
    //-----------------------------------------------------------------------------------------------------------------
    protected PropDefResource getPropDefResource() {
        return PropDefResource.getInstance();
    }
    
    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
    
    /**
     * A new helper is created on each call; the method is protected so subclasses can supply
     * another.
     */
    protected PropertyContextHelper getPropertyContextHelper() {
        return new PropertyContextHelper();
    }
    
    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
