/*
 * Marks a LoginModule that can update stored users, with a default bulk update that handles users
 * one at a time.
 */
package com.torrotix.security.authentication;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;

import java.util.List;

import javax.security.auth.spi.LoginModule;

/**
 * Marks a LoginModule as supporting explicit updating of many users at once.
 */
public interface UserUpdatingLoginModule extends LoginModule {

    /** by default just call updateUser for each user, committing after each one */
    public default void updateUsers(AuthenticationRealm r, List<SecurityUser> users)
            throws Exception {
        for (SecurityUser u : users) {
            updateUser(r, u);
            // Each user's changes are committed before moving to the next, so a failure partway
            // keeps the earlier updates, and the exception ends the loop.
            UDTxManagerLookup.get().commitAndBegin();
        }
    }

    /**
     * Updates one user's stored data from this module's realm; implementations decide what is
     * refreshed.
     */
    public void updateUser(AuthenticationRealm realm, SecurityUser user) throws Exception;

}
