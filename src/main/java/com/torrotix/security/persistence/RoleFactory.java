/*
 * Manages security roles through the session supplied by the base factory: creating, copying,
 * ghosting and deleting roles, granting and revoking actions on them, and querying which roles a
 * user, group or team holds. Every method that changes data first asks SecurityHelper to assert
 * that the current user can manage security. On refusal it writes a Failure audit entry and
 * rethrows; a successful change writes a Success entry. Role lookups read the UserRoleForTeam and
 * GroupRoleForTeam link rows, project out their role and sort with NamedComparator.
 * getAllRolesForUser stores its result in a per-thread cache that is tied to the current session
 * and cleared by work queued on the transaction manager.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.RoleActionComparator;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class RoleFactory
        extends BaseFactory {

    private static final Logger log = Logger.getLogger(RoleFactory.class);

    /**
     * The supplier is only called inside deleteAllActionsForRole, so the ActionFactory is obtained
     * at each use rather than at construction.
     */
    private final Supplier<ActionFactory> actionFactory;

    public RoleFactory(Supplier<ActionFactory> actionFactory) {
        this.actionFactory = actionFactory;
    }

    // Holder for lists of User's Roles, allowing us to cache rows per-session. This implies that
    // permissions cannot be updated mid-session because this cache is implicitly trusted.
    private class UserRoleListCache {
        /**
         * Holds the session that was current when this cache was built; RoleCache compares it with
         * the current session to detect reuse across sessions.
         */
        Session sess;
        /**
         * Keyed by SecurityUser, so whether a lookup hits depends on that type's equals and
         * hashCode.
         */
        private Map<SecurityUser, List<Role>> cache;

        public UserRoleListCache() {
            this.sess = getSession();
            this.cache = new HashMap<>();
        }

        /**
         * Returns null when the user has no entry, which RoleCache treats as a miss.
         */
        public synchronized List<Role> get(SecurityUser user) {
            return cache.get(user);
        }

        public synchronized void put(SecurityUser user, List<Role> result) {
            cache.put(user, result);
        }
    }

    private class RoleCache {
        /**
         * Each thread gets its own cache, so requests on separate threads never read each other's
         * entries.
         */
        private ThreadLocal<UserRoleListCache> userRoleListCache =
                new ThreadLocal<>();

        /**
         * Builds a fresh cache and installs it for this thread. When a transaction manager exists,
         * it queues finally-work that clears the thread-local, so the cache lives only until that
         * transaction ends. Without a manager the cache stays until a session mismatch replaces
         * it.
         */
        private UserRoleListCache createUserRoleListCache() {
            UserRoleListCache cache = new UserRoleListCache();
            this.userRoleListCache.set(cache);

            TxManager txman = getTxManager();
            if (txman != null) {
                getTxManager().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        userRoleListCache.set(null);
                    }
                });
            }
            return cache;
        }

        /**
         * Creates the thread's cache on first use and replaces it whenever its stored session
         * differs from the current one, so roles read in one session are never served in another.
         * The mismatch is only logged when a transaction manager is present, and the new Exception
         * records the caller's stack.
         */
        private UserRoleListCache getUserRoleListCache() {
            UserRoleListCache cache = this.userRoleListCache.get();
            if (cache == null) {
                cache = createUserRoleListCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (RoleFactory.this.getTxManager() != null) {
                    log.error(
                            "BUG: Cache accessed from 2 different sessions. Invalidating cache.",
                            new Exception());
                }
                cache = createUserRoleListCache();
            }
            return cache;
        }

        public List<Role> getUserRoles(SecurityUser user) {
            List<Role> returned = getUserRoleListCache().get(user);
            // Returns a copy, so a caller can change the list without altering the cached one;
            // null means nothing is cached yet.
            return returned != null ? new ArrayList<Role>(returned) : null;
        }

        public void putUserRoles(SecurityUser user, List<Role> result) {
            // Stores a copy, so later changes to the caller's list do not reach the cache.
            getUserRoleListCache().put(user, new ArrayList<Role>(result));
        }
    }

    private RoleCache roleCache = new RoleCache();

    /**
     * Order of steps: null checks, permission check, duplicate check, save, then the Success
     * audit. A null resourceRole is its own grant, matched by getRoleAction through an isNull
     * restriction.
     */
    public RoleAction addActionToRole(Role role, Action action, SecurityResourceRole resourceRole)
            throws AirSecurityException {

        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        // make sure the current user has permission to add the action
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // Audit entries receive an empty string rather than null when no resource role is
            // given.
            String resRoleName = "";
            if (resourceRole != null) {
                resRoleName = resourceRole.getName();
            }
            SecurityAuditHelper.savePermissionGrantedAuditEntry("Failure",
                    Action.class, action.getName(), action.getId(), role.getName(),
                    action.getResourceType().getName(), resRoleName);

            throw e;
        }

        // make sure the role does not already have the action
        RoleAction roleActionResourceRole = getRoleAction(role, action, resourceRole);
        if (roleActionResourceRole != null) {
            throw new AirSecurityException("Role %s already had Action %s", role.getName(),
                    action.getName());
        }

        roleActionResourceRole = new RoleAction(role, action, resourceRole);
        getSession().save(roleActionResourceRole);

        String resRoleName = "";
        if (resourceRole != null) {
            resRoleName = resourceRole.getName();
        }

        SecurityAuditHelper.savePermissionGrantedAuditEntry("Success",
                Action.class, action.getName(), action.getId(), role.getName(),
                action.getResourceType().getName(), resRoleName);

        return roleActionResourceRole;
    }

    public Role createRole(String name)
            throws AirSecurityException {

        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        // The bounds are inclusive: a 0-character name fails, a 1-character or 255-character name
        // passes, and a 256-character name fails.
        if ((name.length() < 1) || (name.length() > 255)) {
            throw new TranslatableException(
                    "Role names must be between 1 and 255 characters in length");
        }

        // check permission
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The Failure entry has no id because the role has not been saved yet.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Role.class, name, null);
            throw e;
        }

        // check role name
        if (this.roleIsLiving(name)) {
            throw new AirSecurityException("Role '%s' already exists", name);
        }

        Role role = new Role(name);
        getSession().save(role);

        // getId is read after save, so the entry records whatever id the saved role then holds.
        SecurityAuditHelper.saveCreateAuditEntry("Success", Role.class, name, role.getId());
        return role;
    }

    /**
     * Creates the role under the new name and grants it each of oldRole's actions with the same
     * resource role. It therefore needs the same permission as createRole and addActionToRole and
     * writes one audit entry per step. If a grant throws, the earlier saves in this session are
     * not rolled back here.
     */
    public Role copyRole(Role oldRole, String name, String description)
            throws AirSecurityException {
        Role newRole = createRole(name);
        newRole.setDescription(description);
        for(RoleAction roleAction : oldRole.getActions()) {
            addActionToRole(newRole, roleAction.getAction(), roleAction.getResourceRole());
        }
        return newRole;
    }

    public void deleteRole(Role role)
            throws AirSecurityException {
        if (role == null) {
            throw new NullPointerException("Role was null");
        }

        // Roles the security configuration marks as not deletable are refused before the
        // permission check, so no audit entry is written for them.
        if (!SecurityConfiguration.getInstance().isDeletable(role.getId())) {
            throw new AirSecurityException("Role '%s' cannot be deleted from the database.",
                    role.getName());
        }

        // check permission
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Role.class, role.getName(),
                    role.getId());
            throw e;
        }

        // Every RoleAction, UserRoleForTeam and GroupRoleForTeam row that references the role is
        // loaded and deleted one by one through the session. The role itself is deleted last,
        // after all the rows pointing at it.
        Criteria deleteRoleActionResourceRolesCriteria =
                getSession().createCriteria(RoleAction.class);
        deleteRoleActionResourceRolesCriteria.add(Restrictions.eq("role", role));
        List<RoleAction> deleteRoleActionResourceRolesList =
                deleteRoleActionResourceRolesCriteria.list();
        // delete each RoleAction that references the role
        for (RoleAction rarr : deleteRoleActionResourceRolesList) {
            getSession().delete(rarr);
        }

        Criteria deleteUserRoleForTeamsCriteria = getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("role", role));
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();
        // delete each UserRoleForTeam that references the role
        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }

        Criteria deleteGroupRoleForTeamsCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        deleteGroupRoleForTeamsCriteria.add(Restrictions.eq("role", role));
        List<GroupRoleForTeam> deleteGroupRoleForTeamsList = deleteGroupRoleForTeamsCriteria.list();
        // delete each GroupRoleForTeam that references the role
        for (GroupRoleForTeam grft : deleteGroupRoleForTeamsList) {
            getSession().delete(grft);
        }

        getSession().delete(role);

        SecurityAuditHelper.saveDeleteAuditEntry("Success", Role.class, role.getName(), role.getId());
    }

    /**
     * Marks the role as deleted instead of removing it: it strips the role's actions and team
     * assignments but keeps the Role row and stamps ghosted_date with the current time in
     * milliseconds. Queries that filter on ghostedDate equal to 0, such as getAllRoles and
     * getRoleByName, then no longer return it. The change is audited as a delete.
     */
    public void ghostRole(Role role) {
        if (role == null) {
            throw new NullPointerException("Role was null");
        }

        // check permission
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Role.class, role.getName(),
                    role.getId());
            throw e;
        }

        // remove all actions granted to the role
        this.deleteAllActionsForRole(role);

        // Each bulk HQL delete removes all matching rows in one statement, instead of loading and
        // deleting each row as deleteRole does.
        Query<?> deleteUserRoleOnTeam = getSession().createQuery(
                "delete from UserRoleForTeam urft where urft.role = :role");
        deleteUserRoleOnTeam.setParameter("role", role);
        deleteUserRoleOnTeam.executeUpdate();

        Query<?> deleteGroupRoleOnTeam = getSession().createQuery(
                "delete from GroupRoleForTeam grft where grft.role = :role");
        deleteGroupRoleOnTeam.setParameter("role", role);
        deleteGroupRoleOnTeam.executeUpdate();

        long ghostedDate = System.currentTimeMillis();
        Query<?> ghostRoleResource = getSession().createQuery(
                "update Role set ghostedDate = :ghostedDate where id = :id");
        ghostRoleResource.setParameter("ghostedDate", ghostedDate);
        ghostRoleResource.setParameter("id", role.getId());
        ghostRoleResource.executeUpdate();

        // The update statement does not touch the in-memory Role, so the timestamp is also set on
        // the object the caller holds.
        role.setGhostedDate(ghostedDate);

        SecurityAuditHelper.saveDeleteAuditEntry("Success", Role.class, role.getName(), role.getId());
    }

    /**
     * The list is sorted twice, by name in the query and again in memory with NamedComparator, so
     * the final order is the one NamedComparator defines.
     */
    public List<Role> getAllRoles() {
        Criteria criteria = getSession().createCriteria(Role.class);
        criteria.addOrder(Order.asc("name"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());

        return results;
    }

    public Role getRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }

        // The lookup is by primary key; Session.get returns null when no row has this id, and
        // ghosted roles are returned too.
        return getSession().get(Role.class, id);
    }

    public Role getRoleByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        Criteria criteria = getSession().createCriteria(Role.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // setMaxResults(1) stops uniqueResult from failing when several living roles share a name;
        // which of them is returned is then not fixed.
        criteria.setMaxResults(1);

        Role role = (Role) criteria.uniqueResult();

        return role;
    }

    /**
     * Returns one Role per GroupRoleForTeam row, so a role the group holds in two teams appears
     * twice. Ghosted roles are not filtered out.
     */
    public List<Role> getRolesForGroup(Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("group", group));

        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());

        return results;
    }

    /**
     * Ghosted users are rejected. As in getRolesForGroup, a role appears once per team assignment,
     * no ghost filter is applied and the cache is not used.
     */
    public List<Role> getRolesForUser(SecurityUser user) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }

        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("user", user));

        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());

        return results;
    }

    /**
     * Does nothing when the grant is absent, and in that case writes no Success entry. The Failure
     * entry is written only when the permission check fails.
     */
    public void removeActionFromRole(Role role, Action action, SecurityResourceRole resourceRole) {

        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        // make sure the current user has permission to remove the action
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            String resRoleName = "";
            if (resourceRole != null) {
                resRoleName = resourceRole.getName();
            }
            SecurityAuditHelper.savePermissionRevokedAuditEntry("Failure", Action.class,
                    action.getName(), action.getId(), role.getName(),
                    action.getResourceType().getName(), resRoleName);
            throw e;
        }

        // make sure the role has the action
        RoleAction roleActionResourceRole = getRoleAction(role, action, resourceRole);
        if (roleActionResourceRole != null) {
            String resRoleName = "";
            if (resourceRole != null) {
                resRoleName = resourceRole.getName();
            }

            getSession().delete(roleActionResourceRole);

            SecurityAuditHelper.savePermissionRevokedAuditEntry("Success", Action.class,
                    action.getName(), action.getId(), role.getName(),
                    action.getResourceType().getName(), resRoleName);
        }
    }

    /**
     * Goes through getRoleByName, so only non-ghosted roles count; a null name throws
     * NullPointerException.
     */
    public boolean roleExists(String name) {
        boolean result = false;
        Role role = getRoleByName(name);
        if (role != null) {
            result = true;
        }
        return result;
    }

    /**
     * Same lookup as roleExists, plus a check on the returned role's own isGhosted flag.
     */
    public boolean roleIsLiving(String name) {
        boolean result = false;
        Role role = this.getRoleByName(name);
        if ((role != null) && !role.isGhosted()) {
            result = true;
        }
        return result;
    }

    /**
     * Saves a RoleAction and requires a non-null resource role. It throws when no living role
     * has role's name, and that check runs before the permission assertion. Unlike
     * addActionToRole, it writes no audit entry and runs no duplicate check.
     */
    public RoleAction createRoleActionResourceRole(Role role, Action action,
            SecurityResourceRole resourceRole)
            throws AirSecurityException {
        if (role == null) {
            throw new NullPointerException("Role is required.");
        }
        if (action == null) {
            throw new NullPointerException("Action is required.");
        }
        if (resourceRole == null) {
            throw new NullPointerException("ResourceRole is required.");
        }

        if (!this.roleExists(role.getName())) {
            throw new AirSecurityException("Role '%s' does not exist", role.getName());
        }

        new SecurityHelper().assertCurrentUserCanManageSecurity();

        RoleAction roleActionResourceRole = new RoleAction(role, action, resourceRole);
        getSession().save(roleActionResourceRole);

        return roleActionResourceRole;
    }

    /**
     * Runs the same query as getRolesForGroup, with the same per-team repeats and no ghost filter.
     */
    public List<Role> getAllRolesForGroup(Group group) {
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("role"));
        groupCriteria.add(Restrictions.eq("group", group));
        List<Role> groupRoles = groupCriteria.list();
        Collections.sort(groupRoles, new NamedComparator());

        return groupRoles;
    }

    public List<Role> getAllRolesForGroupInTeam(TeamSpace team, Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("teamSpace", team));
        // DISTINCT_ROOT_ENTITY is applied to the projected roles before they are sorted by name.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());

        return results;
    }

    /**
     * Returns the union of the roles given to the user directly and the roles held through any
     * group that contains the user, both limited to non-ghosted roles. Duplicates are kept: a role
     * given directly and through a group appears twice. The first call in a thread's session runs
     * two queries and caches the result. Later calls return a copy of the cached list, so changes
     * made later in the same session are not seen.
     */
    public List<Role> getAllRolesForUser(SecurityUser user) {
        List<Role> userRoles = roleCache.getUserRoles(user);

        if (userRoles == null) {
            // get the User's role-for-teams
            Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
            userCriteria.setProjection(Projections.property("role"));
            // The alias on role lets the r.ghostedDate restriction reach the joined Role.
            userCriteria.createAlias("role", "r");
            userCriteria.add(Restrictions.eq("r.ghostedDate", 0L));
            userCriteria.add(Restrictions.eq("user", user));

            userRoles = userCriteria.list();

            // get the role-for-team for all Groups
            // the user belongs to
            Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
            groupCriteria.setProjection(Projections.property("role"));
            groupCriteria.createAlias("role", "r");
            groupCriteria.add(Restrictions.eq("r.ghostedDate", 0L));
            // Joins from the group to its users and matches by id. For example, a user in two
            // groups that are both granted the same role adds that role twice.
            Criteria groupAlias = groupCriteria.createAlias("group", "g");
            groupAlias.createAlias("g.users", "u");
            groupAlias.add(Restrictions.eq("u.id", user.getId()));

            userRoles.addAll(groupCriteria.list());

            Collections.sort(userRoles, new NamedComparator());

            // The list is cached after sorting, so cache hits come back in the same order.
            this.roleCache.putUserRoles(user, userRoles);
        }

        return userRoles;
    }

    /**
     * This lookup is not cached and has no ghost filter. A HashSet removes duplicates between
     * direct and group roles using Role's equals and hashCode. The set has no order, so its
     * contents are copied to a list and sorted.
     */
    public List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user) {
        // get the User's role-for-teams
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<Role> userResults = criteria.list();
        Set<Role> resultSet = new HashSet<Role>();
        resultSet.addAll(userResults);

        // get the role-for-team for all Groups
        // the user belongs to
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("role"));
        groupCriteria.add(Restrictions.eq("teamSpace", team));

        Criteria groupAlias = groupCriteria.createAlias("group", "g");
        groupAlias.createAlias("g.users", "u");
        groupAlias.add(Restrictions.eq("u.id", user.getId()));

        List<Role> groupResults = groupCriteria.list();
        resultSet.addAll(groupResults);

        List<Role> resultList = new ArrayList<Role>();
        resultList.addAll(resultSet);
        Collections.sort(resultList, new NamedComparator());

        return resultList;
    }

    public List<Role> getAllRolesWithAction(Action action) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        // The distinct projection returns each role once, even when it holds the action under
        // several resource roles.
        criteria.setProjection(Projections.distinct(Projections.property("role")));
        criteria.add(Restrictions.eq("action", action));

        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());

        return results;
    }

    /**
     * A null resourceRole matches only rows whose resourceRole is null, not rows with any resource
     * role.
     */
    public RoleAction getRoleAction(Role role, Action action, SecurityResourceRole resourceRole) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        Criteria criteria = getSession().createCriteria(RoleAction.class);
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("action", action));
        if (resourceRole == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        }
        else {
            criteria.add(Restrictions.eq("resourceRole", resourceRole));
        }
        criteria.setMaxResults(1);

        // Returns null when the role has no such grant; callers use this as the does-not-exist
        // test.
        RoleAction roleActionResourceRole = (RoleAction) criteria.uniqueResult();
        return roleActionResourceRole;
    }

    /**
     * Returns every grant of this action to the role, across all resource roles, ordered by
     * RoleActionComparator.
     */
    public List<RoleAction> getRoleActions(Role role, Action action) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        Criteria criteria = getSession().createCriteria(RoleAction.class);
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("action", action));

        List<RoleAction> list = criteria.list();
        Collections.sort(list, new RoleActionComparator());

        return list;
    }

    /**
     * Loads the role's grants through ActionFactory and deletes each through the session;
     * ghostRole relies on this for its action removal.
     */
    public void deleteAllActionsForRole(Role role)
            throws AirSecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<RoleAction> actions = this.actionFactory.get().getAllActionsForRole(role);
        for (RoleAction action : actions) {
            this.getSession().delete(action);
        }
    }
}
