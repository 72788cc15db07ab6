/*
 * Holds the outcome of one bulk access check: the user, the entities checked, and read-only maps
 * from entity to granted and not-granted actions, plus a flag telling whether the check was of the
 * cacheable kind. Lookups by entity go through get, which rejects entities that weren't part of
 * the check, and forEach walks every (entity, action) pair for a consumer.
 */
package com.torrotix.security.persistence;

import com.torrotix.ds.security.UDSecured;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BulkActionCheckResult {

    private final SecurityUser user;
    private final Collection<? extends UDSecured> entities;
    private final Map<UDSecured, List<Action>> grantedActions;
    private final Map<UDSecured, List<Action>> notGrantedActions;
    private final boolean cached;

    public BulkActionCheckResult(
            SecurityUser user,
            Collection<? extends UDSecured> entities,
            Map<UDSecured, List<Action>> grantedActions,
            Map<UDSecured, List<Action>> notGrantedActions,
            boolean cached) {

        this.user = Objects.requireNonNull(user);
        this.entities = Objects.requireNonNull(entities);
        this.grantedActions = Objects.requireNonNull(grantedActions);
        this.notGrantedActions = Objects.requireNonNull(notGrantedActions);
        this.cached = cached;
    }

    public SecurityUser getUser() {
        return user;
    }

    public Collection<? extends UDSecured> getEntities() {
        return entities;
    }

    /**
     * Uses List.contains, so the action is matched by equals against the granted list; an entity
     * that wasn't checked throws IllegalArgumentException rather than returning false.
     */
    public boolean hasAction(UDSecured entity, Action action) {

        Objects.requireNonNull(entity);
        Objects.requireNonNull(action);

        return getGrantedActions(entity)
            .contains(action);
    }

    public List<Action> getGrantedActions(UDSecured entity) {
        Objects.requireNonNull(entity);
        return get(grantedActions, entity);
    }

    public List<Action> getNotGrantedActions(UDSecured entity) {
        Objects.requireNonNull(entity);
        return get(notGrantedActions, entity);
    }

    /**
     * Visits all granted pairs first, with granted set to true, and then all not-granted pairs
     * with false; within each group the order is that of the maps.
     */
    public void forEach(AccessCheckConsumer consumer) {

        Objects.requireNonNull(consumer);

        grantedActions.forEach((entity, actions) -> actions
                .forEach(action -> consumer.accept(user, entity, action, true)));

        notGrantedActions.forEach((entity, actions) -> actions
                .forEach(action -> consumer.accept(user, entity, action, false)));
    }

    public boolean isCached() {
        return cached;
    }

    /**
     * With maps built by BulkActionCheck, entities are found by reference, so an equal but
     * distinct object counts as unchecked and causes the exception.
     */
    private List<Action> get(Map<UDSecured, List<Action>> map, UDSecured entity) {

        List<Action> list = map.get(entity);
        if (list == null) {

            throw new IllegalArgumentException("Entity access not checked: " + entity.getPersistentIdentifierString());
        }
        return list;
    }

    public interface AccessCheckConsumer {
        void accept(SecurityUser user, UDSecured entity, Action action, boolean granted);
    }
}
