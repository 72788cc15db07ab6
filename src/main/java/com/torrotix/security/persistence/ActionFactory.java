/*
 * Persists and looks up security actions and answers which actions a group or user holds on a
 * resource type, using Hibernate criteria against the factory's current session. Lookups by name,
 * by name and type, and the per-user action lists go through ActionCache. ActionCache keeps one
 * set of maps per thread, each tied to the session that created it. A map is discarded when the
 * transaction manager runs its finally work or when a different session is seen, so entries are
 * not reused across sessions. Role membership comes from the injected RoleFactory, and roles are
 * queried in batches of at most 500.
 */
package com.torrotix.security.persistence;

import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.RoleActionComparator;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

public class ActionFactory extends BaseFactory {
    private static Logger log = Logger.getLogger(ActionFactory.class);
    /**
     * Source of the group and user role lists that the action queries are built from; required at
     * construction.
     */
    private final RoleFactory roleFactory;

    public ActionFactory(RoleFactory roleFactory) {
        this.roleFactory = roleFactory;

        Objects.requireNonNull(roleFactory); // non-null
    }

    /**
     * Map key for the name-and-type cache. Equality and hashing both use name and type, and a null
     * in either would throw, which the public lookup prevents by rejecting nulls first.
     */
    private class NameAndTypeKey {
        private String name;
        private SecurityResourceType type;

        public NameAndTypeKey(String name, SecurityResourceType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public int hashCode() {
            // Combines the parts as 37*(37*47 + nameHash) + typeHash, consistent with equals
            // comparing both fields.
            int hashCode = 47;
            hashCode = 37 * hashCode + name.hashCode();
            hashCode = 37 * hashCode + type.hashCode();
            return hashCode;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof NameAndTypeKey) {
                NameAndTypeKey key = (NameAndTypeKey) other;
                return this.name.equals(key.name) && this.type.equals(key.type);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Map key for the per-user action lists; equality and hashing defer to SecurityUser and
     * SecurityResourceType.
     */
    private class UserAndTypeKey {
        private SecurityUser user;
        private SecurityResourceType type;

        public UserAndTypeKey(SecurityUser user, SecurityResourceType type) {
            this.user = user;
            this.type = type;
        }

        @Override
        public int hashCode() {
            int hashCode = 47;
            hashCode = 37 * hashCode + user.hashCode();
            hashCode = 37 * hashCode + type.hashCode();
            return hashCode;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof UserAndTypeKey) {
                UserAndTypeKey key = (UserAndTypeKey) other;
                return this.user.equals(key.user) && this.type.equals(key.type);
            }
            else {
                return false;
            }
        }
    }

    /**
     * Holds one thread's name-and-type lookups together with the session that was current when it
     * was built; sess lets ActionCache detect that the session has changed.
     */
    private class ActionByNameAndTypeCache {
        Session sess;
        private Map<NameAndTypeKey, Action> cache;

        public ActionByNameAndTypeCache() {
            sess = getSession();
            cache = new HashMap<>();
        }

        public synchronized Action get(String name, SecurityResourceType type) {
            return cache.get(new NameAndTypeKey(name, type));
        }

        public synchronized void put(String name, SecurityResourceType type, Action act) {
            cache.put(new NameAndTypeKey(name, type), act);
        }
    }

    /**
     * Follows the same pattern as ActionByNameAndTypeCache, but each value is a whole action list
     * for one user and resource type.
     */
    private class ActionByUserAndTypeCache {
        Session sess;
        private Map<UserAndTypeKey, List<Action>> cache;

        public ActionByUserAndTypeCache() {
            sess = getSession();
            cache = new HashMap<>();
        }

        public synchronized List<Action> get(SecurityUser user, SecurityResourceType type) {
            return cache.get(new UserAndTypeKey(user, type));
        }

        public synchronized void put(SecurityUser user, SecurityResourceType type, List<Action> act) {
            cache.put(new UserAndTypeKey(user, type), act);
        }
    }

    /**
     * Keyed by name alone, so its entries are kept apart from the name-and-type map.
     */
    private class ActionByNameCache {
        Session sess;
        private Map<String, Action> cache;

        public ActionByNameCache() {
            sess = getSession();
            cache = new HashMap<>();
        }

        public synchronized Action get(String name) {
            return cache.get(name);
        }

        public synchronized void put(String name, Action act) {
            cache.put(name, act);
        }
    }

    /**
     * Per-thread, per-session store for the three lookups. Every accessor goes through a get
     * method that builds a fresh map when this thread has none or when the recorded session
     * differs from the current one.
     */
    private class ActionCache {
        private ThreadLocal<ActionByNameAndTypeCache> actByNameTypeCache =
            new ThreadLocal<>();
        private ThreadLocal<ActionByUserAndTypeCache> actByUserTypeCache =
            new ThreadLocal<>();
        private ThreadLocal<ActionByNameCache> actByNameCache =
            new ThreadLocal<>();

        private ActionByNameAndTypeCache createActionByNameAndTypeCache() {
            ActionByNameAndTypeCache cache = new ActionByNameAndTypeCache();
            // The queued task sets the thread-local to null, so the first lookup after the
            // transaction's finally work starts from an empty map.
            actByNameTypeCache.set(cache);
            TxManagerReference txman = getTxManager();
            // Without a transaction manager no cleanup is queued, and the map then lives until a
            // session change replaces it.
            if (txman != null) {
                getTxManager().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        actByNameTypeCache.set(null);
                    }
                });
            }
            return cache;
        }

        private ActionByNameAndTypeCache getActionByNameAndTypeCache() {
            ActionByNameAndTypeCache cache = actByNameTypeCache.get();
            if (cache == null) {
                cache = createActionByNameAndTypeCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (getTxManager() != null) {
                    log.error("BUG: Cache accessed from 2 different sessions. "
                            + "Invalidating cache.", new Exception());
                }
                cache = createActionByNameAndTypeCache();
            }
            return cache;
        }

        public Action getActionByNameAndType(String name, SecurityResourceType type) {
            return getActionByNameAndTypeCache().get(name, type);
        }

        public void putActionByNameAndType(String name, SecurityResourceType type, Action act) {
            getActionByNameAndTypeCache().put(name, type, act);
        }

        private ActionByNameCache createActionByNameCache() {
            ActionByNameCache cache = new ActionByNameCache();
            actByNameCache.set(cache);
            TxManagerReference txman = getTxManager();
            if (txman != null) {
                getTxManager().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        actByNameCache.set(null);
                    }
                });
            }
            return cache;
        }

        private ActionByNameCache getActionByNameCache() {
            ActionByNameCache cache = actByNameCache.get();
            if (cache == null) {
                cache = createActionByNameCache();
            }
            else {
                // Unlike the other two maps, a session change here replaces the map without
                // logging.
                if (!cache.sess.equals(getSession())) {
                    cache = createActionByNameCache();
                }
            }
            return cache;
        }

        public Action getActionByName(String name) {
            return getActionByNameCache().get(name);
        }

        public void putActionByName(String name, Action act) {
            getActionByNameCache().put(name, act);
        }

        private ActionByUserAndTypeCache createActionByUserAndTypeCache() {
            ActionByUserAndTypeCache cache = new ActionByUserAndTypeCache();
            actByUserTypeCache.set(cache);
            TxManagerReference txman = getTxManager();
            if (txman != null) {
                getTxManager().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        actByUserTypeCache.set(null);
                    }
                });
            }
            return cache;
        }

        private ActionByUserAndTypeCache getActionByUserAndTypeCache() {
            ActionByUserAndTypeCache cache = actByUserTypeCache.get();
            if (cache == null) {
                cache = createActionByUserAndTypeCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (getTxManager() != null) {
                    log.error("BUG: Cache accessed from 2 different sessions. "
                            + "Invalidating cache.", new Exception());
                }
                cache = createActionByUserAndTypeCache();
            }
            return cache;
        }

        public List<Action> getActionsByUserAndType(SecurityUser user, SecurityResourceType type) {
            List<Action> rawResults = getActionByUserAndTypeCache().get(user, type);
            List<Action> results = null;
            if (rawResults != null) {
                // Returns a copy, so a caller changing the list cannot alter the cached one; null
                // means nothing is cached yet.
                results = new ArrayList<>(rawResults);
            }

            return results;
        }

        public void putActionsByUserAndType(SecurityUser user, SecurityResourceType type, List<Action> act) {
            // Stores a copy for the same reason, so later changes to the caller's list are not
            // seen by the cache.
            getActionByUserAndTypeCache().put(user, type, new ArrayList<>(act));
        }
    }

    private ActionCache actCache = new ActionCache();

    /**
     * Create an object level action
     */
    public Action createAction(SecurityResourceType resourceType, String name) {
        return createAction(resourceType, name, null);
    }

    /**
     * Create an object level action with a category
     */
    public Action createAction(SecurityResourceType resourceType, String name, String category) {
        // Both checks run before the entity is built, so nothing is saved on bad input.
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }

        Action action = new Action(resourceType, name, category);
        // Saved in the current session; this method does not add the new action to the action
        // caches.
        getSession().save(action);
        return action;
    }

    /**
     * Delete an action
     */
    public void deleteAction(Action action) {
        getSession().delete(action);
        actCache.putActionByName(action.getName(), null);
        actCache.putActionByNameAndType(action.getName(), action.getResourceType(), null);
    }

    /**
     * Get an action by id
     */
    public Action getActionById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }

        return getSession().get(Action.class, id);
    }


    /**
     * Get an action by name
     */
    public Action getActionByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        // A cached null looks the same as a miss, so a name with no action is queried again on
        // each call.
        Action result = actCache.getActionByName(name);
        if (result == null) {
            Criteria criteria = getSession().createCriteria(Action.class);
            criteria.add(Restrictions.eq("name", name));
            // Limits the query to one row, so if several resource types share the name, whichever
            // row the database returns first is used and cached.
            criteria.setMaxResults(1);
            result = (Action) criteria.uniqueResult();
            actCache.putActionByName(name, result);
        }

        return result;
    }

    /**
     * Get an action by name for a specific object type
     */
    public Action getActionByNameAndResourceType(String name, SecurityResourceType type) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (type == null) {
            throw new NullPointerException("Security object type is required.");
        }

        Action act = actCache.getActionByNameAndType(name, type);
        if (act == null) {
            Criteria criteria = getSession().createCriteria(Action.class);
            criteria.add(Restrictions.eq("name", name));
            criteria.add(Restrictions.eq("resourceType", type));
            // uniqueResult throws if the name and type match more than one row. A miss gives null,
            // which is cached, but as with names it is looked up again the next time.
            act = (Action) criteria.uniqueResult();
            actCache.putActionByNameAndType(name, type, act);
        }

        return act;
    }

    /**
     * Get a list of all actions assigned to a role
     */
    public List<RoleAction> getAllActionsForRole(Role role) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        // Distinct root entities stop the action join from repeating a RoleAction.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("role", role));
        criteria.createAlias("action", "action");
        criteria.addOrder(Order.asc("action.name"));
        List<RoleAction> result = criteria.list();
        // The final order comes from RoleActionComparator; the database ordering by action name
        // only sets the input to that sort.
        Collections.sort(result, new RoleActionComparator());
        return result;
    }

    public List<RoleAction> getAllUnghostedActionsForRole(Role role) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("role", role));
        // The left outer join keeps role actions with no resource role; these, and those whose
        // resource role has ghostedDate 0, are returned.
        criteria.createAlias("resourceRole", "resourceRole", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.or(
            Restrictions.eq("resourceRole.ghostedDate", 0L),
            Restrictions.isNull("resourceRole")));

        List<RoleAction> result = criteria.list();
        Collections.sort(result, new RoleActionComparator());
        return result;
    }

    public List<Action> getAllActionsGroupHasToResource(Group group, SecurityResource resource) {
        // Only the resource's type is used, so the specific resource does not narrow the result.
        return getAllActionsGroupHasToResourceType(group, resource.getResourceType());
    }

    /**
     * Get a list of all actions a group has to a particular secured object type
     */
    public List<Action> getAllActionsGroupHasToResourceType(Group group, SecurityResourceType resourcetype) {
        List<Action> results = new ArrayList<>();
        List<Role> groupRoleList = roleFactory.getAllRolesForGroup(group);
        if (!groupRoleList.isEmpty()) {
            // Roles are queried in batches of at most 500 so the IN list stays bounded; 1200 roles
            // run three queries of 500, 500 and 200.
            while (groupRoleList.size() > 0) {
                List<Role> groupRoles = new ArrayList<>(groupRoleList.subList(0, Math.min(groupRoleList.size(), HIBERNATE_MAX_LIST_QUERY)));
                // removeAll drops every element equal to one in the batch, and this is what lets
                // the loop end; groupRoleList is consumed as the loop runs.
                groupRoleList.removeAll(groupRoles);

                Criteria criteria = getSession().createCriteria(RoleAction.class);
                criteria.setProjection(Projections.property("action"));
                criteria.add(Restrictions.in("role", groupRoles));
                Criteria actionAlias = criteria.createAlias("action", "a");
                actionAlias.add(Restrictions.eq("a.resourceType", resourcetype));
                // Results accumulate in a list, so an action reached through several roles can
                // appear more than once.
                results.addAll(criteria.list());
            }

            // Sorting happens once over all batches, using NamedComparator.
            Collections.sort(results, new NamedComparator());
        }

        return results;
    }

    public List<Action> getAllActionsUserHasToResource(SecurityUser user, SecurityResource resource) {
        // As with groups, only the resource's type is used.
        return getAllActionsUserHasToResourceType(user, resource.getResourceType());
    }

    /**
     * Get a list of all actions a user has to a particular secured object type
     */
    public List<Action> getAllActionsUserHasToResourceType(SecurityUser user, SecurityResourceType resourcetype) {
        // Served from the per-thread cache when this user and type were already resolved in the
        // current session.
        List<Action> results = actCache.getActionsByUserAndType(user, resourcetype);

        if (results == null) {
            List<Role> userRoleList = roleFactory.getAllRolesForUser(user);
            // A set merges actions repeated across roles and batches before sorting.
            Set<Action> uniqueActions = new HashSet<>();
            if (!userRoleList.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("User has " + userRoleList.size() + " roles.");
                }

                while (userRoleList.size() > 0) {
                    List<Role> userRoles = new ArrayList<>(userRoleList.subList(0, Math.min(userRoleList.size(), HIBERNATE_MAX_LIST_QUERY)));
                    userRoleList.removeAll(userRoles);

                    Criteria criteria = getSession().createCriteria(RoleAction.class);
                    criteria.setProjection(Projections.property("action"));
                    criteria.add(Restrictions.in("role", userRoles));
                    criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
                    criteria.createAlias("resourceRole", "resRole", JoinType.LEFT_OUTER_JOIN);
                    // Keeps role actions with no resource role or with an unghosted one
                    // (ghostedDate 0), the same rule getAllUnghostedActionsForRole applies.
                    criteria.add(Restrictions.or(Restrictions.isNull("resRole.id"),
                                    Restrictions.eq("resRole.ghostedDate", 0L)));
                    Criteria actionAlias = criteria.createAlias("action", "a");
                    actionAlias.add(Restrictions.eq("a.resourceType", resourcetype));
                    uniqueActions.addAll(criteria.list());
                }

                results = new ArrayList<>(uniqueActions);

                Collections.sort(results, new NamedComparator());

                if (log.isDebugEnabled()) {
                    for (Action action : results) {
                        log.debug("User has action: " + action.getName());
                    }
                }

                // The cache stores its own copy, so the list returned here is the caller's to
                // change.
                actCache.putActionsByUserAndType(user, resourcetype, results);
            }
            else {
                // Users with no roles are not cached, so the role lookup repeats on every call for
                // them.
                results = new ArrayList<>();
            }
        }

        return results;
    }
}
