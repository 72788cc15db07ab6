/*
 * Holds a per-thread map from string id to JSONObject. getInstance creates one lazily for the
 * calling thread, and unbind discards it so entries do not carry over to later work on the same
 * thread.
 */
package com.torrotix.commons.webext.util;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class JSONCache {

    private static final ThreadLocal<JSONCache> userThreadLocal = 
                                              ThreadLocal.withInitial(JSONCache::new);

    public static JSONCache getInstance() {
        return userThreadLocal.get();
    }

    public static void unbind() {
        userThreadLocal.remove();
    }

    private Map<String, JSONObject> cache;

    public JSONCache() {
        cache = new HashMap<>();
    }

    public void cache(String id, JSONObject object) {
        // A repeated id replaces the earlier object.
        cache.put(id, object);
    }

    public JSONObject get(String id) {
        return cache.get(id);
    }

}
