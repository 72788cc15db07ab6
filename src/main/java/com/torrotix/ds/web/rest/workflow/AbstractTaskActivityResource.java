/*
 * Converts manual-task activities between their stored form and REST JSON, and gives the concrete
 * task activity resources shared helpers for that work. Trace output adds a display name, the
 * linked task and the first restricted role to the base trace JSON. Role restrictions and property
 * definitions are written out in two forms: a display form carrying ids and an export form
 * carrying names only. They are read back by resolving each role first by id and then by name. On
 * edits, getExistingActivity finds the stored activity by id, hasActivityChanged compares a fixed
 * set of fields, and setPropDefsFromJson restores masked secure values from that stored graph. The
 * notificationConfig field supplies the template loader that validateJson checks template names
 * against.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.ds.web.rest.approval.TaskResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.rest.SecurityResourceRole.SecurityResourceRoleParam;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.role.RoleResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractTaskActivityResource<T extends AbstractTaskActivity>
        extends AbstractActivityResource<T> {

    /**
     * Source of the template loader used by validateJson; the no-argument constructor fills it
     * with the shared NotificationConfig instance.
     */
    NotificationConfig notificationConfig;
    public final static Logger log = Logger.getLogger(AbstractTaskActivityResource.class);
    /**
     * Keys handed to JSONUtilities.matches by hasActivityChanged, which compares the stored
     * activity's basic JSON with the incoming JSON on these keys.
     */
    static final List<String> COMPARISON_FIELDS = Arrays.asList(
            "role",
            "commentRequired",
            "commentPrompt",
            "name",
            "type",
            "templateName"
    );

    /**
     * Delegates to the other constructor with the shared NotificationConfig.getInstance(), so
     * template checks use the global loader.
     */
    public AbstractTaskActivityResource() {
        this(NotificationConfig.getInstance());
    }

    /**
     * Lets a caller supply the NotificationConfig directly instead of the shared instance.
     */
    public AbstractTaskActivityResource(final NotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }


    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // Extends the base trace JSON with a translated "Manual Task: <name>" display name, the
        // task referenced by the trace and the first role it is restricted to.
        JSONObject json = super.traceToJSON(activityTrace);

        json.put("displayName", TranslateUtil.getInstance()
                .getValue("Manual Task: %s", activityTrace.getName()));

        // The "taskId" property is optional; when it is absent the JSON has no "task" key.
        String taskIdString = activityTrace.getPropertyValue("taskId");
        if (taskIdString != null) {
            UUID taskId = UUIDUtil.fromString(taskIdString);
            Task task = getTaskFactory().getTaskForId(taskId);
            json.put("task", new TaskResource().toJSON(task));
        }

        /* The role stored with this trace is read from one of two properties:
                'roleId' property is specified with the single role's id
                OR
                'roleRestrictions' property is set with multiple roles delimited by pipes '|'
        */
        String roleId = activityTrace.getPropertyValue("roleId");
        // A single "roleId" property takes precedence. Otherwise a non-empty "roleRestrictions"
        // value such as "a|b|c" yields "a". The empty check keeps an empty string from being
        // treated as a role id.
        if ((roleId == null)
                && (!StringUtil.isEmpty(activityTrace
                        .getPropertyValue("roleRestrictions")))) {
            // Uses the role id of the first restriction
            roleId = activityTrace.getPropertyValue("roleRestrictions").split("\\|")[0];
        }
        // If roleId props is set, or the first or only role restriction
        if (roleId != null) {
            Role role = FactoryLookup.getRoleFactory().getRoleById(roleId);
            JSONObject roleJson = new RoleResource().toJSON(role);
            json.put("role", roleJson);
        }

        return json;
    }


    /**
     * Display form of the restrictions. It has one object per restriction with both the stored ids
     * and names, under the activity's context type.
     */
    public JSONObject getRoleRestrictionsJson(T target) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("contextType", target.getRoleRestrictionContextType());
        JSONArray restrictionsJson = new JSONArray();
        for (ActivityRoleRestriction res : target.getRoleRestrictions()) {
            JSONObject restrictionJson = new JSONObject();
            restrictionJson.put("roleId", res.getRoleId());
            restrictionJson.put("roleName", res.getRoleName());
            restrictionJson.put("resourceRoleId", res.getResourceRoleId());
            restrictionJson.put("resourceRoleName", res.getResourceRoleName());
            restrictionsJson.put(restrictionJson);
        }
        result.put("roleRestrictions", restrictionsJson);

        return result;
    }


    /**
     * Property definitions in the default JSON output; getExportPropDefs differs only by passing
     * JSONOutputType.EXPORT.
     */
    public JSONArray getPropDefs(T target) throws Exception {
        PropSheetDef propSheetDef = target.getPropSheetDef();

        return PropSheetDefResource.getInstance().getPropDefs(propSheetDef);
    }

    public JSONArray getExportPropDefs(T target) throws Exception {
        PropSheetDef propSheetDef = target.getPropSheetDef();

        return PropSheetDefResource.getInstance().getPropDefs(propSheetDef, JSONOutputType.EXPORT);
    }


    /**
     * Passes no graph and no old id, so masked "****" secure values are imported exactly as given.
     */
    public void setPropDefsFromJson(T target, JSONArray propDefsJson) throws JSONException {
        setPropDefsFromJson(target, propDefsJson, null, null);
    }

    /**
     * Before importing, when all three of the JSON, the graph and the old id are given, each
     * SECURE definition whose value is "****" gets the real value back. The value is copied from
     * the same-named definition on the stored task activity whose id is oldActivityId. The
     * definitions are then loaded into a fresh property sheet that replaces the activity's old
     * one.
     */
    public void setPropDefsFromJson(T target, JSONArray propDefsJson,
            ActivityGraph existingActivityGraph, UUID oldActivityId) throws JSONException {
        // replace **** with old password property values
        if (propDefsJson != null && existingActivityGraph != null && oldActivityId != null) {
            for (int i = 0; i < propDefsJson.length(); i++) {
                JSONObject newPropDefJson = propDefsJson.getJSONObject(i);
                String type = JSONUtilities.getStringFromJsonObject(newPropDefJson, "type");
                String value = JSONUtilities.getStringFromJsonObject(newPropDefJson, "value");
                String name = JSONUtilities.getStringFromJsonObject(newPropDefJson, "name");

                // The labeled break leaves the whole activity search at the first name match. When
                // no stored activity or definition matches, the value stays "****".
                if (PropDef.PropDefType.SECURE.name().equals(type) && "****".equals(value)) {
                    // need to pull old password from db
                    nextActivity:
                    for (Activity existingActivity :
                            existingActivityGraph.getRootActivity().getDescendantsWithClass(
                            AbstractTaskActivity.class)) {
                        if (existingActivity.getId().equals(oldActivityId)) {

                            // Old values come from the raw "propDefs" property of the stored
                            // activity, parsed as a JSON array.
                            JSONArray oldPropDefs =
                                    new JSONArray(existingActivity.getProperty("propDefs"));
                            for (int j = 0; j < oldPropDefs.length(); j++) {
                                JSONObject oldPropDefJson = oldPropDefs.getJSONObject(j);
                                String oldPropDefName =
                                        JSONUtilities.getStringFromJsonObject(oldPropDefJson,
                                        "name");
                                String oldValue =
                                        JSONUtilities.getStringFromJsonObject(oldPropDefJson,
                                        "value");

                                if (name.equals(oldPropDefName)) {
                                    newPropDefJson.put("value", oldValue);
                                    break nextActivity;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A new sheet is always built. A null propDefsJson therefore leaves the activity with an
        // empty sheet and clears its earlier definitions.
        PropSheetDef propSheetDef = PropSheetDef.create();
        if (propDefsJson != null) {
            PropDefResource.getInstance().importPropertyDefs(propSheetDef, propDefsJson, false);
        }
        target.setPropSheetDef(propSheetDef);
    }

    /**
     * Export form. It carries role and resource role names instead of ids, which
     * setRoleRestrictionsFromJson can resolve through its roleName and resourceRoleName fallbacks.
     */
    public JSONObject getRoleRestrictionsExportJson(T target) throws JSONException {
        ResourceRoleFactory resourceRoleFactory = FactoryLookup.getResourceRoleFactory();
        RoleFactory roleFactory = FactoryLookup.getRoleFactory();

        JSONObject result = new JSONObject();
        ActivityRoleRestriction.RoleRestrictionContextType contextType =
                target.getRoleRestrictionContextType();
        result.put("contextType", contextType);
        JSONArray restrictionsJson = new JSONArray();
        for (ActivityRoleRestriction res : target.getRoleRestrictions()) {
            String roleId = res.getRoleId();
            String resourceRoleId = res.getResourceRoleId();
            Role role = roleFactory.getRoleById(roleId);
            JSONObject restrictionJson = new JSONObject();
            // A role id that no longer resolves contributes no roleName.
            if (role != null) {
                restrictionJson.put("roleName", role.getName());
            }
            if (resourceRoleId != null) {
                SecurityResourceRole resRole =
                        resourceRoleFactory.getResourceRoleById(resourceRoleId);
                if (resRole == null) {
                    continue;
                }
                restrictionJson.put("resourceRoleName", resRole.getName());
            }
            // Entries that ended up with neither name are dropped rather than exported as empty
            // objects.
            if (restrictionJson.length() > 0) {
                restrictionsJson.put(restrictionJson);
            }
        }
        // With no usable entries the "roleRestrictions" key is omitted, leaving only
        // "contextType".
        if (restrictionsJson.length() > 0) {
            result.put("roleRestrictions", restrictionsJson);
        }

        return result;
    }

    /**
     * Rejects a role restriction, meaning a non-null "contextType", combined with
     * deploying-user-only approval. For example, contextType APPLICATION together with true
     * throws. With the flag null or false, the flag is stored first and the restrictions are
     * parsed after it.
     */
    public void setUserRestrictions(
        T target,
        JSONObject roleRestrictionsJson, Boolean isDeployingUserOnlyApproval)
            throws JSONException {

        final boolean hasRoleRestriction = roleRestrictionsJson != null
                && !roleRestrictionsJson.isNull("contextType");
        final boolean deployingUserOnlyApprovalTrue = Boolean.TRUE.equals(isDeployingUserOnlyApproval);

        if (hasRoleRestriction && deployingUserOnlyApprovalTrue) {
            throw new TranslatableException(
                "A manual task cannot be configured to be restricted to only allow the "
                        + "deploying user and some other set of users to respond simultaneously."
            );
        }

        target.setOnlyDeployingUserApproval(isDeployingUserOnlyApproval);

        setRoleRestrictionsFromJson(target, roleRestrictionsJson);
    }

    public void setRoleRestrictionsFromJson(T target, JSONObject roleRestrictionsJson)
            throws JSONException {
        setRoleRestrictionsFromJson(target, roleRestrictionsJson, null);
    }

    /**
     * A missing or null contextType clears all restrictions. Otherwise each entry's role is
     * resolved by roleId, falling back to roleName. The resource role is resolved against the
     * resource type for the context. The resulting list replaces the activity's restrictions in
     * one call.
     */
    protected void setRoleRestrictionsFromJson(T target, JSONObject roleRestrictionsJson,
            AbstractTaskActivity existingActivity)
            throws JSONException {
        ActivityRoleRestriction.RoleRestrictionContextType contextType =
                JSONUtilities.getEnumFromJsonObject(roleRestrictionsJson,
                        ActivityRoleRestriction.RoleRestrictionContextType.class,
                        "contextType");
        if (contextType != null) {
            List<ActivityRoleRestriction> restrictions = new ArrayList<>();
            JSONArray restrictionsJson =
                    JSONUtilities.getJsonArrayFromJsonObject(roleRestrictionsJson,
                            "roleRestrictions");
            if (restrictionsJson != null) {
                for (int i = 0; i < restrictionsJson.length(); i++) {
                    JSONObject restrictionJson = restrictionsJson.getJSONObject(i);

                    String roleId =
                            JSONUtilities.getStringFromJsonObject(restrictionJson, "roleId");
                    Role role = null;
                    // A failed id lookup is swallowed so the roleName fallback below still gets a
                    // chance.
                    try {
                        role = new RoleParam(roleId).getValue();
                    } catch (WebApplicationException e) {
                        // ignore, we will try roleName
                    }
                    if (role == null) {
                        String roleName =
                                JSONUtilities.getStringFromJsonObject(restrictionJson, "roleName");
                        // A given roleName must name an existing role; a blank name skips this
                        // fallback.
                        if (StringUtils.isNotBlank(roleName)) {
                            role = FactoryLookup.getRoleFactory().getRoleByName(roleName);
                            if (role == null) {
                                throw new TranslatableException(
                                        "Could not find a role named '%s'", roleName);
                            }
                        }
                    }

                    if (role != null) {
                        roleId = role.getId();
                    }
                    // An entry with no resolvable role and no roleId cannot be stored.
                    if (roleId == null) {
                        throw new TranslatableException(
                                "Either roleId or roleName must be specified");
                    }
                    // An unresolved id is accepted only if the existing activity's restriction at
                    // the same index has that id. For example, entry 0 with roleId "x" passes when
                    // stored restriction 0 is "x". Through the two-argument overload there is no
                    // existing activity, so any unresolved id throws.
                    if (role == null) {
                        // could be a role that has been deleted, verify that it is the same
                        // assuming that if we could not find by name it was deleted
                        String existingRoleId = null;
                        if (existingActivity != null) {
                            List<ActivityRoleRestriction> existingRestrictions =
                                    existingActivity.getRoleRestrictions();
                            if (existingRestrictions.size() > i) {
                                ActivityRoleRestriction existingRestriction =
                                        existingRestrictions.get(i);
                                existingRoleId = existingRestriction.getRoleId();
                            }
                        }
                        if (!Objects.equals(existingRoleId, roleId)) {
                            throw new TranslatableException(
                                    "Role could not be restored for '%s'", roleId);
                        }
                    }

                    String resourceRoleName =
                            JSONUtilities.getStringFromJsonObject(restrictionJson,
                                    "resourceRoleName");
                    String resourceRoleId =
                            JSONUtilities.getStringFromJsonObject(restrictionJson,
                                    "resourceRoleId");
                    // The context type selects which secured class's resource type the resource
                    // role must belong to; any other context type is rejected.
                    SecurityResourceType resourceType = null;
                    if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION) {
                        resourceType = SecuritySchemaHelper.getInstance()
                                .getResourceTypeForSecuredClass(Application.class);
                    }
                    else if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT) {
                        resourceType = SecuritySchemaHelper.getInstance()
                                .getResourceTypeForSecuredClass(Component.class);
                    }
                    else if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT) {
                        resourceType = SecuritySchemaHelper.getInstance()
                                .getResourceTypeForSecuredClass(Environment.class);
                    }
                    else {
                        throw new TranslatableException(
                                "Unrecognized Context Type: '%s'",
                                contextType.name());
                    }

                    // Returns null when the entry names no resource role, giving a restriction on
                    // the role alone.
                    resourceRoleId =
                            getResourceRoleIdForRoleRestriction(resourceRoleId, resourceRoleName,
                                    resourceType);

                    restrictions.add(new ActivityRoleRestriction(roleId, resourceRoleId));
                }
            }
            target.setRoleRestrictions(contextType, restrictions);
        }
        else {
            target.setRoleRestrictions(null, null);
        }
    }

    /**
     * Resolves in order: by id within resType, then by name within resType. A failed id lookup is
     * rethrown unless a non-empty name is available to retry with. A name that matches nothing
     * throws. With no id and a null name the result is null.
     */
    private String getResourceRoleIdForRoleRestriction(String resourceRoleId,
                                                       String resourceRoleName,
                                                       SecurityResourceType resType) {
        String result = null;
        if (!StringUtils.isEmpty(resourceRoleId)) {
            try {
                SecurityResourceRole resourceRole =
                        new SecurityResourceRoleParam(resourceRoleId, resType).getValue();
                result = resourceRole.getId();
            } catch (WebApplicationException wex) {
                // if resource role name is set, try again with that
                // else, rethrow exception
                if (StringUtils.isEmpty(resourceRoleName)) {
                    throw wex;
                }
            }
        }
        if (result == null && resourceRoleName != null) {
            SecurityResourceRole resourceRole =
                    FactoryLookup.getResourceRoleFactory()
                            .getResourceRoleByName(resType, resourceRoleName);
            if (resourceRole == null) {
                throw new TranslatableException(
                        "Could not find a role named '%s' for type '%s'",
                        resourceRoleName, resType);
            }
            result = resourceRole.getId();
        }
        return result;
    }
    
    /**
     * An absent "templateName" defaults to empty, which skips the check. A non-empty name must be
     * loaded in the configured template loader.
     */
    void validateJson(JSONObject activityJsonObject) {

        String templateName = JSONUtilities.getStringFromJsonObject(
                    activityJsonObject,
                    "templateName",
                    StringUtils.EMPTY
        );

        if(!templateName.isEmpty() && !getTemplateLoader().isTemplateLoaded(templateName)) {
            throw new TranslatableException(
                "The notification template '%s' is not available.",
                templateName
            );
        }
    }
    
    /**
     * Searches the whole graph from its root for the "id" in the JSON. The result is null when the
     * JSON has no id, no graph is given or nothing matches. The cast to T is unchecked.
     */
    T getExistingActivity(
                final JSONObject activityJson,
                final ActivityGraph existingActivityGraph) {
        T existingActivity = null;
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJson, "id");
        if (id != null && existingActivityGraph != null) {
            existingActivity =
                    (T) existingActivityGraph.getRootActivity().getDescendantWithId(id);
        }
        return existingActivity;
    }

    /**
     * Returns true when there is no matching stored activity. Otherwise it compares only the
     * COMPARISON_FIELDS keys of the stored activity's basic JSON against the incoming JSON.
     */
    boolean hasActivityChanged(
        final JSONObject activityJson,
        final ActivityGraph existingActivityGraph) throws Exception {

        final T existingActivity = getExistingActivity(activityJson, existingActivityGraph);

        if (existingActivity != null) {
            final JSONObject existingJson = getBasicJSON(existingActivity);
            return !JSONUtilities.matches(existingJson, activityJson, COMPARISON_FIELDS);
        }
        else {
            // New activity may have changed
            return true;
        }
    }

    
    private TemplateLoader getTemplateLoader() {
        
        return notificationConfig.getTemplateLoader();
    }

    /**
     * For HTTP_SELECT and HTTP_MULTI_SELECT definitions whose httpPassword is "****", the plain
     * value is restored by decrypting the same object's httpEncryptedPassword. Each entry must
     * have a "type", since getString throws when the key is missing. Any such failure aborts the
     * loop as a RuntimeException.
     */
    protected void decryptHttpPassword(JSONArray propDefsJson) {
        for (int i = 0; i < propDefsJson.length(); i ++) {
            try {
                String type = propDefsJson.getJSONObject(i).getString("type");
                if (type.equals(
                    PropDef.PropDefType.HTTP_SELECT.name())
                    || type.equals(PropDef.PropDefType.HTTP_MULTI_SELECT.name())) {
                    String httpPassword = propDefsJson
                            .getJSONObject(i).getString("httpPassword");
                    if (httpPassword.equals("****")) {
                        String oldHttpPassword = CryptStringUtil
                                .decrypt(propDefsJson
                                    .getJSONObject(i).getString("httpEncryptedPassword"));
                        propDefsJson.getJSONObject(i).put("httpPassword", oldHttpPassword);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("While trying to correct the http password "
                        + "the following error occurred: ", e);
            }
        }
    }

    /**
     * Task factory used by traceToJSON to load the task named by a trace's taskId.
     */
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
