/*
 * Builds lookup maps for security reports: which actions each role grants under each resource
 * role, which teams hold which resource roles on each resource, and which users and groups fill
 * each role on a team. The object-based methods read through factories. The string-keyed methods
 * run native SQL on the current transaction's Hibernate session and nest the rows by id.
 * getActionMap and getResourceTeamMap produce the inputs that getUsersGroupsActionsMap combines
 * per team and role into action name to member names. Nothing is kept between calls.
 */
package com.torrotix.ds.subsys.report.domain.security_report;

import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

public class SecurityReportHelper {

    /**
     * Returns a new instance on every call, so no state is shared between callers.
     */
    public static SecurityReportHelper getInstance() {
        return new SecurityReportHelper();
    }

    /**
     * Builds a grid over every resource role plus null and every role, holding the actions of that
     * role whose RoleAction uses exactly that resource role and that also appear in allActions.
     * Every pair gets an entry, even when its set is empty, so lookups by a known resource role
     * and role never return null.
     */
    public Map<SecurityResourceRole,Map<Role,Set<Action>>> getActionMap(Set<Action> allActions) {

        List<SecurityResourceRole> resourceRoles = FactoryLookup.getResourceRoleFactory().getAllResourceRoles();
        // The factory's list is changed in place here, so it has to accept add. The null key
        // collects role actions that carry no resource role.
        resourceRoles.add(null); // Might be no resource role
        List<Role> roles = FactoryLookup.getRoleFactory().getAllRoles();

        Map<SecurityResourceRole,Map<Role,Set<Action>>> resourceRolesToRoleActions = new HashMap<>();

        for(SecurityResourceRole resourceRole : resourceRoles) {
            Map<Role,Set<Action>> roleToActions = new HashMap<>();
            for(Role role : roles) {
                Set<Action> actions = new HashSet<>();
                for(RoleAction roleAction : role.getActions()) {
                    SecurityResourceRole actionResourceRole = roleAction.getResourceRole();
                    // The resource roles are compared by identity. A RoleAction counts only for
                    // the very same instance, and for the null entry only when it has no resource
                    // role at all.
                    if(actionResourceRole == resourceRole && allActions.contains(roleAction.getAction())) {
                        actions.add(roleAction.getAction());
                    }
                }
                roleToActions.put(role,actions);
            }
            resourceRolesToRoleActions.put(resourceRole,roleToActions);
        }

        return resourceRolesToRoleActions;

    }

    /**
     * Groups every team mapping of the given type first by resource, then by team, into a list of
     * resource roles. Repeated roles are kept, because a list is used.
     */
    public Map<SecurityResource,Map<TeamSpace,List<SecurityResourceRole>>> getResourceTeamMap(SecurityResourceType type) {

        Map<SecurityResource,Map<TeamSpace,List<SecurityResourceRole>>> teamMappingMap = new HashMap<>();
        List<ResourceForTeam> teamMappingList = FactoryLookup.getResourceTypeFactory().getAllResourceTeamMappingsForType(type);
        for(ResourceForTeam teamMapping : teamMappingList) {
            TeamSpace team = teamMapping.getTeamSpace();
            SecurityResourceRole resourceRole = teamMapping.getResourceRole();
            SecurityResource resource = teamMapping.getResource();

            // There are three cases: a resource not seen yet, a team already listed under the
            // resource, or a new team under a known resource. For example, the mappings (R1,T1,A),
            // (R1,T1,B) and (R1,T2,A) give R1 -> {T1:[A,B], T2:[A]}.
            if(teamMappingMap.get(resource) == null) {
                Map<TeamSpace,List<SecurityResourceRole>> teamRolesMap = new HashMap<>();
                List<SecurityResourceRole> resourceRoleList = new ArrayList<>();
                resourceRoleList.add(resourceRole);
                teamRolesMap.put(team,resourceRoleList);
                teamMappingMap.put(resource,teamRolesMap);
            }
            else if(teamMappingMap.get(resource).containsKey(team)) {
                teamMappingMap.get(resource).get(team).add(resourceRole);
            }
            else {
                List<SecurityResourceRole> resourceRoleList = new ArrayList<>();
                resourceRoleList.add(resourceRole);
                teamMappingMap.get(resource).put(team,resourceRoleList);
            }

        }

        return teamMappingMap;

    }

    /**
     * Returns a list for every action name in allActions, even when it is empty, filled with user
     * display names first and then group names. Each part is deduplicated on its own, so a name
     * used by both a user and a group appears twice. The order within each part is unspecified,
     * because each comes from a HashSet.
     */
    public Map<String,List<String>> getUsersGroupsActionsMap(List<Role> roleList, Set<Action> allActions,
                                          Map<SecurityResourceRole, Map<Role, Set<Action>>> actionMap, Map<TeamSpace, List<SecurityResourceRole>> teamMap) {

        Map<String,List<String>> usersGroupsForActionsMap = new HashMap<>();

        Map<Action,Set<String>> userActionMap = new HashMap<>();
        Map<Action,Set<String>> groupActionMap = new HashMap<>();

        for(Action action : allActions) {
            usersGroupsForActionsMap.put(action.getName(), new ArrayList<>());
            userActionMap.put(action,new HashSet<>());
            groupActionMap.put(action,new HashSet<>());
        }

        for(TeamSpace team : teamMap.keySet()) {
            for(Role role : roleList) {
                for (SecurityResourceRole resourceRole : teamMap.get(team)) {
                    // Every resource role in teamMap must be a key of actionMap, and every role in
                    // roleList must be in its inner map, or this line throws. actionMap must also
                    // be built with the same allActions, so that userActionMap and groupActionMap
                    // have a set for each returned action.
                    Set<Action> actions = actionMap.get(resourceRole).get(role);
                    List<SecurityUser> usersInRole = team.getUsersInRole(role);
                    List<Group> groupsInRole = team.getGroupsInRole(role);
                    for(Action action : actions) {
                        for(SecurityUser user : usersInRole) {
                            userActionMap.get(action).add(user.getDisplayName());
                        }
                        for(Group group : groupsInRole) {
                            groupActionMap.get(action).add(group.getName());
                        }
                    }
                }
            }
        }

        // Merging only after all teams are visited means each name appears once per action within
        // its kind, however many teams or roles grant it.
        for(Action action : allActions) {
            usersGroupsForActionsMap.get(action.getName()).addAll(userActionMap.get(action));
            usersGroupsForActionsMap.get(action.getName()).addAll(groupActionMap.get(action));
        }

        return  usersGroupsForActionsMap;

    }

    /**
     * Returns resource id -> team id -> resource role ids for the given resources. It queries in
     * chunks so the IN list stays bounded. An empty collection runs no query and returns an empty
     * map.
     */
    public Map<String,Map<String,Set<String>>> getResource2Team2ResourceRoleMap(Collection<String> ids) {
        Map<String,Map<String,Set<String>>> resultMap = new HashMap<>();

        Session session = UDTxManagerLookup.get().getSession();

        final String q = "select sec_team_space_id as teamId, "
                + "       sec_resource_id as resourceId, "
                + "       sec_resource_role_id as resRoleId "
                + "from {h-schema}sec_resource_for_team where sec_resource_id in (:ids)";
        NativeQuery<Object[]> query = session.createNativeQuery(q);
        query.addScalar("teamId", StringType.INSTANCE);
        query.addScalar("resourceId", StringType.INSTANCE);
        query.addScalar("resRoleId", StringType.INSTANCE);

        // The copy turns any Collection into a List, so that subList views can be taken without
        // touching the caller's collection.
        List<String> copy = new ArrayList<>(ids);
        while(copy.size() > 0) {
            // process in chunks of 500
            int split = Math.min(copy.size(), ServerConstants.MAX_LIST_QUERY);
            List<String> subList = copy.subList(0, split);
            // Each pass narrows copy to the view past the current chunk. For example, 1200 ids run
            // queries of 500, 500 and 200, and the loop ends once the view is empty.
            copy = copy.subList(split, copy.size());

            // The same query object is reused, and the ids parameter is rebound for each chunk.
            query.setParameterList("ids", subList, StringType.INSTANCE);
            List<Object[]> results = query.list();
            for (Object[] result : results) {
                String teamId = (String) result[0];
                String resourceId = (String) result[1];
                String resRoleId = (String) result[2];

                // computeIfAbsent creates the inner map and set on the first row for a resource or
                // team. The sets drop a resource role repeated for the same pair.
                resultMap.computeIfAbsent(resourceId, k -> new HashMap<>())
                        .computeIfAbsent(teamId, k -> new HashSet<>())
                        .add(resRoleId);
            }
        }

        return resultMap;
    }

    /**
     * Same shape as the id-based overload, but one query selects every mapping whose resource has
     * the given type, with no chunking.
     */
    public Map<String,Map<String,Set<String>>> getResource2Team2ResourceRoleMap(SecurityResourceType type) {
        Map<String,Map<String,Set<String>>> resultMap = new HashMap<>();

        Session session = UDTxManagerLookup.get().getSession();

        final String q = "select srft.sec_team_space_id as teamId, "
                + "       srft.sec_resource_id as resourceId, "
                + "       srft.sec_resource_role_id as resRoleId "
                + "from {h-schema}sec_resource_for_team srft "
                + "join {h-schema}sec_resource sr on sr.id = srft.sec_resource_id "
                + "where sr.sec_resource_type_id = :typeId";
        NativeQuery<Object[]> query = session.createNativeQuery(q);
        query.addScalar("teamId", StringType.INSTANCE);
        query.addScalar("resourceId", StringType.INSTANCE);
        query.addScalar("resRoleId", StringType.INSTANCE);

        query.setParameter("typeId", type.getId(), StringType.INSTANCE);
        List<Object[]> results = query.list();
        for (Object[] result : results) {
            String teamId = (String) result[0];
            String resourceId = (String) result[1];
            String resRoleId = (String) result[2];

            resultMap.computeIfAbsent(resourceId, k -> new HashMap<>())
                    .computeIfAbsent(teamId, k -> new HashSet<>())
                    .add(resRoleId);
        }


        return resultMap;
    }

    /**
     * Returns resource role id -> role id -> action ids, limited to actions of the given resource
     * type. A row whose resource role column is null would be stored under the null key, which
     * HashMap accepts.
     */
    public Map<String,Map<String,Set<String>>> getResourceRole2Role2ActionMap(SecurityResourceType type) {
        Map<String,Map<String,Set<String>>> resultMap = new HashMap<>();

        Session session = UDTxManagerLookup.get().getSession();

        final String q = "select sra.sec_role_id as roleId, "
                + "       sra.sec_action_id as actionId, "
                + "       sra.sec_resource_role_id as resRoleId "
                + "from {h-schema}sec_role_action sra "
                + "join {h-schema}sec_action sa on sa.id = sra.sec_action_id "
                + "where sa.sec_resource_type_id = :typeId ";
        NativeQuery<Object[]> query = session.createNativeQuery(q);
        query.addScalar("roleId", StringType.INSTANCE);
        query.addScalar("actionId", StringType.INSTANCE);
        query.addScalar("resRoleId", StringType.INSTANCE);

        query.setParameter("typeId", type.getId(), StringType.INSTANCE);

        List<Object[]> results = query.list();
        for (Object[] result : results) {
            String roleId = (String) result[0];
            String actionId = (String) result[1];
            String resRoleId = (String) result[2];

            resultMap.computeIfAbsent(resRoleId, k -> new HashMap<>())
                    .computeIfAbsent(roleId, k -> new HashSet<>())
                    .add(actionId);
        }

        return resultMap;
    }

    /**
     * Returns team id -> role id -> names, with users added before groups. The LinkedHashSet keeps
     * that insertion order, so users come first in each set. A user and a group that share a name
     * collapse into one entry.
     */
    public Map<String, Map<String, LinkedHashSet<String>>> getTeam2Role2UserGroupMap() {
        Map<String,Map<String,LinkedHashSet<String>>> resultMap = new HashMap<>();
        Session session = UDTxManagerLookup.get().getSession();

        final String q1 = "select su.name as userName, "
                + "       surot.sec_role_id as roleId, "
                + "       surot.sec_team_space_id as teamId "
                + "from {h-schema}sec_user_role_on_team surot "
                + "join {h-schema}sec_user su on su.id = surot.sec_user_id ";
        NativeQuery<Object[]> q1Query = session.createNativeQuery(q1);
        q1Query.addScalar("userName", StringType.INSTANCE);
        q1Query.addScalar("roleId", StringType.INSTANCE);
        q1Query.addScalar("teamId", StringType.INSTANCE);

        for (Object[] result : q1Query.list()) {
            String userName = (String) result[0];
            String roleId = (String) result[1];
            String teamId = (String) result[2];

            resultMap.computeIfAbsent(teamId, k -> new HashMap<>())
                    .computeIfAbsent(roleId, k -> new LinkedHashSet<>())
                    .add(userName);
        }

        // Group rows are added to the same sets that the user query filled, after all users.
        final String q2 = "select sg.name as groupName, "
                + "       sgrot.sec_role_id as roleId, "
                + "       sgrot.sec_team_space_id as teamId "
                + "from {h-schema}sec_group_role_on_team sgrot "
                + "join {h-schema}sec_group sg on sg.id = sgrot.sec_group_id ";
        NativeQuery<Object[]> q2Query = session.createNativeQuery(q2);
        q2Query.addScalar("groupName", StringType.INSTANCE);
        q2Query.addScalar("roleId", StringType.INSTANCE);
        q2Query.addScalar("teamId", StringType.INSTANCE);

        for (Object[] result : q2Query.list()) {
            String groupName = (String) result[0];
            String roleId = (String) result[1];
            String teamId = (String) result[2];

            resultMap.computeIfAbsent(teamId, k -> new HashMap<>())
                    .computeIfAbsent(roleId, k -> new LinkedHashSet<>())
                    .add(groupName);
        }

        return resultMap;

    }

}
