/*
 * Defines the contract for turning an event into a map of named template values, plus a default
 * method that runs the same generation under a given user's identity.
 */
package com.torrotix.ds.subsys.event.context;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;

import java.util.Map;

/**
 * Object to generate and return a context from a given event.
 */
public interface ContextGenerator {

    /**
     * From the given event, generate a context.
     * 
     * @param event The given event.
     * @return The context to be generated.
     * @throws Exception
     */
    public Map<String,Object> generateContext(Event event) throws Exception;

    /**
     * Generate a context using the user.
     */
    public default Map<String,Object> generateContextAsUser(Event event, SecurityUser user) throws Exception {
        // The lambda defers generateContext so that it runs inside doAsUser, and lookups made by
        // the implementation therefore happen as the supplied user.
        return UserLookup.doAsUser(user, () -> {
            return generateContext(event);
        });
    }
}
