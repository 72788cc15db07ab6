/*
 * Authenticates users whose passwords this server stores itself (the internal realms) within the
 * JAAS lifecycle. login asks the callback handler for a name and password and checks them against
 * the realm's users through UserFactory.getUserByNameAndPassword; for the reserved name
 * "PasswordIsAuthToken" the password holds the auth token JSON that LoginTasks built, and the
 * token's user is accepted if the token is known, unexpired and its host and system-user limits
 * pass. commit adds the user as principal to the subject and stamps the last-login date; abort and
 * logout take it away again. Lockout is enforced by LocalAccessManager around the login.
 */
package com.torrotix.security.authentication.internal;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * JAAS login module for users and auth tokens kept in the server's own user store.
 */
public class InternalLoginModule implements LoginModule {

    private static final Logger log = Logger.getLogger(InternalLoginModule.class);

    private Subject subject;
    private CallbackHandler callbackHandler;
    private AuthenticationRealm realm;

    /** Set by login when the credentials matched; commit depends on it. */
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    /** The authenticated user, found by login. */
    private SecurityUser user;

    /**
     * @see LoginModule#initialize(Subject, CallbackHandler, Map, Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
    }

    /**
     * Checks the name and password (or auth token) from the callback handler.
     *
     * @return true on success
     * @throws LoginException if the credentials do not match a user of this realm (or a valid
     *         token), or cannot be obtained
     */
    @Override
    public boolean login()
            throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }
        if (realm == null) {
            throw new LoginException("No AuthenticationRealm Specified");
        }

        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);

        String userName;
        String password;
        try {
            callbackHandler.handle(callbacks);
            userName = ((NameCallback) callbacks[0]).getName();
            char[] charPassword = ((PasswordCallback) callbacks[1]).getPassword();
            // a missing password is treated as empty, which matches no stored password
            password = charPassword == null ? "" : new String(charPassword);
            ((PasswordCallback) callbacks[1]).clearPassword();
        }
        catch (IOException e) {
            throw (LoginException) new LoginException("Failed to process username and password")
                    .initCause(e);
        }
        catch (UnsupportedCallbackException e) {
            throw (LoginException) new LoginException("Error: Callback "
                    + e.getCallback().toString() + " Not Available").initCause(e);
        }

        if (StringUtils.isBlank(userName)) {
            throw new FailedLoginException("User name is required");
        }

        SecurityUser found;
        try {
            found = FactoryLookup.getUserFactory().getUserByNameAndPassword(realm, userName, password);
        }
        catch (GeneralSecurityException e) {
            throw (LoginException) new LoginException("Password could not be checked: "
                    + e.getMessage()).initCause(e);
        }
        catch (IllegalArgumentException e) {
            // an auth token that is not valid JSON
            throw (LoginException) new FailedLoginException("Invalid auth token").initCause(e);
        }

        if (found == null || found.isGhosted()) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Login failed: realm={%s},user={%s}", realm.getName(), userName));
            }
            if (UserFactory.AUTH_TOKEN_USER.equals(userName)) {
                throw new FailedLoginException("Invalid auth token");
            }
            throw new FailedLoginException("Invalid user name or password");
        }

        user = found;
        succeeded = true;
        return true;
    }

    /**
     * Adds the authenticated user to the subject and stamps the last-login date.
     *
     * @return true if login succeeded, else false
     */
    @Override
    public boolean commit()
            throws LoginException {
        boolean result = false;

        if (succeeded) {
            FactoryLookup.getUserFactory().setLastLoginDate(user, System.currentTimeMillis());

            if (log.isTraceEnabled()) {
                log.trace(String.format("Login success: realm={%s},user={%s}",
                        realm.getName(), user.getName()));
            }

            subject.getPrincipals().add(user);
            commitSucceeded = true;
            result = true;
        }

        return result;
    }

    /**
     * @see LoginModule#abort()
     */
    @Override
    public boolean abort()
            throws LoginException {
        boolean result = true;

        if (!succeeded) {
            result = false;
        }
        else if (!commitSucceeded) {
            // login succeeded but commit failed
            succeeded = false;
            user = null;
        }
        else {
            // overall authentication failed after this module committed
            logout();
        }

        return result;
    }

    /**
     * Removes this module's user from the subject.
     */
    @Override
    public boolean logout()
            throws LoginException {
        if (subject != null && user != null) {
            subject.getPrincipals().remove(user);
        }
        user = null;
        succeeded = false;
        commitSucceeded = false;

        return true;
    }
}
