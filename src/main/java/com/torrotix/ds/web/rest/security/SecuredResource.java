/*
 * Builds permission JSON for REST resources over secured entities, and reads and writes the
 * team-to-resource-role mappings of their security resources. A system property read once at class
 * load picks the permission path. By default, bulkLoadPermissionsBeforeToJSON preloads the current
 * user's actions for targets and extras in one user-factory call, and getSecurityJSON checks each
 * object itself. When the property is true, bulkLoadPermissionsBeforeToResponse fills
 * batchSecurityData, a per-instance map from action to permitted security resource ids, which
 * getSecurityJSON then reads. Team mapping input is a JSON array whose entries name a team by
 * teamId or teamLabel and a role by resourceRoleId or resourceRoleLabel.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.AbstractSecurityResourceFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resource.ResourceParam;
import com.torrotix.security.rest.resource.SecurityResourceResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class SecuredResource<T extends UDSecured> extends AbstractResource<T> {
    /**
     * Read once when the class loads, so changing the property later has no effect. Blank
     * surrounding whitespace is trimmed, and any value other than a case-insensitive "true" leaves
     * the flag false.
     */
    private static final boolean USE_OLD_BATCHING = Boolean.parseBoolean(System.getProperty("com.torrotix.ds.web.rest.security.SecuredResource.useOldBatching", "false").trim());

    /**
     * Must match an Action name of the resource type, or updateSecurityForActions finds no action
     * and changes nothing.
     */
    private static String EDIT_BASIC_SETTINGS_ACTION = "Edit Basic Settings";

    private final static Logger log = Logger.getLogger(SecuredResource.class);
    public static final String ALLOW_EMPTY_TEAM_MAPPINGS = "allowEmptyTeamMappings";

    /**
     * Always writes "read". It writes "execute" only for executable entities and for persistent
     * processes that are not external approval processes. It then adds one boolean per action of
     * the resource type: all true for an admin, all false for the nobody user, and otherwise asked
     * of the object for each action. An action whose name equals "read" or "execute" overwrites
     * that key.
     */
    public static JSONObject getBasicSecurityJSON(UDSecured secured) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("read", secured.hasRead());
        if (secured instanceof SecuredExecutableAbstractEntity) {
            SecuredExecutableAbstractEntity hibernateSecured = (SecuredExecutableAbstractEntity) secured;
            result.put("execute", hibernateSecured.hasExecute());
        }
        else if (secured instanceof SecuredPersistentProcess && !(secured instanceof ExternalApprovalProcess)) {
            SecuredPersistentProcess process = (SecuredPersistentProcess) secured;
            result.put("execute", process.hasExecute());
        }

        List<Action> allActions = secured.getResourceType().getActions();

        // A null or empty action list leaves only the read/execute keys.
        if (allActions != null && allActions.size() > 0) {
            SecurityUser user = UserLookup.getUser();
            boolean isAdmin = UserLookup.isAdmin(user);
            boolean isNobody = UserLookup.isNobody(user);
            if (isAdmin || isNobody) {
                // Only admin or nobody reach here, and admin wins when both hold.
                boolean hasAction = isAdmin ? true : false;
                for (Action action : allActions) {
                    result.put(action.getName(), hasAction);
                }
            }
            else {
                for (Action action : allActions) {
                    result.put(action.getName(), secured.hasAction(action));
                }
            }
        }
        return result;
    }

    /**
     * Resolves resource types and per-action permitted id sets. The no-argument constructor uses
     * the shared instance; the other lets a caller supply one.
     */
    private SecuritySchemaHelper securitySchemaHelper;

    /**
     * Null until computeBatchSecurity or updateSecurityForActions runs. While it is non-null,
     * getSecurityJSON reads only from it. computeBatchSecurity replaces the whole map, while
     * updateSecurityForActions replaces only the entries it is asked about.
     */
    private Map<Action, Set<String>> batchSecurityData;

    public SecuredResource() {
        this(SecuritySchemaHelper.getInstance());
    }

    public SecuredResource(SecuritySchemaHelper securitySchemaHelper) {
        this.securitySchemaHelper = securitySchemaHelper;
    }

    /**
     * Subclasses resolve their secured object from an id.
     */
    protected abstract UDSecured getSecuredById(UUID id);

    /**
     * Picks the set to preload. With extras and SECURITY output, targets and extras are loaded
     * together; with extras only, just the extras; with SECURITY only, just the targets; with
     * neither, nothing. Example: 3 targets plus 2 extras with SECURITY requested gives 5 objects
     * in one call, and without SECURITY only the 2 extras.
     */
    @Override
    protected void bulkLoadPermissionsBeforeToJSON(Collection<T> targets, JSONOutputFormatter<?>... types) {
        if (USE_OLD_BATCHING || targets.isEmpty()) {
            return;
        }

        Collection<? extends UDSecured> extras = collectExtraObjectsForPermissionBulkLoad(targets, types);
        Collection<? extends UDSecured> forBulkLoad;

        // Only SECURITY output needs the targets' own permissions; other formatters may still need
        // the extras.
        boolean bulkLoadingTargets = containsSecurityOutputType(types);

        if (!extras.isEmpty()) {
            // add targets to the list of extras (if this type should get loaded)
            if (bulkLoadingTargets) {
                // Sized to hold both; an object in both collections appears twice.
                Collection<UDSecured> withExtras = new ArrayList<>(targets.size() + extras.size());
                withExtras.addAll(targets);
                withExtras.addAll(extras);
                forBulkLoad = withExtras;
            }
            else {
                forBulkLoad = extras;
            }
        }
        else if (bulkLoadingTargets) {
            forBulkLoad = targets;
        }
        else {
            // if there are no extras and we're not loading permission on targets then... no-op.
            forBulkLoad = Collections.emptyList();
        }

        // An empty collection returns at once inside bulkLoadPermissions.
        bulkLoadPermissions(forBulkLoad);
    }

    /**
     * Makes one checkUserActions call for the current user covering every object, instead of a
     * check per object. The flag or an empty collection turns it into a no-op.
     */
    protected void bulkLoadPermissions(Collection<? extends UDSecured> targets) {
        if (USE_OLD_BATCHING || targets.isEmpty()) {
            return;
        }

        FactoryLookup.getUserFactory().checkUserActions(UserLookup.getUser(), targets);
    }

    /**
     * Runs only in the flag-enabled mode and only when SECURITY output is requested. A null class
     * makes the resource type come from the first target.
     */
    @Override
    protected void bulkLoadPermissionsBeforeToResponse(Collection<T> targets, JSONOutputFormatter<?>... types) {
        if (!USE_OLD_BATCHING || !containsSecurityOutputType(types)) {
            return;
        }

        computeBatchSecurity(null, targets);
    }

    /**
     * Hook with no extras by default. Subclasses return related secured objects whose permissions
     * the chosen formatters will read.
     */
    protected Collection<? extends UDSecured> collectExtraObjectsForPermissionBulkLoad(Collection<T> targets, JSONOutputFormatter<?>... types) {
        return Collections.emptyList();
    }

    /**
     * Compares by reference (==), so only the same formatter instance matches. A null or empty
     * array gives false.
     */
    protected boolean containsOutputType(JSONOutputFormatter<?>[] types, JSONOutputType type) {
        if (types == null || types.length == 0) {
            return false;
        }

        for (JSONOutputFormatter<?> t : types) {
            if (t == type) {
                return true;
            }
        }

        return false;
    }

    private boolean containsSecurityOutputType(JSONOutputFormatter<?>... types) {
        return containsOutputType(types, JSONOutputType.SECURITY);
    }

    /**
     * One id per object in iteration order; duplicates are kept.
     */
    private List<String> getSecurityResourceIds(Collection<? extends UDSecured> securityObjects) {
        List<String> result = new ArrayList<String>();
        for (UDSecured obj : securityObjects) {
            result.add(obj.getSecurityResourceId());
        }
        return result;
    }

    /**
     * A given class wins. Otherwise the first object's type stands for the whole collection. A
     * null class with an empty collection yields null.
     */
    private SecurityResourceType getSecurityResourceType(Class<T> clazz, Collection<? extends UDSecured> securityObjects) {
        SecurityResourceType result = null;
        if (clazz != null) {
            result = securitySchemaHelper.getResourceTypeForSecuredClass(clazz);
        }
        else {
            Iterator<? extends UDSecured> securityObjectsItr;
            if ((securityObjectsItr = securityObjects.iterator()).hasNext()) {
                result = securityObjectsItr.next().getResourceType();
            }
        }

        return result;
    }

    /**
     * Does nothing when no resource type resolves. Otherwise it re-queries only the named actions
     * for these objects, and names with no matching action for the type are skipped.
     */
    private void updateSecurityForActions(Class<T> clazz, List<? extends SecuredAbstractEntity> securityObjects, List<String> actionNamesToUpdate) {
        List<String> securityResourceIds = getSecurityResourceIds(securityObjects);
        SecurityResourceType resourceType = getSecurityResourceType(clazz, securityObjects);

        if (resourceType != null) {
            // When created here, every action of the type starts with an empty set (denied).
            // getSecurityJSON can then find a set for actions that were never queried; without
            // these entries its get would return null for them.
            if (batchSecurityData == null) {
                batchSecurityData = new HashMap<Action, Set<String>>();
                for (Action action : resourceType.getActions()) {
                    batchSecurityData.put(action, new HashSet<String>());
                }
            }

            for (String actionName : actionNamesToUpdate) {
                Action action = FactoryLookup.getActionFactory().getActionByNameAndResourceType(actionName, resourceType);
                if (action != null) {
                    batchSecurityData.put(action, securitySchemaHelper.getResourceIdSetUserHasActionTo(action, securityResourceIds));
                }
            }
        }
    }

    /**
     * Refreshes only the Edit Basic Settings entry, leaving any other batched actions as they
     * were.
     */
    protected void updateBatchBasicSettingsSecurity(Class<T> clazz, List<? extends SecuredAbstractEntity> securityObjects) {
        List<String> actions = new ArrayList<String>();
        actions.add(EDIT_BASIC_SETTINGS_ACTION);
        updateSecurityForActions(clazz, securityObjects, actions);
    }

    /**
     * Always installs a new map, so a later getSecurityJSON takes the batched path. There is one
     * query per action of the type; each set holds the ids among these objects on which the
     * current user has that action. Example: ids {a, b, c} where only b is editable gives Edit ->
     * {b}.
     */
    public void computeBatchSecurity(Class<T> clazz, Collection<T> securityObjects) {
        List<String> securityResourceIds = getSecurityResourceIds(securityObjects);
        SecurityResourceType resourceType = getSecurityResourceType(clazz, securityObjects);

        batchSecurityData = new HashMap<Action, Set<String>>();
        if (resourceType != null) {
            for (Action action : resourceType.getActions()) {
                batchSecurityData.put(action, securitySchemaHelper.getResourceIdSetUserHasActionTo(action, securityResourceIds));
            }
        }
    }

    /**
     * In batched mode, each action of the target's type becomes a membership test of the target's
     * security resource id, written under the action's name and under read, write or execute.
     * Example: target b with Edit -> {b}, where Edit is a write action, gives
     * {"write":true,"Edit":true}. Either way the flags are wrapped under "security".
     */
    @Override
    public JSONObject getSecurityJSON(T target) throws Exception {
        JSONObject result = new JSONObject();
        if (batchSecurityData != null) {
            JSONObject securityJson = new JSONObject();
            for (Action action : target.getResourceType().getActions()) {
                boolean hasAction = batchSecurityData.get(action).contains(target.getSecurityResourceId());
                // Each action fills at most one category, checked in the order read, write,
                // execute. If several actions share a category, the last one iterated decides that
                // key.
                if (action.isRead()) {
                    securityJson.put("read", hasAction);
                }
                else if (action.isWrite()) {
                    securityJson.put("write", hasAction);
                }
                else if (action.isExecute()) {
                    securityJson.put("execute", hasAction);
                }
                securityJson.put(action.getName(), hasAction);
            }
            result.put("security", securityJson);
        }
        else {
            // Without batch data, each object is checked on its own.
            result.put("security", getBasicSecurityJSON(target));
        }
        return result;
    }

    /**
     * Returns the basic flags plus a "teams" array, not wrapped under "security".
     */
    public JSONObject getExtendedSecurityJSON(T target) throws Exception {
        JSONObject result = getBasicSecurityJSON(target);
        result.put("teams", getTeamMappings(target));
        return result;
    }

    /**
     * Same as the full overload with fromTemplate false.
     */
    public com.torrotix.security.SecurityResource createSecurityResource(Class<? extends UDSecured> objectClass, AbstractSecurityResourceFactory fact, JSONObject input, String teamKey, String name) throws Exception {
        return createSecurityResource(objectClass, fact, input, teamKey, name, false);
    }

    /**
     * If the input has teamKey, that array is turned into a team-to-roles map; an empty array
     * there maps to the system team. Otherwise the factory applies its default teams. getJSONArray
     * throws if the value is not an array.
     */
    public com.torrotix.security.SecurityResource createSecurityResource(Class<? extends UDSecured> objectClass,
                                                                          AbstractSecurityResourceFactory fact, JSONObject input, String teamKey, String name, boolean fromTemplate) throws Exception {
        com.torrotix.security.SecurityResource result;
        if (input.has(teamKey)) {
            Map<TeamSpace, List<SecurityResourceRole>> mappings = getTeamSpaceMap(input.getJSONArray(teamKey), objectClass);
            result = fact.createResourceWithTeams(objectClass, name, mappings, fromTemplate, false);
        }
        else {
            result = fact.createResourceForSecuredWithDefaultTeams(objectClass, name, fromTemplate);
        }
        return result;
    }

    /**
     * A null array changes nothing. Every entry is resolved before any change is made, so an
     * unknown team throws with nothing applied. Then requested mappings are added and unrequested
     * ones removed, skipping system-team mappings. After the user cache is cleared, read and
     * Manage Teams are re-checked on the target, and the save is refused if a change took either
     * away.
     */
    public void saveTeamMappings(T target, JSONArray teamMappings) throws Exception{
        if (teamMappings != null) {
            List<ResourceForTeam> resourceForTeamMapping = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(target.getSecurityResource());
            List<ResourceForTeam> newMappings = new ArrayList<ResourceForTeam>();
            for (int i = 0; i < teamMappings.length(); i++) {
                JSONObject entry = teamMappings.getJSONObject(i);
                SecurityResourceRole resRole = getResourceRoleFromTeamMappings(entry, target.getSecurityResource().getResourceType());
                String resRoleId = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleId");
                String resRoleName = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleLabel");
                // silently ignore unknown resource roles
                if (!((resRole == null || resRole.isDeleted()) && (StringUtils.isNotEmpty(resRoleId) || StringUtils.isNotEmpty(resRoleName)))) {
                    TeamSpace team = this.getTeamFromTeamMappings(entry);
                    // Looks the resource up afresh for each entry; an entry is dropped if it or
                    // the team is null.
                    com.torrotix.security.SecurityResource resource = FactoryLookup.getSecurityResourceFactory().getResourceById(target.getSecurityResourceId().toString());
                    if (team != null && resource != null) {
                        newMappings.add(new ResourceForTeam(resRole, resource, team));
                    }
                }
            }

            boolean changedTeams = false;
            for (ResourceForTeam newMapping : newMappings) {
                // Membership relies on ResourceForTeam equality; mappings for the system team are
                // never added or removed here.
                if (!newMapping.isForSystemTeam() && !resourceForTeamMapping.contains(newMapping)) {
                    // Manage Teams on the target is asserted once, at the first real change, so a
                    // save that changes nothing needs no such permission.
                    if (changedTeams == false) {
                        target.assertAction("Manage Teams");
                    }
                    changedTeams = true;
                    Action manageTeamsAction = getManageTeamsAction(newMapping.getResource().getResourceType());
                    // The role-level check looks at the mappings as they stood before this save,
                    // not the new ones.
                    this.assertActionOnSecurityResourceRole(manageTeamsAction, newMapping.getResourceRole(), resourceForTeamMapping);
                    this.getTeamFactory().addResourceRoleForResourceToTeam(newMapping.getResourceRole(), newMapping.getResource(), newMapping.getTeamSpace());
                }
            }
            // Removes each existing non-system mapping that the request omits, under the same two
            // permission checks.
            for (ResourceForTeam resourceForTeam : resourceForTeamMapping) {
                if (!resourceForTeam.isForSystemTeam() && !newMappings.contains(resourceForTeam)) {
                    if (changedTeams == false) {
                        target.assertAction("Manage Teams");
                    }
                    changedTeams = true;
                    Action manageTeamsAction = getManageTeamsAction(resourceForTeam.getResource().getResourceType());
                    this.assertActionOnSecurityResourceRole(manageTeamsAction, resourceForTeam.getResourceRole(), resourceForTeamMapping);
                    getTeamFactory().removeResourceFromTeam(resourceForTeam.getTeamSpace(), resourceForTeam.getResourceRole(), resourceForTeam.getResource());
                }
            }

            // Invalidate the user cache since the team mappings may have changed
            FactoryLookup.getUserFactory().invalidateUserCache();

            // These checks come after the cache invalidation, so they see the permissions the new
            // mappings grant.
            Action read = securitySchemaHelper.getReadActionForSecuredClass(target.getClass());
            Action manageTeams = securitySchemaHelper.getManageTeamsActionForSecuredClass(target.getClass());
            boolean hasRead = target.hasAction(read);
            boolean hasManage = target.hasAction(manageTeams);

            // if read permission and/or manage team permission are lost by the change to the team mappings, throw an exception when saving
            if(changedTeams && (!hasRead || !hasManage)){
                throw new TranslatableException("After saving this configuration, you would lack permission to view or manage teams for this object. Please ensure that at least one team is specified where you can view and at least one team where you can manage teams for this type of object.");
            }
        }
    }

    /**
     * Null if the resource type has no action of that name.
     */
    private Action getManageTeamsAction(SecurityResourceType resourceType) {
        return FactoryLookup.getActionFactory().getActionByNameAndResourceType("Manage Teams", resourceType);
    }

    /**
     * Admins always pass. Otherwise every role the user holds in the team is scanned for a role
     * action with the same action and the same resource role; a null role matches only a null
     * role. Example: asking for Manage Teams with role R fails if the user's roles grant it only
     * for the standard (null) role. The break leaves only the inner loop, but the result is
     * already true.
     */
    private boolean userHasActionOnSecurityResourceRoleAndTeam(Action action, TeamSpace team, SecurityResourceRole securityResourceRole) {
        SecurityUser user = UserLookup.getUser();

        if (UserLookup.isAdmin(user)) {
            return true;
        } else {
            List<Role> roles = this.getRoleFactory().getAllRolesForUserInTeam(team, user);
            boolean userHasActionOnSecurityResourceRole = false;
    
            // go through each role to see if the user has the action
            for (Role role: roles) {
                // see if the action and role combination are included in this role
                List<RoleAction>roleActions = role.getActions();
                for (RoleAction roleAction: roleActions) {
                    Action currentAction = roleAction.getAction();
                    SecurityResourceRole currentSecurityResourceRole = roleAction.getResourceRole(); 
                    // check the action and security resource role to see if they match
                    if (action.equals(currentAction)) {
                        if (securityResourceRole == null && currentSecurityResourceRole == null) {
                            userHasActionOnSecurityResourceRole = true;
                            break;
                        }
    
                        if (securityResourceRole != null && securityResourceRole.equals(currentSecurityResourceRole)) {
                            userHasActionOnSecurityResourceRole = true;
                            break;
                        }
                    }
                }
            }
    
            return userHasActionOnSecurityResourceRole;
        }
    }

    /**
     * Passes as soon as any currently mapped team grants the action for this role, so an empty
     * mapping list always throws. The message names a null role "Standard".
     */
    private void assertActionOnSecurityResourceRole(Action manageTeamsAction, SecurityResourceRole securityResourceRole, List<ResourceForTeam> currentResoruceForTeams) {
        // check for permission in all current team mappings against the role and action
        for (ResourceForTeam rft: currentResoruceForTeams) {
            if (this.userHasActionOnSecurityResourceRoleAndTeam(manageTeamsAction, rft.getTeamSpace(), securityResourceRole)) {
                return;
            }
        }

        String roleName = "Standard";
        if (securityResourceRole != null) {
            roleName = securityResourceRole.getName();
        }

        // if got here, then the user does not have permission for this type of mapping
        throw new TranslatableException("User does not have permission '%s' on a '%s' %s.", manageTeamsAction.getName().toLowerCase(), roleName, manageTeamsAction.getResourceType().getName());
    }
    
    /**
     * Runs when the array is non-empty, or when it is empty and empty is allowed. An empty array
     * then removes every non-system mapping. Unlike saveTeamMappings, it makes no permission
     * checks and does not clear the user cache.
     */
    public void createTeamMappings(com.torrotix.security.SecurityResource resource, JSONArray teamMappings, boolean allowEmptyTeamMapping) throws Exception{
        if (teamMappings != null && (teamMappings.length() > 0 || allowEmptyTeamMapping)) {
            List<ResourceForTeam> resourceForTeamMapping = FactoryLookup.getSecurityResourceFactory().getResourceTeamMappings(resource);
            Set<ResourceForTeam> newMappings = getResourceForTeamsSet(resource, teamMappings);

            for (ResourceForTeam newMapping: newMappings) {
                if (!newMapping.isForSystemTeam() && !resourceForTeamMapping.contains(newMapping)) {
                    this.getTeamFactory().addResourceRoleForResourceToTeam(newMapping.getResourceRole(), newMapping.getResource(), newMapping.getTeamSpace());
                }
            }
            
            // Remove any that weren't specified
            for (ResourceForTeam existingMapping : resourceForTeamMapping) {
                // Existing mappings absent from the request are removed; system-team ones always
                // stay.
                if (!newMappings.contains(existingMapping) && !existingMapping.isForSystemTeam()) {
                    SecurityResourceRole resourceRole = existingMapping.getResourceRole();
                    this.getTeamFactory().removeResourceFromTeam(existingMapping.getTeamSpace(), resourceRole, resource);
                }
            }
        }
    }

    /**
     * A null array gives null. An empty array gives an immutable map of the system team to a list
     * holding one null role. Otherwise roles are grouped by team without duplicates, with null
     * standing for the standard role. Example: [{teamLabel:"A"}, {teamLabel:"A",
     * resourceRoleLabel:"R"}] gives {A: [null, R]}. A role of another resource type is logged and
     * skipped.
     */
    public Map<TeamSpace, List<SecurityResourceRole>> getTeamSpaceMap(JSONArray teamMappings, Class<? extends UDSecured> securedClass) throws JSONException {
        if (teamMappings == null) {
            return null;
        }
        else if(teamMappings.length() == 0){
            // explicitly assign a system team
            TeamSpace systemTeam = this.getTeamFactory().getSystemTeam();
            return  Collections.singletonMap(systemTeam, Collections.singletonList(null));
        }
        else {
            Map<TeamSpace, List<SecurityResourceRole>> mapping = new HashMap<>();
            SecurityResourceType resourceType = securitySchemaHelper.getResourceTypeForSecuredClass(securedClass);
            for (int i = 0; i < teamMappings.length(); i++) {
                JSONObject entry = teamMappings.getJSONObject(i);
                SecurityResourceRole resRole = this.getResourceRoleFromTeamMappings(entry, resourceType);
                TeamSpace team = this.getTeamFromTeamMappings(entry);
                // Objects.equals lets a role with a null type compare without throwing.
                if (resRole != null && !Objects.equals(resRole.getResourceType(), resourceType)) {
                    String resRoleStr = String.format("ResourceRole: %s (type: %s)", resRole.getName(), resRole.getResourceType().getName());
                    String resStr = String.format("Class: %s (type: %s)", securedClass.getName(), resourceType.getName());
                    String msg = String.format("BUG: can not assign %s to %s due to incompatible type", resRoleStr, resStr);
                    // The exception only carries a stack trace into the log and is never thrown.
                    log.error(msg, new Exception("STACKTRACE"));
                } else {
                    // Keys rely on TeamSpace equality; computeIfAbsent creates each team's list on
                    // first use.
                    List<SecurityResourceRole> resRoles = mapping.computeIfAbsent(team, k -> new ArrayList<>());
                    if (!resRoles.contains(resRole)) {
                        resRoles.add(resRole);
                    }
                }
            }
            return mapping;
        }
    }

    /**
     * LinkedHashSet keeps input order and drops repeated mappings. An entry whose role cannot be
     * resolved is kept with a null role, and a role of another type is logged and left out. An
     * unknown team throws.
     */
    public Set<ResourceForTeam> getResourceForTeamsSet(com.torrotix.security.SecurityResource resource, JSONArray teamMappings) throws JSONException{
        Set<ResourceForTeam> newMappings = new LinkedHashSet<ResourceForTeam>();
        for (int i = 0; i < teamMappings.length(); i++) {
            SecurityResourceRole resRole = null;
            JSONObject entry = teamMappings.getJSONObject(i);
            resRole = this.getResourceRoleFromTeamMappings(entry, resource.getResourceType());
            TeamSpace team = this.getTeamFromTeamMappings(entry);
            if (resRole != null && !Objects.equals(resRole.getResourceType(), resource.getResourceType())) {
                String resRoleStr = String.format("ResourceRole: %s (type: %s)", resRole.getName(), resRole.getResourceType().getName());
                String resStr = String.format("Resource: %s (type: %s)", resource.getName(), resource.getResourceType().getName());
                String msg = String.format("BUG: can not assign %s to %s due to incompatible type", resRoleStr, resStr);
                log.error(msg, new Exception("STACKTRACE"));
            } else {
                newMappings.add(new ResourceForTeam(resRole, resource, team));
            }
        }
        return newMappings;
    }

    /**
     * Looks the role up by id first. If the id is missing, unknown or deleted, it tries the label
     * within the given resource type. If the label finds nothing, the deleted role from the id
     * lookup is still returned. Example: a deleted id plus label "R" returns R of that type when
     * one exists.
     */
    private SecurityResourceRole getResourceRoleFromTeamMappings(JSONObject entry, SecurityResourceType resourceType){
        SecurityResourceRole resRole = null;
        String resRoleId = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleId");
        String resRoleName = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleLabel");

        ResourceRoleFactory resRoleFactory = FactoryLookup.getResourceRoleFactory();
        // Only null skips the id lookup; an empty id string is still looked up.
        if (resRoleId != null) {
            resRole = resRoleFactory.getResourceRoleById(resRoleId);
        }
        if ((resRole == null || resRole.isDeleted()) && StringUtils.isNotEmpty(resRoleName)) {
            SecurityResourceRole tempRole = resRoleFactory.getResourceRoleByName(resourceType, resRoleName);
            if (tempRole != null) {
                resRole = tempRole;
            }
        }
        return resRole;
    }

    /**
     * Builds a new SecurityResourceResource each call through the overridable getter.
     */
    public JSONArray getTeamMappings(T target) throws JSONException {
        return getSecurityResourceResource().getResourceTeamMappings(new ResourceParam(target.getSecurityResource()));
    }
    
    /**
     * Tries teamId, then teamLabel when the id is absent or unknown. It throws rather than return
     * null, so callers always get a team.
     */
    private TeamSpace getTeamFromTeamMappings(JSONObject entry) {
        String teamId = JSONUtilities.getStringFromJsonObject(entry, "teamId");
        TeamSpace team = null;
        if (teamId != null) {
            team = this.getTeamFactory().getTeamById(teamId);
        }
        if (team == null) {
            String teamName = JSONUtilities.getStringFromJsonObject(entry, "teamLabel");
            if (teamName != null) {
                team = this.getTeamFactory().getTeamByName(teamName);
            }
        }

        if (team == null) {
            throw new TranslatableException("Could not find valid team specified by teamId or teamLabel.");
        }

        return team;
    }
    
    /**
     * Overridable so subclasses can supply their own instance; the default builds a new one each
     * call.
     */
    protected SecurityResourceResource getSecurityResourceResource() {
        return new SecurityResourceResource();
    }

    /**
     * Looked up on every call rather than cached in a field.
     */
    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }

    private RoleFactory getRoleFactory() {
        return FactoryLookup.getRoleFactory();
    }
}
