/*
 * Supplies a user's group membership from groups already stored in the application's own
 * persistence, with no callbacks needed at login.
 */
package com.torrotix.security.authorization.internal;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

public class InternalAuthorizationModule implements AuthorizationModule {

    /**
     * 
     * @see com.torrotix.security.authorization.AuthorizationModule#getCallbacks(com.torrotix.security.AuthorizationRealm)
     */
    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        // Returning null means there is nothing to request; the login module skips null arrays
        // when merging callbacks.
        return null;
    }

    /**
     * 
     * @see com.torrotix.security.authorization.AuthorizationModule#getUserGroups(com.torrotix.security.SecurityUser, com.torrotix.security.AuthorizationRealm, java.util.Map, javax.security.auth.callback.Callback[])
     */
    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm, Map<String, Object> authorizationContext,
            Callback[] authorizationCallbacks) throws AuthorizationException {
        // The realm, context map and callbacks are not used; groups come only from the user's
        // stored membership.
        List<Group> groups = FactoryLookup.getGroupFactory().getGroupsForUser(user);
        return groups.toArray(new Group[0]);
    }

}
