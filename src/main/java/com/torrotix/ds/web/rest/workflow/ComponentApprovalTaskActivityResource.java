/*
 * Converts component approval task activities to and from JSON. Trace output resolves the
 * approving role either from a roleId property or from the first entry of the pipe-separated
 * roleRestrictions property. Basic and export JSON share getJSON, where a flag selects the export
 * variants of role restrictions, property definitions and role formatting. Parsing validates
 * changed activities, checks the notification template name, and applies comment settings, role
 * restrictions and property definitions. The import path reuses that logic with a null graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalTaskActivity;
import com.torrotix.security.Role;
import com.torrotix.security.rest.role.RoleResource;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ComponentApprovalTaskActivityResource extends AbstractTaskActivityResource<ComponentApprovalTaskActivity> {
    /** Logger */
    public static final Logger log = Logger.getLogger(ComponentApprovalTaskActivityResource.class);
    
    public static ComponentApprovalTaskActivityResource getInstance() {
        return new ComponentApprovalTaskActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        result.put("displayName", TranslateUtil.getInstance().getValue("Component Approval"));
        
        String roleId = activityTrace.getPropertyValue("roleId");
        
        // When roleId is absent, the first restriction is used, e.g. "r1|r2" gives "r1"; the pipe
        // is escaped because split takes a regex, in which a bare "|" means alternation.
        if (roleId == null && !StringUtil.isEmpty(activityTrace
                .getPropertyValue("roleRestrictions"))) {
            roleId = activityTrace.getPropertyValue("roleRestrictions").split("\\|")[0];
        }
        
        if (roleId != null) {
            Role role =  FactoryLookup.getRoleFactory().getRoleById(roleId);
            result.put("roleId", roleId);
            JSONObject roleJson = new RoleResource().toJSON(role);
            result.put("role", roleJson);
        }
        return result;
    }
    
    
    /**
     * The export flag switches the role-restriction and propDefs helpers, trims a null template
     * name to "", and picks the EXPORT or BASIC formatter for the role.
     */
    private JSONObject getJSON(ComponentApprovalTaskActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();
        
        JSONOutputFormatter<?> outputType;
        
        if (!export) {
            result.put("roleRestrictionData", getRoleRestrictionsJson(target));
            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getNotificationTemplateName());
            outputType = JSONOutputType.BASIC;
        }
        else {
            result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
            result.put("propDefs", getExportPropDefs(target));
            result.put("templateName",
                    StringUtils.trimToEmpty(target.getNotificationTemplateName()));
            outputType = JSONOutputType.EXPORT;

        }
        
        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());
        // Only the first role restriction is reported as roleId and role, even when the activity
        // holds several.
        if (target.getRoleRestrictions().size() > 0) {
            String roleId = target.getRoleRestrictions().get(0).getRoleId();
            result.put("roleId", roleId);
            Role role =  FactoryLookup.getRoleFactory().getRoleById(roleId);
            result.put("role", new RoleResource().toJSON(role, outputType));
        }
        
        return result;
    }
    

    @Override
    protected JSONObject getBasicJSON(ComponentApprovalTaskActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(ComponentApprovalTaskActivity target) throws Exception {
        return getJSON(target, true);
    }

    @Override
    protected String getSimpleType() {
        return "componentApprovalTask";
    }

    @Override
    protected ComponentApprovalTaskActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        // validateJson runs only when hasActivityChanged reports a change, so an unchanged
        // activity is rebuilt without being validated again.
        if (hasActivityChanged(activityJsonObject, existingActivityGraph)) {
            validateJson(activityJsonObject);
        }
        AbstractTaskActivity existingActivity =
            getExistingActivity(activityJsonObject, existingActivityGraph);

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "templateName");
        // A non-empty template name must match one loaded by the notification template loader; an
        // empty or missing name skips this check.
        Set<String> names = NotificationConfig.getInstance().getTemplateLoader().getTemplateNames();
        if (!StringUtils.isEmpty(templateName) && !names.contains(templateName)) {
            throw new TranslatableException("Template '%s' not found!", templateName);
        }
        ComponentApprovalTaskActivity result = new ComponentApprovalTaskActivity(name, templateName);
        
        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "commentRequired");
        // A missing or null commentRequired becomes false rather than null.
        commentRequired = Boolean.TRUE.equals(commentRequired);
        String commentPrompt = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commentPrompt");
        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);

        JSONObject roleRestrictionData = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setRoleRestrictionsFromJson(result, roleRestrictionData, existingActivity);

        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // decryptHttpPassword is applied to the propDefs array before setPropDefsFromJson reads
        // it, so the definitions are stored from the processed array.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson);
        
        return result;
    }
    
    @Override
    protected ComponentApprovalTaskActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        // The import path passes a null graph, so hasActivityChanged and getExistingActivity
        // receive no existing activity graph.
        return fromJSON(activityJsonObject, null);
    }

}
