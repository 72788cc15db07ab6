/*
 * Serves JSON for team-based security screens: the teams in which the current user may create a
 * given type, the objects mapped or not yet mapped to a team, and the processes that need a given
 * role. Public endpoints first check permission through SecurityHelper or the team and role
 * factories, then send each type either to its own branch or to a generic path that picks a
 * SecurableFactory by its exact type name. Security resources are turned into id lists and then
 * loaded as domain objects such as resources, environments, templates or Vault app roles. Some
 * unmapped lookups temporarily swap the thread's user to the system user and always restore it
 * afterwards.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessRequiredRoleMetadataGenerator;
import com.torrotix.ds.secret.vault.VaultAppRole;
import com.torrotix.ds.secret.vault.VaultAppRoleFactory;
import com.torrotix.ds.secret.vault.VaultSecretStore;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resource.SecurityResourceResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A rest resource that contains methods which do not fit nicely into other categories, but otherwise make sense to live in a single resource.
 *
 */
@Path("/security")
public class SecurityResource {

    /**
     * Gets the default teams for the current user if they are allowed to modify selected type. (ex: Agent for createAgent)
     * createFromTemplate - used for templates if you need the teams for the createFromTemplate action
     * @return JSONArray of the teamId and teamLabel, with the teams sorted.
     */
    @GET
    @Path("/{SecurityType}/defaultTeams")
    @Produces("application/json")
    public JSONArray getDefaultTeamsForType(@PathParam("SecurityType") String securityType, @QueryParam("createFromTemplate") boolean createFromTemplate) throws JSONException {

        // The type is looked up by its display name from the path; the helper's team-to-role map
        // is then flattened and sorted by produceJSONArray.
        SecurityResourceType type = FactoryLookup.getResourceTypeFactory().getResourceTypeByName(securityType);
        return produceJSONArray(SecuritySchemaHelper.getInstance().getDefaultTeamsForUserAndType(type, createFromTemplate));
    }

    /**
     * Gets the teams where the user has been granted the create action.
     * createFromTemplate - used for templates if you need the teams for the createFromTemplate action
     * @return a JSONArray of the teamId, teamLabel, resourceRoleId and a resourceRoleLabel, with the teams sorted.
     * @throws Exception if the type has no matching create action
     */
    @GET
    @Path("/teamsWithCreateAction/{SecurityType}")
    @Produces("application/json")
    public JSONArray getTeamsByCreatePermissions(@PathParam("SecurityType") String securityType, @QueryParam("createFromTemplate") boolean createFromTemplate) throws Exception {
        // Which action is checked depends on the query flag: the create-from-template action when
        // it is true, otherwise the plain create action.
        SecurityResourceType type = FactoryLookup.getResourceTypeFactory().getResourceTypeByName(securityType);

        Action action;
        if (createFromTemplate) {
            action = type.getCreateFromTemplateAction();
            // A type that lacks the chosen action fails the request with a translatable error
            // rather than returning an empty list.
            if (action == null) {
                throw new TranslatableException("Could not find create from template action for Security Type %1", securityType);
            }
        } else {
            action = type.getCreateAction();
            if (action == null) {
                throw new TranslatableException("Could not find create action for Security Type %1.", securityType);
            }
        }

        // This stays empty when the user lacks the action, so the response is then an empty array,
        // not an error.
        Map<TeamSpace, List<SecurityResourceRole>> creatableTeamMappings = new HashMap<>();
        if (SecuritySchemaHelper.getInstance().hasAction(action)) {

            // A set is used so that a team returned by both queries below appears only once in the
            // result.
            Set<com.torrotix.security.TeamSpace> teams = new HashSet<>();
            teams.addAll(SecuritySchemaHelper.getInstance().getTeamsUserCanEditTeamsIn(type));
            teams.addAll(SecuritySchemaHelper.getInstance().getTeamsUserHasActionIn(action));

            for (com.torrotix.security.TeamSpace team : teams) {
                List<SecurityResourceRole> roleList = new ArrayList<>();
                // A single null role gives produceJSONArray exactly one entry per team, holding
                // only teamId and teamLabel.
                roleList.add(null); // no specific resource role
                creatableTeamMappings.put(team, roleList);
            }
        }

        // Teams are sorted and system teams dropped in produceJSONArray, not here.
        return produceJSONArray(creatableTeamMappings);
    }

    /**
     * Produce a JSONArray from a map of teams to list of resource roles specifying permission to a given action.
     */
    private JSONArray produceJSONArray(Map<TeamSpace, List<SecurityResourceRole>> creatableTeamMappings) throws JSONException {
        // The keys are copied into a list so they can be sorted by TeamSpace's natural order; the
        // HashMap itself has no useful order.
        List<com.torrotix.security.TeamSpace> teams = new ArrayList<>(creatableTeamMappings.keySet());
        Collections.sort(teams);

        JSONArray result = new JSONArray();
        for (TeamSpace team : teams) {
            // System teams are never emitted, even when they are mapped keys.
            if (!TeamSpace.isSystem(team)) {
                // Each role gives one JSON entry, so a team with two roles shows up twice, for
                // example {teamId, teamLabel, resourceRoleId, resourceRoleLabel} once per role.
                for (SecurityResourceRole role : creatableTeamMappings.get(team)) {
                    JSONObject e = new JSONObject();
                    e.put("teamId", team.getId());
                    e.put("teamLabel", team.getName());

                    // A null role marks the "any role" case, and the role fields are then omitted.
                    if (role != null) {
                        e.put("resourceRoleId", role.getId());
                        e.put("resourceRoleLabel", role.getName());
                    }

                    result.put(e);
                }
            }
        }

        return result;
    }

    /**
     * The method will list the entities of a given type that are mapped to the team.
     * If user can not manage security and is not a Team member, an empty list will be returned.
     */
    @GET
    @Path("/team/{team}/resourceMappings/{type}")
    @Produces("application/json")
    public JSONArray getTeamSpaceResourceMappingsForType(@PathParam("team") TeamParam teamParam, @PathParam("type") String type, @QueryParam("parent") UUID parentId) throws Exception {
        // If the permission check below fails, this empty array is what the caller receives.
        JSONArray result = new JSONArray();
        SecurityHelper securityHelper = new SecurityHelper();
        // Access needs either global security management or membership of the requested team; the
        // parent query parameter is passed only to the Resource branch.
        if (securityHelper.canUserManageSecurity() || FactoryLookup.getTeamFactory().isUserOnTeam(UserLookup.getUser(), teamParam.getValue())) {
            // The type string is matched exactly and is case-sensitive; only these four types need
            // their own shaping.
            if (type.equals("Resource")) {
                result = getResourceMappingsForResources(teamParam, type, parentId);
            } else if (type.equals("Environment")) {
                result = getResourceMappingsForEnvironments(teamParam, type);
            } else if (type.equals("Environment Template")) {
                result = getResourceMappingsForEnvironmentTemplates(teamParam, type);
            } else if (type.equals("Vault AppRole")) {
                result = getResourceMappingsForVaultAppRoles(teamParam, type);
            } else {
                // Every other type goes through the generic factory switch, which throws for names
                // it does not know.
                result = getTeamSpaceResourceMappingsForTypeInternal(teamParam, type);
            }

        }

        return result;
    }

    /**
     * Get the list of teams for the current user.
     * If someone does not belong to any team then it will return an empty list.
     */
    @Deprecated
    @GET
    @Path("/getTeamsForCurrentUser")
    @Produces("application/json")
    public JSONArray getTeamsForCurrentUser() throws Exception {
        // Only teams of the current thread user are listed; each entry carries only id and name.
        SecurityUser user = UserLookup.getUser();
        JSONArray result = new JSONArray();
        List<TeamSpace> teams = getTeamFactory().getAllTeamsForUser(user);
        for (TeamSpace team : teams) {
            JSONObject mappedTeams = new JSONObject();
            mappedTeams.put("id", team.getId());
            mappedTeams.put("name", team.getName());
            result.put(mappedTeams);
        }
        return result;
    }

    /**
     * Returns the top-level Resources mapped to the Team.
     */
    private JSONArray getResourceMappingsForResources(TeamParam teamParam, String type, UUID parentId) throws Exception {
        // Only top-level resources are listed, each with its roles attached under resourceRoles.
        JSONArray result = new JSONArray();
        ResourceRoleResource roleRes = new ResourceRoleResource();
        SecurityResourceResource resres = new SecurityResourceResource();
        // The keys are the team's mapped security resources and the values are the roles under
        // which each one is mapped.
        Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> map = getResourceFactory().getMappedSecurityResources(teamParam);

        List<String> securityIds = getSecurityResourceIds(map.keySet());
        // The domain Resource objects are loaded in one call from the security ids, rather than
        // one lookup per key.
        List<Resource> resources = getResourceFactory().getResourcesForSecurityResources(securityIds);

        for (Resource resource : resources) {
            // Do not include child resources
            if (resource.getResourceTemplate() == null) {
                // Resources with a resource template are skipped by the check above, so only
                // top-level resources become entries.
                JSONObject entry = resres.toJSON(resource.getSecurityResource());
                // The leading character of the path is removed, so a path "/web/db" is shown as
                // "web/db".
                entry.put("name", resource.getPath().substring(1));
                // The entry is added before resourceRoles is set; because the array holds a
                // reference, the later put still appears in the output.
                result.put(entry);
                // The roles come from the original map by the resource's security resource; when
                // nothing is found, the entry is sent without a resourceRoles key.
                Set<SecurityResourceRole> roles = map.get(resource.getSecurityResource());
                if (roles != null) {
                    entry.put("resourceRoles", roleRes.toJSON(roles, new JSONOutputFormatter[]{JSONOutputType.BASIC}));
                }
            }
        }
        return result;
    }

    /**
     * Returns the Environments mapped to the Team organized by application name.
     */
    private JSONArray getResourceMappingsForEnvironments(TeamParam teamParam, String type) throws Exception {
        JSONArray result = new JSONArray();
        Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> roleMapping =
            FactoryLookup.getEnvironmentFactory().getMappedSecurityResources(teamParam);
        List<String> securityIds = getSecurityResourceIds(roleMapping.keySet());
        // Environments are loaded in bulk from the ids of the mapped security resources.
        List<Environment> environments = getEnvironmentFactory().getEnvironmentsBySecurityResources(securityIds);
        // This groups environment JSON by application name; applications that share a name end up
        // in one group.
        Map<String, JSONArray> applicationMappings = new HashMap<>();

        // Group the environments by their applicationName.
        // Key = applicationName. Value = JSON containing name of app and Env which has resources and roles mapped to it that
        // belong to this team.
        for (Environment env : environments) {
            // The roles passed in are the ones this team has for that environment's security
            // resource.
            JSONObject mappingJson = getChildSecurityObjectJson(env.getSecurityResource(), roleMapping.get(env.getSecurityResource()));

            // Example: environments Dev and Prod of application Shop become one entry {name:
            // "Shop", children: [Dev, Prod]}.
            if (applicationMappings.containsKey(env.getApplication().getName())) {
                applicationMappings.get(env.getApplication().getName()).put(mappingJson);
            } else {
                JSONArray envJsonArray = new JSONArray();
                envJsonArray.put(mappingJson);
                applicationMappings.put(env.getApplication().getName(), envJsonArray);
            }
        }

        // Create new JSON array to send to the UI.
        // Each application is an individual entry and the environments are contained as children.
        for (String appName : applicationMappings.keySet()) {
            // The order of applications follows HashMap iteration, so it is not sorted.
            JSONObject entry = new JSONObject();
            entry.put("name", appName);
            entry.put("children", applicationMappings.get(appName));
            result.put(entry);
        }
        return result;
    }

    /**
     * Returns the Environment Templates mapped to the Team organized by application template name.
     */
    private JSONArray getResourceMappingsForEnvironmentTemplates(TeamParam teamParam, String type) throws Exception {
        JSONArray result = new JSONArray();
        Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> roleMapping =
            FactoryLookup.getEnvironmentTemplateFactory().getMappedSecurityResources(teamParam);
        Map<String, JSONArray> appTemplateMappings = new HashMap<>();

        List<String> securityIds = getSecurityResourceIds(roleMapping.keySet());
        Set<EnvironmentTemplate> envTemplates =
            FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplatesBySecurityResources(securityIds);
        // Group the environment templates by their applicationTemplateName.
        // Key = applicationTemplateName. Value = JSON containing name of app template and Env which has resources and
        // roles mapped to it that belong to this team.
        for (EnvironmentTemplate envTemplate : envTemplates) {
            ApplicationTemplate applicationTemplate = envTemplate.getApplicationTemplate();
            // Each environment template becomes a leaf with hasChildren false, under its
            // application template's entry.
            JSONObject mappingJson = getChildSecurityObjectJson(envTemplate.getSecurityResource(), roleMapping.get(envTemplate.getSecurityResource()));

            // Templates whose application templates share a name are merged into the same children
            // array.
            if (appTemplateMappings.containsKey(applicationTemplate.getName())) {
                appTemplateMappings.get(applicationTemplate.getName()).put(mappingJson);
            } else {
                JSONArray envJsonArray = new JSONArray();
                envJsonArray.put(mappingJson);
                appTemplateMappings.put(applicationTemplate.getName(), envJsonArray);
            }
        }

        // Create new JSON array to send to the UI.
        // Each app template is an individual entry and the env templates are contained as children.
        for (String appTempName : appTemplateMappings.keySet()) {
            // The application template entries come out in HashMap iteration order.
            JSONObject entry = new JSONObject();
            entry.put("name", appTempName);
            entry.put("children", appTemplateMappings.get(appTempName));
            result.put(entry);
        }
        return result;
    }

    /**
     * Returns the team's Vault app role mappings in the generic format, with each name prefixed by
     * its secret store's name.
     */
    private JSONArray getResourceMappingsForVaultAppRoles(TeamParam teamParam, String type) throws Exception {
        VaultAppRoleFactory vaultAppRoleFactory = FactoryLookup.getVaultAppRoleFactory();

        // The generic mapping already supplies id, name and resourceRoles; this method only
        // rewrites names.
        JSONArray result = getTeamSpaceResourceMappingsForTypeInternal(teamParam, type);

        // The list holds the same JSONObject instances as the array, so editing them changes the
        // returned result.
        List<JSONObject> resultList = JSONUtilities.convertJSONArrayToList(result);

        // Entries without an id are skipped, so only real security resource ids are sent to the
        // bulk lookup.
        List<String> securityIds = resultList
                .stream()
                .filter(o -> o.has("id"))
                .map(o -> JSONUtilities.getStringFromJsonObject(o, "id"))
                .collect(Collectors.toList());

        Set<VaultAppRole> appRoles = vaultAppRoleFactory.getVaultAppRolesForSecurityResources(securityIds);

        // Collectors.toMap throws IllegalStateException if two app roles have the same security
        // resource id.
        Map<String, VaultAppRole> sec2Role = appRoles.stream()
                .collect(Collectors.toMap(VaultAppRole::getSecurityResourceId, Function.identity()));

        // Prefix each app role name with the name of its secret store
        for (JSONObject obj : resultList) {
            String resId = JSONUtilities.getStringFromJsonObject(obj, "id");
            String resName = JSONUtilities.getStringFromJsonObject(obj, "name");
            VaultAppRole appRole = sec2Role.get(resId);
            // An entry with no id, no name or no matching app role keeps its original name.
            if (resId != null && resName != null && appRole != null) {
                VaultSecretStore store = appRole.getVaultSecretStore();
                // Example: app role "deploy" in store "store1" is renamed "store1/deploy".
                obj.put("name", store.getName() + "/" + resName);
            }
        }

        return result;
    }

    /**
     * Get a JSON Representation of a child-like security object to be used by the teams page.
     *
     * Example of returned JSON Representation:
     * {
     *     "hasChildren" : false,
     *     "resource" : {
     *          "id" : "UUID Here",
     *          "name" : "Resource Name Here",
     *          ...
     *      },
     *     "resourceRoles" : [
     *          {
     *              "id" : "UUID Here",
     *              "name" : "Resource Roles Name Here",
     *              ...
     *          }
     *      ]
     * }
     *
     * @return JSONObject
     */
    private JSONObject getChildSecurityObjectJson(com.torrotix.security.SecurityResource secResource, Collection<SecurityResourceRole> secResourceRoles) throws Exception {
        // The layout is fixed for the team page's tree grid: one resource, its role list and a
        // leaf flag.
        JSONObject result = new JSONObject();
        JSONArray resourceRoles = new JSONArray();
        // Each role is converted with its own new ResourceRoleResource; if the collection is
        // empty, resourceRoles is an empty array.
        for (SecurityResourceRole resourceRole : secResourceRoles) {
            resourceRoles.put(new ResourceRoleResource().toJSON(resourceRole));
        }
        result.put("resource", new SecurityResourceResource().toJSON(secResource));
        result.put("resourceRoles", resourceRoles);

        // Marks the entry as a leaf for the tree-grid table.
        result.put("hasChildren", false);
        return result;
    }

    /**
     * Get unmapped resources available to the given team.
     * Optional name filter allows you to just return resources that match part of the name.
     * If the user can not manage security and does not have the manage teams action,
     * an empty list will be returned.
     *
     * @param teamParam the team
     * @param type the resource type
     * @return the unmapped resources
     */
    @GET
    @Path("/team/{team}/unmappedResources/{type}")
    @Produces("application/json")
    public JSONArray getTeamUnmappedResources(@PathParam("team") TeamParam teamParam, @PathParam("type") String type, @QueryParam("name") String filterString) throws Exception {
        // Runs the role-specific variant with a null role, so at its permission check allowedRoles
        // is asked whether it contains null.
        return getTeamUnmappedResources(teamParam, type, null, filterString);
    }

    /**
     * Keeps the collection's iteration order so ids line up with the order of the input; the list
     * is sized in advance to avoid regrowth.
     */
    private List<String> getSecurityResourceIds(Collection<com.torrotix.security.SecurityResource> secReses) {
        List<String> result = new ArrayList<>(secReses.size());
        for (com.torrotix.security.SecurityResource res : secReses) {
            result.add(res.getId());
        }
        return result;
    }

    /**
     * Get unmapped resources available to the given team and role.
     * Optional name filter allows you to just return resources that match part of the name.
     * If the user can not manage security and does not have the manage teams action for the role,
     * an empty list will be returned.
     *
     * @param teamParam the team space
     * @param type the resource type
     * @param resourceRoleParam the role
     * @param filterString the name filter
     * @return the unmapped resources
     */
    @GET
    @Path("/team/{team}/unmappedResources/{type}/{role}")
    @Produces("application/json")
    public JSONArray getTeamUnmappedResources(@PathParam("team") TeamParam teamParam, @PathParam("type") String type, @PathParam("role") ResourceRoleParam resourceRoleParam, @QueryParam("name") String filterString) throws Exception {
        // This stays empty when the permission check fails, and in that case it is returned
        // unchanged.
        JSONArray result = new JSONArray();
        SecurityResourceRole role = null;
        // The role is optional, so it is unwrapped only when the path supplied one.
        if (resourceRoleParam != null) {
            role = resourceRoleParam.getValue();
        }
        SecurityHelper helper = new SecurityHelper();
        SecurityResourceType resourceType = FactoryLookup.getResourceTypeFactory().getResourceTypeByName(type);
        // Permission here depends on the type's manage-teams action, not on a create action.
        Action manageTeams = resourceType.getManageTeamsAction();
        // This set holds the resource roles in which the current user has manage-teams; the
        // requested role must be one of them unless the user manages security.
        Set<SecurityResourceRole> allowedRoles = getResourceRoleFactory().getSecurityResourceRolesWhereUserHasAction(manageTeams);
        if (helper.canUserManageSecurity() || allowedRoles.contains(role)) {
            if (type.equals("Resource")) {
                // Unmapped lookups take the team, role and name filter, so the factory can narrow
                // the candidates.
                List<com.torrotix.security.SecurityResource> secRes =
                    FactoryLookup.getResourceFactory().getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString);

                List<String> securityIds = getSecurityResourceIds(secRes);
                List<Resource> resources = getResourceFactory().getResourcesForSecurityResources(securityIds);

                for (Resource resource : resources) {
                    // Do not include child resource
                    if (resource.getResourceTemplate() == null) {
                        // As in the mapped listing, only resources without a resource template are
                        // shown, named by their path minus its first character.
                        JSONObject entry = new SecurityResourceResource().toJSON(resource.getSecurityResource());
                        entry.put("name", resource.getPath().substring(1));
                        result.put(entry);
                    }
                }

            } else if (type.equals("Environment")) {
                List<com.torrotix.security.SecurityResource> secRes =
                    FactoryLookup.getEnvironmentFactory().getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString);

                List<String> securityIds = getSecurityResourceIds(secRes);
                List<Environment> environments =
                    getEnvironmentFactory().getEnvironmentsBySecurityResources(securityIds);

                for (Environment environment : environments) {
                    JSONObject entry = new SecurityResourceResource().toJSON(environment.getSecurityResource());
                    // Example: environment "Dev" of application "Shop" is named "Shop/Dev", so
                    // environments from different applications can be told apart.
                    String name = environment.getApplication().getName() + "/" + entry.getString("name");
                    entry.put("name", name);
                    result.put(entry);
                }

            } else if (type.equals("Environment Template")) {
                // Must run system admin to get unmapped resources beyond that of which the current user is a member
                SecurityUser currentUser = UserLookup.getUser();
                // The user swap must stay inside try/finally; without it, an exception would leave
                // the thread running as the system user.
                try {
                    // The elevated user is in effect for the unmapped lookup and for loading the
                    // templates.
                    UserLookup.setUser(UserLookup.getSystemUser());
                    List<com.torrotix.security.SecurityResource> secRes =
                        FactoryLookup.getEnvironmentTemplateFactory().getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString);

                    List<String> securityIds = getSecurityResourceIds(secRes);
                    Set<EnvironmentTemplate> environmentTemplates =
                        FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplatesBySecurityResources(securityIds);

                    for (EnvironmentTemplate envTemplate : environmentTemplates) {
                        ApplicationTemplate applicationTemplate = envTemplate.getApplicationTemplate();
                        // Templates that are themselves marked deleted, or whose application
                        // template is, are left out.
                        if (envTemplate.getPersistenceData().isDeleted() || applicationTemplate.getPersistenceData().isDeleted()) {
                            continue;
                        }
                        JSONObject entry = new SecurityResourceResource().toJSON(envTemplate.getSecurityResource());
                        // Example: template "QA" of application template "Base" is named
                        // "Base/QA".
                        String name = applicationTemplate.getName() + "/" + entry.getString("name");
                        entry.put("name", name);
                        result.put(entry);
                    }
                } finally {
                    // Restores the caller even when the lookup throws, so later permission checks
                    // on this thread use the real user.
                    UserLookup.setUser(currentUser);
                }
            } else if (type.equals("Vault AppRole")) {
                // The Vault branch raises permissions through a callback rather than a manual
                // swap, and the array the callback builds becomes the result.
                result = UserLookup.doAsSystemUser(() -> {
                    JSONArray jsonArray = new JSONArray();

                    VaultAppRoleFactory arFactory = FactoryLookup.getVaultAppRoleFactory();

                    // Only ids are kept from the unmapped security resources, to feed the bulk app
                    // role lookup.
                    List<String> resourceIds = arFactory
                            .getUnmappedSecurityResources(teamParam, resourceRoleParam, filterString)
                            .stream()
                            .map(secRes -> secRes.getId())
                            .collect(Collectors.toList());

                    Set<VaultAppRole> appRoles = arFactory.getVaultAppRolesForSecurityResources(resourceIds);

                    for (VaultAppRole r : appRoles) {
                        VaultSecretStore vss = r.getVaultSecretStore();
                        String vssName = vss.getName();
                        JSONObject obj = new SecurityResourceResource().toJSON(r.getSecurityResource());
                        // Each name is prefixed with its secret store's name, matching the mapped
                        // view, for example "store1/deploy".
                        obj.put("name", vssName + "/" + obj.getString("name"));
                        jsonArray.put(obj);
                    }

                    return jsonArray;
                });
            } else {
                // Other types are resolved by the factory switch and fetched as the system user.
                result = getTeamUnmappedResourcesInternal(teamParam, type, resourceRoleParam, filterString);
            }
        }
        return result;
    }

    /**
     * Get all processes that require a required role.
     *
     * @return JSONObject with component and application processes keys containing jsonArrays of process
     * names that utilize the required role.
     */
    @GET
    @Path("/role/{roleId}/processes")
    @Produces("application/json")
    public JSONObject getProcessesUsingRole(@PathParam("roleId") RoleParam roleParam) throws JSONException {
        // Both keys are always present; when no process needs the role, each holds an empty list.
        JSONObject result = new JSONObject();

        Role role = roleParam.getValue();
        // Matches version-controlled records whose process required-role metadata has
        // requiredRoleId equal to this role's id.
        RecordMetadataCondition condition = new RecordMetadataCondition(ProcessRequiredRoleMetadataGenerator.class,
                "requiredRoleId",
                role.getId(),
                RecordMetadataCondition.MetadataComparison.EQ);
        // Only the latest version of each record is searched, so older versions that used the role
        // are not reported.
        List<Persistent> processes = VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(condition);

        List<String> affectedComponentProcesses = new ArrayList<>();
        List<String> affectedApplicationProcesses = new ArrayList<>();

        for (Persistent p : processes) {
            // The cast assumes every matching record is a PersistentProcess; matches that are
            // neither component nor application processes are ignored.
            PersistentProcess process = (PersistentProcess) p;
            if (process instanceof ComponentProcess) {
                affectedComponentProcesses.add(process.getName());
            } else if (process instanceof ApplicationProcess) {
                affectedApplicationProcesses.add(process.getName());
            }
        }

        // Names are listed in the order the session returned them, and duplicate names are not
        // merged.
        result.put("componentProcesses", affectedComponentProcesses);
        result.put("applicationProcesses", affectedApplicationProcesses);

        return result;
    }

    /**
     * Looked up on every call instead of cached, so each request gets what FactoryLookup currently
     * returns.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    /**
     * Returns all mapped resources of this type for the indicated team.
     */
    private JSONArray getTeamSpaceResourceMappingsForTypeInternal(TeamParam teamParam, String type) throws Exception {
        // Each mapped security resource gives one BASIC-format object carrying its roles, in
        // HashMap iteration order.
        JSONArray result = new JSONArray();
        Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> map = new HashMap<>();
        SecurableFactory fact = null;
        // List all the object for an object type (ex: Agent).
        fact = getSecurableFactoryByResourceName(type);
        // Unknown type names fail here with a TranslatableException from the factory switch.
        map = fact.getMappedSecurityResources(teamParam);
        SecurityResourceResource resres = new SecurityResourceResource();
        ResourceRoleResource roleRes = new ResourceRoleResource();

        for (Map.Entry<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> ent : map.entrySet()) {
            com.torrotix.security.SecurityResource secRes = ent.getKey();
            Set<SecurityResourceRole> roles = ent.getValue();
            // The BASIC formatter is used for both the resource and its roles, giving a compact
            // entry.
            JSONObject obj = resres.toJSON(secRes, JSONOutputType.BASIC);
            result.put(obj);
            // The object is already in the result array, so this put still shows up in the output.
            obj.put("resourceRoles", roleRes.toJSON(roles, new JSONOutputFormatter[]{JSONOutputType.BASIC}));
        }
        return result;
    }

    /**
     * Get the unmapped resources of this type for the indicated team.
     */
    private JSONArray getTeamUnmappedResourcesInternal(TeamParam teamParam, String type, ResourceRoleParam resRoleParam, String filterString) throws Exception {
        List<com.torrotix.security.SecurityResource> resources = new ArrayList<>();
        // The factory is resolved before the user swap, so an unknown type fails while the real
        // user is still set.
        SecurableFactory fact = getSecurableFactoryByResourceName(type);
        // Must run system admin to get unmapped resources beyond that of which the current user is a member
        SecurityUser currentUser = UserLookup.getUser();
        // The lookup runs as the system user so the results are not limited to objects the current
        // user can see.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            resources = fact.getUnmappedSecurityResources(teamParam, resRoleParam, filterString);
        } finally {
            // The original user is restored whether or not the lookup threw.
            UserLookup.setUser(currentUser);
        }
        // An empty formatter array means SecurityResourceResource uses its default JSON shape for
        // each resource.
        return new SecurityResourceResource().toJSON(resources, new JSONOutputFormatter[0]);
    }

    /**
     * Get the secureable factory for the given resource type.
     */
    private SecurableFactory getSecurableFactoryByResourceName(String type) {
        // Maps each exact, case-sensitive display name to the factory that can list its mapped and
        // unmapped security resources.
        SecurableFactory fact;
        switch (type) {
            case "Agent":
                fact = FactoryLookup.getAgentFactory();
                break;
            case "Agent Pool":
                fact = FactoryLookup.getAgentPoolFactory();
                break;
            case "Agent Relay":
                fact = FactoryLookup.getRelayFactory();
                break;
            case "Application":
                fact = FactoryLookup.getApplicationFactory();
                break;
            case "Application Template":
                fact = FactoryLookup.getApplicationTemplateFactory();
                break;
            case "Environment Template":
                fact = FactoryLookup.getEnvironmentTemplateFactory();
                break;
            case "Component":
                fact = FactoryLookup.getComponentFactory();
                break;
            case "Component Template":
                fact = FactoryLookup.getComponentTemplateFactory();
                break;
            case "Environment":
                fact = FactoryLookup.getEnvironmentFactory();
                break;
            case "Process":
                fact = FactoryLookup.getProcessFactory();
                break;
            case "Cloud Connection":
                fact = FactoryLookup.getVirtualResourceFactory();
                break;
            case "Resource Template":
                fact = FactoryLookup.getResourceTemplateFactory();
                break;
            case "Agent Configuration Template":
                fact = FactoryLookup.getAgentConfigurationTemplateFactory();
                break;
            case "External Approval":
                fact = FactoryLookup.getExternalApprovalFactory();
                break;
            case "Post Processing Script":
                fact = FactoryLookup.getPostProcessingScriptFactory();
                break;
            case "Webhook Template":
                fact = FactoryLookup.getWebhookTemplateFactory();
                break;
            case "Secret Store":
                fact = FactoryLookup.getSecretStoreFactory();
                break;
            case "Vault AppRole":
                fact = FactoryLookup.getVaultAppRoleFactory();
                break;
            // A name not listed above, such as a different casing of "Agent", ends the request
            // with an error.
            default:
                throw new TranslatableException("Unknown type: %s", type);
        }
        return fact;
    }

    /**
     * Resolved through FactoryLookup on every call, like the other factory getters.
     */
    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }

    /**
     * Gives the factory used to find the roles in which the current user holds the manage-teams
     * action.
     */
    private ResourceRoleFactory getResourceRoleFactory() {
        return FactoryLookup.getResourceRoleFactory();
    }
}
