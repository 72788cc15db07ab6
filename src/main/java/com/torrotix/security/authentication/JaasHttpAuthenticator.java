/*
 * Authenticates a username and password by running a JAAS login and returning the first
 * SecurityUser principal it yields. It wraps the request and credentials in an
 * HttpLoginCallbackHandler, logs in, then scans the resulting Subject's principals. Any
 * LoginException, including the one raised when no SecurityUser principal is present, becomes an
 * AuthenticationException.
 */
package com.torrotix.security.authentication;

import com.torrotix.security.SecurityUser;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates a username and password through the configured JAAS login modules.
 */
public class JaasHttpAuthenticator {

    /**
     * Tries to authenticate with the given username and password.
     *
     * @param request the HTTP request, passed on to the login callback handler
     * @param userName Purported user name.
     * @param password Purported password.
     * @return the authenticated user, if authentication succeeds.
     * @throws AuthenticationException if authentication fails.
     */
    public SecurityUser authenticate(HttpServletRequest request, String userName,
            String password) throws AuthenticationException {
        SecurityUser result = null;

        try {
            CallbackHandler handler = new HttpLoginCallbackHandler(request, userName, password);
            // The login configuration name is the simple class name, here "JaasHttpAuthenticator",
            // so renaming the class changes which configuration entry is requested.
            LoginContext context = new LoginContext(getClass().getSimpleName(), handler);
            context.login();
            Set<Principal> principals = context.getSubject().getPrincipals();
            // The principal set has no defined order, so if several SecurityUser principals are
            // present, whichever comes first is returned.
            for (Principal p : principals) {
                if (p instanceof SecurityUser) {
                    result = (SecurityUser) p;
                    break;
                }
            }
            // A login can succeed without adding a SecurityUser principal; that case is treated as
            // a failure.
            if (result == null) {
                throw new LoginException("User Principal not found after login");
            }
        }
        catch (LoginException e) {
            // Both login failures and a missing principal surface as a single exception type, with
            // the original kept as the cause.
            throw new AuthenticationException(e.getMessage(), e);
        }

        return result;
    }
}
