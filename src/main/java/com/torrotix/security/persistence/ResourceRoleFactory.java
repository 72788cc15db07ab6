/*
 * Manages SecurityResourceRole entities. Creation and deletion are both guarded by a
 * manage-security permission check and write an audit entry for each outcome. Lookups go by id,
 * name and resource type, and other queries find the roles through which the current user holds
 * given actions. Deletion never removes a row: it stamps ghostedDate, and every query treats
 * ghostedDate equal to 0 as active. Before a role is ghosted, ResourceTeamMappingsFactory is asked
 * whether anything still references it. The permission queries merge grants made to the user's
 * groups with grants made to the user directly.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class ResourceRoleFactory extends BaseFactory {

    /**
     * Collaborator consulted on delete so that a role still referenced by mappings, tasks or
     * notifications is not ghosted.
     */
    private final ResourceTeamMappingsFactory resourceTeamMappingsFactory;

    public ResourceRoleFactory(ResourceTeamMappingsFactory resourceTeamMappingsFactory) {
        this.resourceTeamMappingsFactory = resourceTeamMappingsFactory;
        // Throws NullPointerException when no collaborator is given, so the problem shows up at
        // construction rather than at a later delete.
        Objects.requireNonNull(resourceTeamMappingsFactory);

    }

    public SecurityResourceRole createResourceRole(SecurityResourceType resourceType, String name) throws AirSecurityException {
        // The permission check runs before argument validation, so an unauthorized caller always
        // gets a Failure audit entry and the original AirSecurityException, whatever the
        // arguments.
        try {
            SecurityHelper securityHelper = new SecurityHelper();
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityResourceRole.class, name, null);
            throw e;
        }

        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }


        // The duplicate check goes by name alone among non-ghosted roles. A name used by a role of
        // any resource type blocks creation, while the name of a ghosted role may be reused.
        if (resourceRoleExists(name)) {
            throw new AirSecurityException("ResourceType '%s' already exists", name);
        }

        SecurityResourceRole resourceRole = new SecurityResourceRole(resourceType, name);
        getSession().save(resourceRole);
        // The Success audit entry is written after save so it can record the id assigned to the
        // new role.
        SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityResourceRole.class, name, resourceRole.getId());
        return resourceRole;
    }

    public void deleteResourceRole(SecurityResourceRole resourceRole) throws AirSecurityException {
        try {
            SecurityHelper securityHelper = new SecurityHelper();
            securityHelper.assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityResourceRole.class,
                resourceRole != null ? resourceRole.getName() : null,
                resourceRole != null ? resourceRole.getId() : null);
            throw e;
        }

        if (resourceRole == null) {
            throw new NullPointerException("ResourceRole was null");
        }
        // The in-use check covers team mappings on live resources, open tasks and notification
        // entries tied to this role; any hit aborts the delete before ghostedDate changes.
        if (resourceTeamMappingsFactory.hasActiveResourceTeamMappingsBySecurityResourceRole(resourceRole)) {
            throw new TranslatableException("This type is currently in use by a resource and cannot be deleted");
        }
        // Soft delete: ghostedDate becomes the current time in milliseconds, which is nonzero, so
        // filters on ghostedDate = 0 stop returning the role while its row remains.
        resourceRole.setGhostedDate(new Date().getTime());
        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
    }

    public List<SecurityResourceRole> getAllResourceRoles() {
        // This overload includes ghosted roles.
        return getAllResourceRoles(false);
    }

    @SuppressWarnings("unchecked")
    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted) {
        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        if (excludeGhosted) {
            // Active roles have ghostedDate 0; ghosted ones carry their deletion time instead.
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        List<SecurityResourceRole> results = criteria.list();
        // Results are sorted in memory with NamedComparator after the fetch, so the database order
        // plays no part.
        Collections.sort(results, new NamedComparator());

        return results;
    }

    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType) {
        return getAllResourceRolesForResourceType(resourceType, false);
    }

    @SuppressWarnings("unchecked")
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType,
                                                                         boolean excludeGhosted) {
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }

        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // Criteria restrictions combine with AND, so with excludeGhosted this returns only the
        // active roles of this resource type.
        criteria.add(Restrictions.eq("resourceType", resourceType));

        List<SecurityResourceRole> results = criteria.list();
        Collections.sort(results, new NamedComparator());

        return results;
    }

    public SecurityResourceRole getResourceRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("Id is required.");
        }
        return getSession().get(SecurityResourceRole.class, id);
    }

    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, String name) {
        return getResourceRoleByName(resourceType, name, true);
    }

    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, String name, boolean excludeGhosted) {
        if (resourceType == null) {
            throw new NullPointerException("Resource type is required.");
        }

        if (name == null) {
            throw new NullPointerException("Name is required.");
        }


        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("resourceType", resourceType));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        // At most one row is fetched, so uniqueResult yields null when nothing matches and the
        // first role otherwise.
        criteria.setMaxResults(1);

        return (SecurityResourceRole) criteria.uniqueResult();
    }

    @Deprecated()
    public SecurityResourceRole getResourceRoleByName(String name) {
        // This overload skips ghosted roles by default.
        return getResourceRoleByName(name, true);
    }

    @Deprecated
    public SecurityResourceRole getResourceRoleByName(String name, boolean excludeGhosted) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }


        Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
        criteria.add(Restrictions.eq("name", name));
        if (excludeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        criteria.setMaxResults(1);

        return (SecurityResourceRole) criteria.uniqueResult();
    }

    public boolean resourceRoleExists(String name) {
        return resourceRoleExists(name, true);
    }

    /**
     * True when getResourceRoleByName finds any role with this name, optionally ignoring ghosted
     * ones; no resource type is considered.
     */
    public boolean resourceRoleExists(String name, boolean excludeGhosted) {
        // use it to check if this resource role exists
        boolean result = false;
        SecurityResourceRole resourceRole = null;
        resourceRole = getResourceRoleByName(name, excludeGhosted);
        if (resourceRole != null) {
            result = true;
        }
        return result;
    }

    /**
     * Get all resource roles through which the current user has been granted the action
     * in any team, including a null role (a role that allows permission for global resources).
     *
     * @param action The action in question
     * @return Set of resource roles where the user has action
     */
    public Set<SecurityResourceRole> getSecurityResourceRolesWhereUserHasAction(Action action) {
        // The user comes from UserLookup rather than a parameter, so the result always concerns
        // the current user.
        SecurityUser user = UserLookup.getUser();
        // Group grants: a RoleAction matches when its role is assigned to a group in some team and
        // the user is a member of that group. The left outer join keeps RoleActions that have no
        // resource role, and these come back as a null element in the result.
        Query<SecurityResourceRole> groupQuery = getSession()
                .createQuery("select role " +
                        "from RoleAction ra " +
                        " left outer join ra.resourceRole role, " +
                        "GroupRoleForTeam grft " +
                        " join grft.group g " +
                        "where grft.role = ra.role " +
                        "and ra.action = :action " +
                        "and (role is null or role.ghostedDate = :zero) " +
                        "and :user in elements(g.users)", SecurityResourceRole.class);
        groupQuery.setParameter("user", user);
        groupQuery.setParameter("action", action);
        groupQuery.setParameter("zero", 0L);


        // Direct grants: the same match, but against roles assigned to the user personally in a
        // team.
        Query<SecurityResourceRole> userQuery = getSession()
                .createQuery("select role " +
                        "from RoleAction ra " +
                        " left outer join ra.resourceRole role, " +
                        "UserRoleForTeam urft " +
                        "where urft.role = ra.role " +
                        "and ra.action = :action " +
                        "and (role is null or role.ghostedDate = :zero) " +
                        "and urft.user = :user", SecurityResourceRole.class);
        userQuery.setParameter("user", user);
        userQuery.setParameter("action", action);
        userQuery.setParameter("zero", 0L);


        // The HashSet merges both lists and drops a role that was granted through both paths.
        Set<SecurityResourceRole> resourceRoles = new HashSet<>();
        resourceRoles.addAll(groupQuery.list());
        resourceRoles.addAll(userQuery.list());
        return resourceRoles;
    }

    public Set<SecurityResourceRole> getSecurityResourceRolesWhereUserHasSomeActionForAllTeams(Set<Action> actions,
            Set<TeamSpace> teamSpaces) {
        // Null or empty inputs return an empty set without querying, since with no actions or no
        // teams no role can qualify.
        if (actions == null || actions.isEmpty() || teamSpaces == null || teamSpaces.isEmpty()) {
            return Collections.emptySet();
        }
        SecurityUser user = UserLookup.getUser();
        // Maps each role to the teams in which the user holds at least one of the actions through
        // it, accumulated across all actions.
        Map<SecurityResourceRole, Set<TeamSpace>> rolesToTeams = new HashMap<>();

        ArrayList<TeamSpace> teamList = new ArrayList<>(teamSpaces);
        // A role qualifies when its team set is as large as teamSpaces. Every recorded team passed
        // the :teams filter, so equal size means every requested team is covered. Example: for
        // teams {A, B} and actions {read, write}, role R granting read in A and write in B maps to
        // {A, B} and is kept, while role S granting read only in A maps to {A} and is dropped.
        for (Action action : actions) {
            getRolesWhereUserHasActionInSomeTeam(user, action, teamList, rolesToTeams);
        }

        // Verify the user is in a role in ALL teams
        return rolesToTeams.entrySet()
            .stream()
            .filter(ent -> ent.getValue().size() == teamSpaces.size())
            .map(ent -> ent.getKey())
            .collect(Collectors.toSet());

    }

    /**
     * Runs the group query and the direct-grant query for one action over each chunk of teams from
     * ChunkUtil.chunkInClause, binding the chunk as :teams, and adds every (role, team) row to
     * rolesToTeams.
     */
    private void getRolesWhereUserHasActionInSomeTeam(SecurityUser user,
                                                      Action action,
                                                      List<TeamSpace> teamSpaces,
                                                      Map<SecurityResourceRole, Set<TeamSpace>> rolesToTeams) {
        for (List<TeamSpace> chunk : ChunkUtil.chunkInClause(teamSpaces)) {
            Query<Object[]> groupQuery = getSession()
                    .createQuery("select role, grft.teamSpace " +
                            "from RoleAction ra left outer join ra.resourceRole role," +
                            " GroupRoleForTeam grft " +
                            " join grft.group g " +
                            "where grft.role = ra.role " +
                            "and ra.action = :action " +
                            "and (role is null or role.ghostedDate = :zero) " +
                            "and grft.teamSpace in ( :teams ) " +
                            "and :user in elements(g.users)", Object[].class);
            groupQuery.setParameter("user", user);
            groupQuery.setParameter("action", action);
            groupQuery.setParameterList("teams", chunk);
            groupQuery.setParameter("zero", 0L);


            Query<Object[]> userQuery = getSession()
                    .createQuery("select role, urft.teamSpace " +
                            "from RoleAction ra left outer join ra.resourceRole role," +
                            " UserRoleForTeam urft " +
                            "where urft.role = ra.role " +
                            "and ra.action = :action " +
                            "and (role is null or role.ghostedDate = :zero) " +
                            "and urft.teamSpace in ( :teams ) " +
                            "and urft.user = :user", Object[].class);
            userQuery.setParameter("user", user);
            userQuery.setParameter("action", action);
            userQuery.setParameterList("teams", chunk);
            userQuery.setParameter("zero", 0L);

            // Both result lists feed the same shared map, so a team reached through a group and
            // also directly is stored once per role.
            addTeamsWhereUserHasActionResults(groupQuery.list(), rolesToTeams);
            addTeamsWhereUserHasActionResults(userQuery.list(), rolesToTeams);
        }
    }

    private void addTeamsWhereUserHasActionResults(List<Object[]> results,
                                                   Map<SecurityResourceRole, Set<TeamSpace>> rolesToTeams) {
        results.stream().forEach(obj -> addRoleToRoleMap(obj, rolesToTeams));
    }

    /**
     * Each row is [role, teamSpace] in select order. The role may be null from the outer join, and
     * HashMap accepts null as a key.
     */
    private void addRoleToRoleMap(Object[] obj, Map<SecurityResourceRole, Set<TeamSpace>> r2t) {
        TeamSpace ts = (TeamSpace) obj[1];
        SecurityResourceRole role = (SecurityResourceRole) obj[0];
        r2t.computeIfAbsent(role, k -> new HashSet<>()).add(ts);

    }
}
