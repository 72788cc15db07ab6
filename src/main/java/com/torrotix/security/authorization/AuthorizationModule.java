/*
 * The contract of an authorization realm's module: which callbacks it needs answered during login
 * and, once the user is known, which groups the user belongs to in that realm. Realms name the
 * implementing class; AuthorizationRealm.newAuthorizationModule creates a fresh instance each time
 * through its public no-argument constructor.
 */
package com.torrotix.security.authorization;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import javax.security.auth.callback.Callback;

public interface AuthorizationModule {

    /**
     * @param realm the realm this module works for
     * @return the callbacks the login module must have answered before getUserGroups is called,
     *         or null when none are needed
     */
    Callback[] getCallbacks(AuthorizationRealm realm);

    /**
     * @param user the authenticated user
     * @param realm the realm this module works for
     * @param authorizationContext values the login module found for the user (such as the user's
     *        DN and name)
     * @param authorizationCallbacks the callbacks from getCallbacks, answered
     * @return the groups of the user in this realm, never null
     * @throws AuthorizationException if the groups cannot be determined
     */
    Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> authorizationContext, Callback[] authorizationCallbacks)
    throws AuthorizationException;
}
