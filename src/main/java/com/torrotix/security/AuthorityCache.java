/*
 * The permission answers an Authority has found for its current user: one ActionCache for the
 * functional actions and one per security resource id or team id. Authority empties it whenever
 * the current user changes, so answers never pass from one user to another.
 */
package com.torrotix.security;

import java.util.HashMap;
import java.util.Map;

public class AuthorityCache {

    private final ActionCache functionalActionCache = new ActionCache();

    /**
     * Keyed by security resource id or team id.
     */
    private final Map<String, ActionCache> persistentActionMaps = new HashMap<String, ActionCache>();

    /**
     * @return the answers for actions checked without a target
     */
    public ActionCache getFunctionalActionCache() {
        return functionalActionCache;
    }

    /**
     * @return the answers for the resource or team with this id, or null if none was checked yet
     */
    public synchronized ActionCache getCachedPersistentActionMap(String id) {
        return persistentActionMaps.get(id);
    }

    /**
     * Remembers one answer for the resource or team with this id. When actionCache is null (no
     * answers for the id yet) a new one is created and kept under the id.
     */
    public synchronized void cacheSecurityCheck(ActionCache actionCache, String id, Action action,
            boolean hasPermission) {
        ActionCache target = actionCache;
        if (target == null) {
            target = persistentActionMaps.get(id);
            if (target == null) {
                target = new ActionCache();
                persistentActionMaps.put(id, target);
            }
        }
        target.put(action, hasPermission);
    }

    /**
     * Forgets every answer.
     */
    public synchronized void emptyCache() {
        functionalActionCache.clear();
        persistentActionMaps.clear();
    }
}
