/*
 * Authenticates a user through a named JAAS login context and enforces per-realm lockout based on
 * failed login counts. A failed login adds an attempt to every user with the given name in every
 * authentication realm, with an audit entry when that causes a lockout. A successful login is
 * refused if the user is already locked out, and otherwise resets the user's count through the
 * user factory.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.UserFactory;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class LocalAccessManager {
    private static final Logger log = Logger.getLogger(LocalAccessManager.class);
    
    public static final String API_LOGIN_CONTEXT_NAME = "APIAuthentication";
    
    private final String loginContextName;
    
    /**
     * Creates a new AccessManager with the specified login context.
     * @param loginContextName the name of the login context specifying the login modules to be
     *        used on this server
     */
    public LocalAccessManager(String loginContextName) {
        this.loginContextName = loginContextName;
    }
    
    /**
     * Authenticates through the login context with the given callback handler. A failed login
     * is counted against the named user.
     * @param callbackHandler the handler supplying the credentials
     * @param username the username, or null
     * @return the SecurityUser, or null if no match
     */
    public SecurityUser authenticate(CallbackHandler callbackHandler, String username)
            throws LoginException {
        final LoginContext loginContext = new LoginContext(this.loginContextName, callbackHandler);
        
        try {
            loginContext.login();
        }
        catch (LoginException e) {
            // Failures are counted only when the caller supplied a name, and the original
            // LoginException is rethrown either way.
            if (username != null) {
                addFailedLoginAttempt(username);
            }
            
            throw e;
        }
        
        SecurityUser user = null;
        
        final Set<Principal> principals = loginContext.getSubject().getPrincipals();
        // If several SecurityUser principals are present, the last one iterated wins.
        for (Principal principal : principals) {
            if (principal instanceof SecurityUser) {
                user = (SecurityUser) principal;
            }
        }
        
        if (user != null) {
            String authRealmId = user.getAuthenticationRealm().getId();
            AuthenticationRealm realm = FactoryLookup.getAuthenticationRealmFactory().getAuthenticationRealmById(authRealmId);
            int allowedAttempts = realm.getAllowedAttempts();
            
            int failedAttempts = user.getFailedAttempts();
            
            // An allowedAttempts of zero or less disables lockout. With 3 allowed and 3 failed,
            // the login is refused even with correct credentials and the count is kept; with 0
            // allowed and 10 failed, the count is cleared.
            if (failedAttempts >= allowedAttempts && allowedAttempts > 0) {
                throw new LoginException("User " + user.getId() + " is locked out");
            }
            else {
                clearFailedLoginAttempts(user.getId());
            }
        }
        else {
            // A login that succeeded without yielding a SecurityUser returns null instead of
            // throwing.
            log.info("Login failed");
        }
            
        return user;
    }
    
    /**
     * Looks the user up again by id through the factory before clearing, and an unknown id does
     * nothing.
     */
    private void clearFailedLoginAttempts(String userId) {
        UserFactory factory = FactoryLookup.getUserFactory();
        SecurityUser user = factory.getUserById(userId);
        if (user != null) {
            factory.clearFailedLoginAttempts(user);
        }
    }
    
    private void addFailedLoginAttempt(String userName) {
        AuthenticationRealmFactory realmFactory = FactoryLookup.getAuthenticationRealmFactory();
        UserFactory userFactory = FactoryLookup.getUserFactory();
        
        // loops through authentication realms to find user. Authentication 
        // realms may have the same user names.
        List<AuthenticationRealm> realms = realmFactory.getAllAuthenticationRealms();
        for (AuthenticationRealm realm : realms) {
            SecurityUser user = userFactory.getUserByName(realm, userName);
            
            if (user != null) {
                boolean wasLockedOut = user.isLockedOut();
                
                userFactory.addFailedLoginAttempt(user);

                // Comparing the lockout state before and after the increment audits only the
                // attempt that locks the account, not the ones after it.
                if (wasLockedOut != user.isLockedOut()) {
                    SecurityAuditHelper.saveLockUserAuditEntry(user);
                }
            }
        }
    }
}
