/*
 * Converts environment approval task activities to and from JSON, building on the task-activity
 * base class for role restrictions, property definitions and notification templates. Both output
 * views go through getJSON. Its export flag chooses the role-restriction and property-definition
 * helpers, whether the template name is trimmed, and the output format for the role. Parsing goes
 * through the graph-aware fromJSON; the import overload calls it with a null graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.EnvironmentApprovalTaskActivity;
import com.torrotix.security.Role;
import com.torrotix.security.rest.role.RoleResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class EnvironmentApprovalTaskActivityResource extends AbstractTaskActivityResource<EnvironmentApprovalTaskActivity> {
    
    public static EnvironmentApprovalTaskActivityResource getInstance() {
        return new EnvironmentApprovalTaskActivityResource();
    }

    public EnvironmentApprovalTaskActivityResource() {
        super();
    }

    /**
     * Passes the notification configuration to the superclass for use by the task-activity logic
     * there.
     */
    public EnvironmentApprovalTaskActivityResource(NotificationConfig notificationConfig) {
        super(notificationConfig);
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        result.put("displayName", 
                TranslateUtil.getInstance().getValue("Environment Approval"));
        return result;
    }

    /**
     * The export flag switches to the export helpers and trims the template name to "", while the
     * comment settings are written the same way in both modes.
     */
    private JSONObject getJSON(EnvironmentApprovalTaskActivity target, boolean export)
    throws Exception {
        final JSONObject result = new JSONObject();
        final JSONOutputFormatter<?> outputType;
        if (!export) {
            result.put("roleRestrictionData", getRoleRestrictionsJson(target));
            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getNotificationTemplateName());
            outputType = JSONOutputType.BASIC;
        }
        else {
            result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
            result.put("propDefs", getExportPropDefs(target));
            result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
            outputType = JSONOutputType.EXPORT;
        }
        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());

        // Only the first role restriction is exposed as "roleId" and a resolved "role"; every
        // restriction still appears in "roleRestrictionData".
        if (target.getRoleRestrictions().size() > 0) {
            final String roleId = target.getRoleRestrictions().get(0)
                    .getRoleId();
            result.put("roleId", roleId);
            final Role role = FactoryLookup.getRoleFactory().getRoleById(roleId);
            result.put("role", new RoleResource().toJSON(role, outputType));
        }
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(EnvironmentApprovalTaskActivity target)
            throws Exception {
        return getJSON(target, false);
    }
    
    @Override
    protected JSONObject getExportJSON(EnvironmentApprovalTaskActivity target)
            throws Exception {
        return getJSON(target, true);
    }

    @Override
    protected String getSimpleType() {
        return "environmentApprovalTask";
    }

    @Override
    protected EnvironmentApprovalTaskActivity fromJSON(JSONObject activityJsonObject, 
            ActivityGraph existingActivityGraph) throws Exception {
        
        // Validation runs only when hasActivityChanged reports a change, so an unchanged activity
        // passes through without being validated again.
        if (hasActivityChanged(activityJsonObject, existingActivityGraph)) {
            validateJson(activityJsonObject);
        }
                 
        // The existing activity is looked up first so setRoleRestrictionsFromJson can take it into
        // account when rebuilding the restrictions.
        AbstractTaskActivity existingActivity = getExistingActivity(activityJsonObject, existingActivityGraph);
        
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        EnvironmentApprovalTaskActivity result = new EnvironmentApprovalTaskActivity(name, templateName);
        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "commentRequired");
        // A missing or null "commentRequired" becomes false.
        commentRequired = Boolean.TRUE.equals(commentRequired);
        String commentPrompt = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commentPrompt");
        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);
        
        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setRoleRestrictionsFromJson(result, roleRestrictionData, existingActivity);
        
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // Runs before setPropDefsFromJson so the property definitions are built from the processed
        // array.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson);

        return result;
    }
    
    @Override
    protected EnvironmentApprovalTaskActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        // A null graph means the activity is treated as having no existing counterpart.
        return fromJSON(activityJsonObject, null);
    }
}
