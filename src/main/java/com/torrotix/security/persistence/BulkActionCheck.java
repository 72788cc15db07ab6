/*
 * Works out, for one user and a batch of secured entities, which actions the user is granted and
 * not granted on each entity, and wraps both in a BulkActionCheckResult. getResult drives
 * everything lazily: initGrantMaps picks a branch from the user's status (admin, ghosted, nobody
 * or ordinary), and only ordinary users cause grant rows to be loaded from the database. Three
 * per-instance caches are shared by the steps: secResId2entity maps security resource ids back to
 * entities, id2action and typeId2actions come from one query per batch of resource types, and
 * rawGrants holds the loaded grant rows. Each cache is filled once on first use and reused
 * afterwards.
 */
package com.torrotix.security.persistence;

import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.security.Action;
import com.torrotix.security.SecResToAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

class BulkActionCheck {

    /**
     * Used as the JDBC fetch size for both the grant query and the resource preload query, so rows
     * come back in batches of this many per round trip.
     */
    private static final int FETCH_SIZE = 400;

    private final Session session;
    private final UserLookupWrapper userLookupWrapper;

    private final SecurityUser user;
    private final List<UDSecured> entities;

    /**
     * Built together by initGrantMaps and never null after it runs; each holds every entity from
     * the input list as a key.
     */
    private Map<UDSecured, List<Action>> grantedActions;
    private Map<UDSecured, List<Action>> notGrantedActions;
    private Map<String, UDSecured> secResId2entity;

    /**
     * Filled by getRawGrants and read by mapGrantedActions; the action maps below are filled
     * together by initActionMaps.
     */
    private List<SecResToAction> rawGrants;
    private Map<String, Action> id2action;
    private Map<String, List<Action>> typeId2actions;

    /**
     * Built once with the user id bound, then reused for every id chunk, which only rebinds
     * secresIds.
     */
    private Query<SecResToAction> rawGrantQuery;

    private BulkActionCheckResult result;

    BulkActionCheck(
            Session session,
            UserLookupWrapper userLookupWrapper,
            SecurityUser user,
            Collection<? extends UDSecured> entities) {

        this.session = Objects.requireNonNull(session);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.user = Objects.requireNonNull(user);

        // Copying keeps later changes to the caller's collection from affecting the check; a null
        // collection fails here in the ArrayList constructor, and a null element fails on the next
        // line.
        this.entities = new ArrayList<>(entities);

        this.entities.forEach(Objects::requireNonNull);
    }

    /**
     * The result is computed on the first call and the same object is returned after that.
     */
    BulkActionCheckResult getResult() {

        if (result == null) {
            initResult();
        }

        return result;
    }

    private void initResult() {

        result = new BulkActionCheckResult(
                user,
                entities,
                getGrantedActions(),
                getNotGrantedActions(),
                isCacheable());
    }

    private Map<UDSecured, List<Action>> getGrantedActions() {

        if (grantedActions == null) {
            initGrantMaps();
        }
        return grantedActions;
    }

    private Map<UDSecured, List<Action>> getNotGrantedActions() {

        if (notGrantedActions == null) {
            initGrantMaps();
        }
        return notGrantedActions;
    }

    /**
     * Identity maps key on object references, so entities that are equal but distinct stay
     * separate keys, and lookups in the result must use the same instances that were passed in.
     */
    private void initGrantMaps() {

        Map<UDSecured, List<Action>> granted = new IdentityHashMap<>(entities.size());
        Map<UDSecured, List<Action>> notGranted = new IdentityHashMap<>(entities.size());

        // Admin is tested first, so an admin user gets every action even if the ghosted or nobody
        // check would also match.
        if (isUserAdmin()) {

            mapAllActions(granted);
            mapNoActions(notGranted);
        } else if (isUserGhosted() || isUserNobody()) {

            mapNoActions(granted);
            mapAllActions(notGranted);
        } else {

            // mapNotGrantedActions derives its lists from the filled granted map, so it has to run
            // second.
            mapGrantedActions(granted);
            mapNotGrantedActions(granted, notGranted);
        }

        grantedActions = Collections.unmodifiableMap(granted);
        notGrantedActions = Collections.unmodifiableMap(notGranted);
    }

    private void mapAllActions(Map<UDSecured, List<Action>> map) {

        for (UDSecured e : entities) {
            map.put(e, getAllActionsForEntity(e));
        }
    }

    private void mapNoActions(Map<UDSecured, List<Action>> map) {

        for (UDSecured e : entities) {
            map.put(e, Collections.emptyList());
        }
    }

    /**
     * Every entity is seeded with an empty list first, so an entity with no grant rows still ends
     * up with a list rather than no entry. A grant row whose resource id or action id isn't known
     * fails with a NullPointerException instead of being skipped.
     */
    private void mapGrantedActions(Map<UDSecured, List<Action>> granted) {

        Map<String, List<UDSecured>> secResId2entities = new HashMap<>();

        for (UDSecured e : entities) {
            if (granted.put(e, new ArrayList<>()) == null) {
                secResId2entities.computeIfAbsent(e.getSecurityResourceId(), k -> new ArrayList<>()).add(e);
            }
        }

        Map<String, UDSecured> secResId2entity = getSecResId2entity();
        Map<String, Action> id2action = getId2action();

        for (SecResToAction r : getRawGrants()) {

            UDSecured entity = secResId2entity.get(r.getSecurityResourceId());
            Objects.requireNonNull(entity);

            Action action = id2action.get(r.getActionId());
            Objects.requireNonNull(action);

            for (UDSecured e : secResId2entities.get(r.getSecurityResourceId())) {
                granted.get(e)
                    .add(action);
            }
        }

        // Seeded lists that stayed empty become the shared empty list; the others are wrapped
        // read-only.
        freezeValueLists(granted);
    }

    private void mapNotGrantedActions(
            Map<UDSecured, List<Action>> granted,
            Map<UDSecured, List<Action>> notGranted) {

        // For each entity the not-granted list is the resource type's full action list minus the
        // grants. With 5 actions on the type and 2 granted, 3 remain; with 0 granted the full list
        // itself is reused, and when the count equals the type's 5 actions the empty list is used
        // without copying.
        granted.forEach((entity, grants) -> {

            int grantCount = grants.size();

            List<Action> allGrants = getAllActionsForEntity(entity);

            List<Action> notGrants;
            if (grantCount == 0) {

                notGrants = allGrants;
            } else if (grantCount == allGrants.size()) {

                notGrants = Collections.emptyList();
            } else {

                notGrants = new ArrayList<>(allGrants);
                // removeAll matches by Action.equals, not by reference.
                notGrants.removeAll(grants);

                notGrants = Collections.unmodifiableList(notGrants);
            }

            notGranted.put(entity, notGrants);
        });
    }

    /**
     * Grant rows are loaded with one query per chunk of security resource ids, and the chunks come
     * from ChunkUtil.chunkInClause, so a large batch doesn't turn into a single oversized IN list.
     */
    private List<SecResToAction> getRawGrants() {

        if (rawGrants == null) {

            Map<String, UDSecured> secResId2entity = getSecResId2entity();

            List<String> secResIds = new ArrayList<>(secResId2entity.keySet());

            List<SecResToAction> list = new ArrayList<>();

            for (List<String> ids : ChunkUtil.chunkInClause(secResIds)) {
                list.addAll(loadRawGrants(ids));
            }

            // The preload runs only for ordinary users; in practice it is reached only from the
            // ordinary-user branch of initGrantMaps.
            if (isCacheable()) {
                preloadSecurityResources(secResIds);
            }

            rawGrants = Collections.unmodifiableList(list);
        }
        return rawGrants;
    }

    private List<SecResToAction> loadRawGrants(List<String> secResIds) {

        return getRawGrantQuery()
            .setParameterList("secresIds", secResIds, StringType.INSTANCE)
            .list();
    }

    private Query<SecResToAction> getRawGrantQuery() {

        if (rawGrantQuery == null) {

            String userId = user.getId();

            // The named query takes the user id once here; the resource id list is bound per call
            // in loadRawGrants.
            Query<SecResToAction> q = session.createNamedQuery("SecResToAction-query", SecResToAction.class);
            q.setParameter("userId", userId, StringType.INSTANCE);
            q.setFetchSize(FETCH_SIZE);

            rawGrantQuery = q;
        }
        return rawGrantQuery;
    }

    /**
     * The returned lists are discarded: each chunked query only brings the SecurityResource rows
     * into the Hibernate session for later use in that session.
     */
    private void preloadSecurityResources(List<String> secResIds) {

        Query<SecurityResource> q = session.createQuery(
                "from SecurityResource where id in (:ids)",
                SecurityResource.class);
        q.setFetchSize(FETCH_SIZE);

        for (List<String> ids : ChunkUtil.chunkInClause(secResIds)) {
            q.setParameter("ids", ids)
                .list();
        }
    }

    /**
     * A NullPointerException here means the entity's resource type wasn't among the types
     * collected in initActionMaps, which can't happen for entities from the input list.
     */
    private List<Action> getAllActionsForEntity(UDSecured entity) {

        List<Action> actions = getTypeId2actions()
            .get(entity.getResourceTypeId());
        Objects.requireNonNull(actions);

        return actions;
    }

    private Map<String, Action> getId2action() {

        if (id2action == null) {
            initActionMaps();
        }

        return id2action;
    }

    private Map<String, List<Action>> getTypeId2actions() {

        if (typeId2actions == null) {
            initActionMaps();
        }

        return typeId2actions;
    }

    /**
     * One query loads the actions for every distinct resource type in the batch, filling both the
     * id lookup and the per-type lists. Each type gets a list up front, so a type with no actions
     * maps to an empty list instead of null.
     */
    private void initActionMaps() {

        Map<String, Action> i2a = new HashMap<>();
        Map<String, List<Action>> tid2as = new HashMap<>();

        Set<String> typeIds = entities.stream().map(UDSecured::getResourceTypeId).collect(Collectors.toSet());

        for (String id : typeIds) {
            tid2as.put(id, new ArrayList<>());
        }

        // The query is skipped when there are no entities, so no IN clause is built from an empty
        // set.
        if (!typeIds.isEmpty()) {

            Query<Action> q = session.createQuery("from Action where resourceType.id in (:typeIds)", Action.class)
                .setParameter("typeIds", typeIds);

            for (Action a : q.list()) {

                i2a.put(a.getId(), a);
                // The query restricts to typeIds, so every returned action's type already has a
                // list in the map.
                tid2as.get(a.getResourceType().getId()).add(a);
            }
        }

        freezeValueLists(tid2as);

        id2action = i2a;
        typeId2actions = tid2as;
    }

    private boolean isUserGhosted() {
        return user.isGhosted();
    }

    private boolean isUserAdmin() {
        return userLookupWrapper.isAdmin(user);
    }

    private boolean isUserNobody() {
        return userLookupWrapper.isNobody(user);
    }

    /**
     * True only for ordinary users; this value is also passed to the result as its cached flag.
     */
    private boolean isCacheable() {
        return !isUserAdmin() && !isUserNobody() && !isUserGhosted();
    }

    /**
     * If two entities share a security resource id, the later one in the list replaces the earlier
     * one as the value for that id.
     */
    private Map<String, UDSecured> getSecResId2entity() {

        if (secResId2entity == null) {

            Map<String, UDSecured> map = new HashMap<>();

            for (UDSecured e : entities) {
                map.put(e.getSecurityResourceId(), e);
            }

            secResId2entity = map;
        }

        return secResId2entity;
    }

    /**
     * Replaces each value in place through entry.setValue, so the map must allow setValue; the
     * HashMap and IdentityHashMap used here do.
     */
    private <T> void freezeValueLists(Map<?, List<T>> map) {

        map.entrySet()
            .forEach(entry -> {

                List<T> list = entry.getValue();

                if (list.isEmpty()) {

                    entry.setValue(Collections.emptyList());
                } else {

                    entry.setValue(Collections.unmodifiableList(list));
                }
            });
    }
}
