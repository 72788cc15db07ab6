/*
 * Authenticates OpenID logins through a named JAAS login context and returns SessionDetails that
 * pair the SecurityUser with the issue and expiration times of an ID token from the subject's
 * private credentials. It applies the same per-realm lockout check as LocalAccessManager but never
 * counts failed attempts. A login without a SecurityUser principal is treated as a failure.
 */
package com.torrotix.security;

import com.nimbusds.jwt.JWT;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.persistence.UserFactory;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class OpenIDAccessManager {
    private final String loginContextName;
    
    /**
     * Creates a new AccessManager with the specified login context.
     * @param loginContextName the name of the login context specifying the login modules to be
     *        used on this server
     */
    public OpenIDAccessManager(String loginContextName) {
        this.loginContextName = loginContextName;
    }
    
    /**
     * @param callbackHandler UC CallbackHandler.
     * @return UC SessionDetails.
     * @throws LoginException If problem authenticating.
     */
    public SessionDetails authenticate(CallbackHandler callbackHandler) throws LoginException {
        final LoginContext loginContext = new LoginContext(this.loginContextName, callbackHandler);
        try {
            loginContext.login();
        } catch (LoginException e) {
            throw e;
        }
        
        SecurityUser user = null;
        
        final Set<Principal> principals = loginContext.getSubject().getPrincipals();
        for (Principal principal : principals) {
            if (principal instanceof SecurityUser) {
                user = (SecurityUser) principal;
            }
        }
        
        // Unlike LocalAccessManager, a missing user raises an error here, so any returned
        // SessionDetails carries a user.
        if (user == null) {
            throw new LoginException("Login failed");
        } else {
            final String authRealmId = user.getAuthenticationRealm().getId();
            final AuthenticationRealm realm = FactoryLookup.getAuthenticationRealmFactory().getAuthenticationRealmById(authRealmId);
            final int allowedAttempts = realm.getAllowedAttempts();
            final int failedAttempts = user.getFailedAttempts();
            // Lockout applies only when allowedAttempts is positive; with 5 allowed, 5 failed
            // refuses the login, while any lower count is cleared.
            if (failedAttempts >= allowedAttempts && allowedAttempts > 0) {
                throw new LoginException("User " + user.getId() + " is locked out");
            } else {
                clearFailedLoginAttempts(user.getId());          
            }
        }
        
        // Runs only after the lockout check passes, and the projection is null when the subject
        // holds no JWT credential.
        final IdTokenProjection idTokenProjection = 
            processCredentials(loginContext.getSubject().getPrivateCredentials());
        
        return new SessionDetails(user, idTokenProjection);
        
    }
    
    /**
     * @param credentials Private credentials from JAAS subject.
     * @return the projection of the first JWT found, or null if there is none.
     * @throws LoginException jwtParse problem
     */
    protected IdTokenProjection processCredentials(Set<Object> credentials) throws LoginException {
        // Uses the first JWT in the set's iteration order; any failure reading its time claims
        // becomes a LoginException that keeps only the message.
        for (Object cred : credentials) {
            if (cred instanceof JWT) {
                final JWT idToken = (JWT) cred;
                try {
                    return IdTokenProjection.fromJWT(idToken);
                } catch (Exception e) {
                    throw new LoginException(
                        String.format("Error parsing ID Token for Expiration Time: %s", 
                            e.getMessage()));
                }
            }
        }
        return null;
    }
    
    /**
     * As in LocalAccessManager, looks the user up again by id and clears the count only if the
     * user is found.
     */
    private void clearFailedLoginAttempts(String userId) {
        UserFactory factory = FactoryLookup.getUserFactory();
        SecurityUser user = factory.getUserById(userId);
        if (user != null) {
            factory.clearFailedLoginAttempts(user);
        }
    }
}
