/*
 * Remembered permission answers of one user for one target (a security resource, a team, or the
 * functional actions that need no target): for each action checked, whether it was granted.
 * An action that was never checked gives null, so callers can tell "unknown" from "denied".
 */
package com.torrotix.security;

import java.util.HashMap;
import java.util.Map;

public class ActionCache {

    private final Map<Action, Boolean> answers = new HashMap<Action, Boolean>();

    /**
     * @return the remembered answer for the action, or null if it was never checked
     */
    public synchronized Boolean get(Action action) {
        return answers.get(action);
    }

    /**
     * Remembers the answer for the action, replacing any earlier one.
     */
    public synchronized void put(Action action, Boolean hasPermission) {
        answers.put(action, hasPermission);
    }

    public synchronized void clear() {
        answers.clear();
    }

    public synchronized int size() {
        return answers.size();
    }
}
