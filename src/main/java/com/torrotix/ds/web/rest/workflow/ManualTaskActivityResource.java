/*
 * Converts manual task activities into JSON and back. getJSON writes the comment settings, the
 * assigned users and groups (as id arrays and as comma-joined names), the prop defs, the template
 * name and the deploying-user-only flag; export uses export prop defs and a trimmed template name.
 * fromJSON validates the input only when the activity changed. It splits the name lists, requires
 * either users/groups or deploying-user-only but not both, resolves the names and then sets the
 * prop defs against the existing graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.subsys.task.domain.activity.ManualTaskActivity;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.user.UserParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class will provide the means to do REST API on Manual Task activities.
 */
public class ManualTaskActivityResource
    extends AbstractTaskActivityResource<ManualTaskActivity> {

    public static ManualTaskActivityResource getInstance() {
        return new ManualTaskActivityResource();
    }

    /**
     * The no-argument constructor relies on the superclass default; the other passes a
     * notification config up.
     */
    public ManualTaskActivityResource() {
        super();
    }

    public ManualTaskActivityResource(NotificationConfig notificationConfig) {
        super(notificationConfig);
    }
    
    @Override
    protected JSONObject getBasicJSON(ManualTaskActivity target) throws Exception {
        return getJSON(target, false);
    }

    @Override
    protected JSONObject getExportJSON(ManualTaskActivity target) throws Exception {
        return getJSON(target, true);
    }

    protected JSONObject getJSON(ManualTaskActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();

        result.put("commentRequired", target.isCommentRequired());
        result.put("commentPrompt", target.getCommentPrompt());

        Set<SecurityUser> users = target.getUsers();
        JSONArray userIds = new JSONArray();
        // Ids follow the set's iteration order; an empty set gives an empty array and an empty
        // names string.
        users.forEach(u -> userIds.put(u.getId()));
        result.put("userIds", userIds);
        result.put("userNames", users.stream()
            .map(u -> u.getName())
            .collect(Collectors.joining(",")));

        Set<Group> groups = target.getGroups();
        JSONArray groupIds = new JSONArray();
        groups.forEach(g -> groupIds.put(g.getId()));
        result.put("groupIds", groupIds);
        result.put("groupNames", groups.stream()
            .map(g -> g.getName())
            .collect(Collectors.joining(",")));

        // Export swaps in export prop defs and trims the template name (null becomes "");
        // otherwise both are written unchanged.
        if (export) {
            result.put("propDefs", getExportPropDefs(target));
            result.put("templateName", StringUtils.trimToEmpty(target.getNotificationTemplateName()));
        }
        else {
            result.put("propDefs", getPropDefs(target));
            result.put("templateName", target.getNotificationTemplateName());
        }

        result.put("deployingUserOnly", target.isOnlyDeployingUserApproval());
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "manualTask";
    }

    @Override
    protected ManualTaskActivity fromJSON(JSONObject activityJsonObject,
                                          ActivityGraph existingActivityGraph)
                                throws Exception {
        // validateJson runs only when hasActivityChanged reports a change, so an unchanged
        // activity is not re-validated.
        if (hasActivityChanged(activityJsonObject, existingActivityGraph)) {
            validateJson(activityJsonObject);
        }

        // The id identifies this activity when its prop defs are matched in the existing graph.
        UUID id = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "id");
        String name = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "name");
        String templateName = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "templateName");
        Boolean commentRequired = JSONUtilities.getBooleanFromJsonObject(
            activityJsonObject, "commentRequired");
        String commentPrompt = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "commentPrompt");
        JSONArray propDefsJson = JSONUtilities.getJsonArrayFromJsonObject(
            activityJsonObject, "propDefs");
        Boolean deployingUserOnly = JSONUtilities.getBooleanFromJsonObject(
            activityJsonObject, "deployingUserOnly");

        // Defaulting to "" makes a missing key behave like an empty list rather than failing.
        String userNamesCSV = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "userNames", "");
        String groupNamesCSV = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "groupNames", "");

        // Blank entries are dropped but the rest are not trimmed: "a,,b" gives {"a","b"}, while
        // "a, b" keeps " b" with its space. The set removes duplicates.
        Set<String> userNames = Arrays.stream(userNamesCSV.split(","))
            .filter(n -> StringUtils.isNotBlank(n)).collect(Collectors.toSet());
        Set<String> groupNames = Arrays.stream(groupNamesCSV.split(","))
            .filter(n -> StringUtils.isNotBlank(n)).collect(Collectors.toSet());

        boolean hasUsersOrGroups = userNames.size() > 0 || groupNames.size() > 0;
        // A missing flag (null) counts as false.
        boolean hasDeployingUserOnly = Boolean.TRUE.equals(deployingUserOnly);

        // Exactly one assignment mode must hold: some users or groups, or deploying-user-only.
        // Neither or both is rejected before any name is resolved.
        if (!hasUsersOrGroups && !hasDeployingUserOnly) {
            throw new TranslatableException("No users or groups are assigned to complete this task.");
        }
        if (hasUsersOrGroups && hasDeployingUserOnly) {
            throw new TranslatableException("A manual task cannot be configured to be restricted to only allow the deploying user and some other set of users to respond simultaneously.");
        }
        Set<SecurityUser> users = new HashSet<>();
        // Each name is resolved through UserParam or GroupParam; the HashSet collapses names that
        // resolve to the same object.
        userNames.forEach(userName -> users.add(new UserParam(userName).getValue()));
        Set<Group> groups = new HashSet<>();
        groupNames.forEach(groupName -> groups.add(new GroupParam(groupName).getValue()));

        ManualTaskActivity result = new ManualTaskActivity(name, templateName, users, groups);
        result.setCommentRequired(commentRequired);
        result.setCommentPrompt(commentPrompt);
        // The raw Boolean is passed on, so it may be null when the key is absent.
        result.setOnlyDeployingUserApproval(deployingUserOnly);
        // This runs on the prop def array before setPropDefsFromJson reads it, so the order of
        // these two calls matters.
        decryptHttpPassword(propDefsJson);
        setPropDefsFromJson(result, propDefsJson, existingActivityGraph, id);

        return result;
    }

    @Override
    protected ManualTaskActivity fromJSON(JSONObject activityJsonObject)
                                throws Exception {
        // Import reuses the edit path with no existing graph, so hasActivityChanged and
        // setPropDefsFromJson receive null.
        return fromJSON(activityJsonObject, null);
    }
}
