/*
 * Maps component manual task activities to and from JSON, carrying the notification template name,
 * role restrictions, property definitions and the deploying-user-only flag. The edit path
 * validates only when hasActivityChanged reports a change against the existing graph. It then
 * decrypts HTTP password values in the property definitions and passes the graph and activity id
 * on to setPropDefsFromJson. The import path substitutes a default template name when none is
 * given, writes it back into the incoming JSON and always validates. The role restriction and
 * property definition helpers come from the task activity base class.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ComponentManualTaskActivity;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ComponentManualTaskActivityResource extends
        AbstractTaskActivityResource<ComponentManualTaskActivity> {

    private static final Logger log = Logger.getLogger(ComponentManualTaskActivityResource.class);

    /**
     * Substituted on import when templateName is missing or empty.
     */
    private static final String DEFAULT_TEMPLATE_NAME = "TaskCreated";

    public ComponentManualTaskActivityResource(){
        super();
    }

    public ComponentManualTaskActivityResource(NotificationConfig notificationConfig) {
        super(notificationConfig);
    }


    /**
     * Builds a new instance with the no-argument constructor each time, so no notification config
     * is passed to the base class.
     */
    public static ComponentManualTaskActivityResource getInstance() {
        return new ComponentManualTaskActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(ComponentManualTaskActivity target) throws Exception {
        JSONObject result = new JSONObject();
        String templateName = target.getNotificationTemplateName();
        result.put("templateName", templateName);
        result.put("roleRestrictionData", getRoleRestrictionsJson(target));
        result.put("propDefs", getPropDefs(target));
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ComponentManualTaskActivity target)  throws Exception {
        JSONObject result = new JSONObject();
        // trimToEmpty makes a null template name export as an empty string instead of dropping the
        // key.
        result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
        result.put("roleRestrictionData", getRoleRestrictionsExportJson(target));
        result.put("propDefs", getExportPropDefs(target));
        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "componentManualTask";
    }

    @Override
    protected ComponentManualTaskActivity fromJSON(JSONObject activityJsonObject,
                                                   ActivityGraph existingActivityGraph) throws Exception {
        // Unchanged activities skip validation, so stored data that no longer passes validateJson
        // can still be saved untouched.
        if (hasActivityChanged(activityJsonObject, existingActivityGraph)) {
            validateJson(activityJsonObject);
        }

        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject,
                "id");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "templateName");
        // The returned Boolean may be null when the key is absent; it is passed to
        // setUserRestrictions as is.
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");
        ComponentManualTaskActivity result =
                new ComponentManualTaskActivity(name, templateName);
        JSONObject roleRestrictionData =
                JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject,
                        "roleRestrictionData");
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // Decryption runs first because setPropDefsFromJson reads the same array object
        // afterwards.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson, existingActivityGraph, id);
        return result;
    }

    @Override
    protected ComponentManualTaskActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                                                            "name");
        String templateName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "templateName");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "deployingUserOnly");
        if (StringUtils.isEmpty(templateName)) {
            log.warn("Empty or missing required field, \"templateName\", on import of ComponentManualTask with name: \""
                             + name + "\", "
                             + "templateName has been defaulted to \"" + DEFAULT_TEMPLATE_NAME
                             + "\".");
            templateName = DEFAULT_TEMPLATE_NAME;
            // The default is also written into the JSON object, because validateJson reads that
            // object, not the local variable; the caller's object is changed as a result.
            activityJsonObject.put("templateName", DEFAULT_TEMPLATE_NAME);
        }
        validateJson(activityJsonObject);
        ComponentManualTaskActivity result =
                new ComponentManualTaskActivity(name, templateName);
        JSONObject roleRestrictionData =
                JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject,
                                                          "roleRestrictionData");
        setUserRestrictions(result, roleRestrictionData, deployingUserOnly);
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "propDefs");
        // Import uses the overload without graph or id, so property definitions are built from the
        // JSON alone.
        setPropDefsFromJson(result, propDefsJson);
        return result;
    }
}
