/*
 * Converts application manual task activities to and from JSON on top of
 * AbstractTaskActivityResource. Both output forms carry template name, role restrictions, property
 * definitions and the deploying-user-only flag, differing only in basic versus export helpers and
 * trimming of the template name. The edit path validates changed JSON, builds the activity, then
 * applies user restrictions and property definitions, passing the existing graph and the
 * activity's id along with the definitions. Import fills in a default template name when one is
 * missing and then reuses the edit path with no graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationManualTaskActivity;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ApplicationManualTaskActivityResource
        extends AbstractTaskActivityResource<ApplicationManualTaskActivity> {

    /**
     * Used only by the import path, to warn when the template name is defaulted.
     */
    private static final Logger log =
            Logger.getLogger(ApplicationManualTaskActivityResource.class);

    /**
     * Written into the incoming JSON on import when "templateName" is empty or absent.
     */
    private static final String DEFAULT_TEMPLATE_NAME = "TaskCreated";

    public ApplicationManualTaskActivityResource() {

    }

    /**
     * Lets a caller hand its own NotificationConfig to the parent; the no-argument constructor and
     * getInstance leave that to the parent's default constructor.
     */
    public ApplicationManualTaskActivityResource(NotificationConfig notificationConfig) {
        super(notificationConfig);
    }

    public static ApplicationManualTaskActivityResource getInstance() {
        return new ApplicationManualTaskActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(ApplicationManualTaskActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("templateName", target.getNotificationTemplateName());
        result.put("roleRestrictionData", getRoleRestrictionsJson(target));
        result.put("propDefs", getPropDefs(target));
        // Sent as a plain boolean in both forms and read back as "deployingUserOnly" for
        // setUserRestrictions.
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ApplicationManualTaskActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("templateName",
                StringUtils.trimToEmpty(target.getNotificationTemplateName()));
        result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
        result.put("propDefs", getExportPropDefs(target));
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "applicationManualTask";
    }

    @Override
    protected ApplicationManualTaskActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        if (hasActivityChanged(activityJsonObject, existingActivityGraph)) {
            validateJson(activityJsonObject);
        }

        // The id is read only to be handed to setPropDefsFromJson together with the existing
        // graph.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        // May be null when the key is absent; it is passed to setUserRestrictions as it is, with
        // no coercion to false.
        Boolean deployingUserOnly =
                JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");

        ApplicationManualTaskActivity result = new ApplicationManualTaskActivity(name, templateName);

        JSONObject roleRestrictionData =
                JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "roleRestrictionData");
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);

        JSONArray propDefsJson =
                JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson, existingActivityGraph, id);

        return result;
    }


    @Override
    protected ApplicationManualTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        // isEmpty covers both null and "", so a missing key and a blank value are both defaulted,
        // while a value of only spaces is kept.
        if (StringUtils.isEmpty(templateName)) {
            log.warn("Empty or missing required field, \"templateName\", on import of " +
                            "ApplicationManualTask with name: \"" + name + "\", templateName has been" +
                            " defaulted to \"TaskCreated\".");
            // The caller's JSON object is changed in place, so the default stays in that object
            // after import returns.
            activityJsonObject.put("templateName", DEFAULT_TEMPLATE_NAME);
        }
        // Delegating after the default is set means the edit path reads it like any supplied
        // template name.
        return fromJSON(activityJsonObject, null);
    }
}
