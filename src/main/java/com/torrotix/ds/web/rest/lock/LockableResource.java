/*
 * Serializes a lock target to JSON as just its id and lock name, for embedding in other output
 * such as a lock's linked JSON; one shared instance is created eagerly.
 */
package com.torrotix.ds.web.rest.lock;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.locking.Lockable;

import org.codehaus.jettison.json.JSONObject;

public class LockableResource extends AbstractResource<Lockable> {
    private static LockableResource instance = new LockableResource();

    public static LockableResource getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JSONObject getBasicJSON(final Lockable target) throws Exception {
        final JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("name", target.getLockName());
        
        return result;
    }
}
