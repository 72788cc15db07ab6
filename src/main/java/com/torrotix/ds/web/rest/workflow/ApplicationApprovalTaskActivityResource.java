/*
 * Converts application approval task activities to and from JSON, building on
 * AbstractTaskActivityResource for role restrictions, property definitions and password handling.
 * One private builder serves both output forms: its flag picks basic or export shapes for
 * restrictions, property definitions, template name and role JSON, while comment settings and the
 * first role are written the same way in both. Reading back validates the JSON only when
 * hasActivityChanged reports a change, then builds the activity from name and template and applies
 * comment settings, role restrictions and property definitions in turn. Import is the same path
 * without an existing graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationApprovalTaskActivity;
import com.torrotix.security.Role;
import com.torrotix.security.rest.role.RoleResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationApprovalTaskActivityResource
        extends AbstractTaskActivityResource<ApplicationApprovalTaskActivity> {

    public static ApplicationApprovalTaskActivityResource getInstance() {
        return new ApplicationApprovalTaskActivityResource();
    }
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        result.put("displayName", TranslateUtil.getInstance().getValue(
                "Application Approval"));
        return result;
    }

    private JSONObject getJSON(ApplicationApprovalTaskActivity target, boolean export)
            throws Exception {
        JSONObject result = new JSONObject();
        // Chosen alongside each branch so the role JSON further down uses the same basic or export
        // shape as the rest of the object.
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
            // Export trims the template name, writing "" for null, while the basic form passes it
            // through unchanged.
            result.put("templateName",
                    StringUtils.trimToEmpty(target.getNotificationTemplateName()));
            outputType = JSONOutputType.EXPORT;
        }

        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());

        // Only the first role restriction is exposed as "roleId" and "role"; restrictions for
        // roles A and B give roleId A only, and with none both keys are left out.
        if (target.getRoleRestrictions().size() > 0) {
            String roleId = target.getRoleRestrictions().get(0).getRoleId();
            result.put("roleId", roleId);
            // The role is fetched by id so RoleResource can render it in the output type chosen
            // above.
            Role role = FactoryLookup.getRoleFactory().getRoleById(roleId);
            result.put("role", new RoleResource().toJSON(role, outputType));
        }

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationApprovalTaskActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(ApplicationApprovalTaskActivity target) throws Exception {
        return getJSON(target, true);
    }

    @Override
    protected String getSimpleType() {
        return "applicationApprovalTask";
    }

    @Override
    protected ApplicationApprovalTaskActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {

        // Validation is skipped for unchanged activities, so those load without passing
        // validateJson.
        if (hasActivityChanged(activityJsonObject, existingActivityGraph)) {
            validateJson(activityJsonObject);
        }

        // Fetched before the new activity is built so setRoleRestrictionsFromJson below can be
        // given the previous activity.
        AbstractTaskActivity existingActivity =
                getExistingActivity(activityJsonObject, existingActivityGraph);

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        ApplicationApprovalTaskActivity result =
                new ApplicationApprovalTaskActivity(name, templateName);

        Boolean commentRequired =
                JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "commentRequired");
        // A missing or null "commentRequired" becomes false, so no null Boolean reaches
        // setCommentRequired.
        commentRequired = Boolean.TRUE.equals(commentRequired);
        String commentPrompt = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commentPrompt");
        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);

        JSONObject roleRestrictionData =
                JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setRoleRestrictionsFromJson(result, roleRestrictionData, existingActivity);

        JSONArray propDefsJson =
                JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // The raw array is processed before setPropDefsFromJson reads it, so the definitions are
        // built from the processed values.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson);

        return result;
    }

    @Override
    protected ApplicationApprovalTaskActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        // Import shares the edit path; the change check and existing-activity lookup then receive
        // a null graph.
        return fromJSON(activityJsonObject, null);
    }
}
