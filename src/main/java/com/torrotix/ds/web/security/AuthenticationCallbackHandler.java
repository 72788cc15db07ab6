/*
 * Answers JAAS login-module callbacks with a username and password, and optionally with data from
 * the HTTP request. One handler is built per login with those values; handle then fills each
 * callback in the array in turn. Header and OIDC callbacks are answered only when a request was
 * given, so with the two-argument constructor they fall through to UnsupportedCallbackException.
 */
package com.torrotix.ds.web.security;

import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authentication.OIDCAuthResponseCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * CallbackHandler to populate NameCallback and PasswordCallback with names
 * and passwords gleaned from a login form.
 */
public class AuthenticationCallbackHandler
implements CallbackHandler {

    private final String username;
    private final String password;
    /**
     * Null when the two-argument constructor is used, which turns off the header and OIDC
     * branches.
     */
    private final HttpServletRequest request;

    public AuthenticationCallbackHandler(String username, String password) {
        this(username, password, null);
    }

    /**
     * Constructor
     *
     * @param username username to authenticate with
     * @param password password to authenticate
     * @param request request supplying headers and OIDC response data, may be null
     */
    public AuthenticationCallbackHandler(String username, String password, HttpServletRequest request) {
        this.username = username;
        this.password = password;
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks)
    throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {

            // check the type of the callback and populate it as needed
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback)callback;
                // The name is set even when it is null.
                nameCallback.setName(username);
            }
            else if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback)callback;
                // if this class was constructed with no password then
                // we'll pass nothing into the callback to avoid overriding
                // any container credentials.
                if (password != null) {
                    passwordCallback.setPassword(password.toCharArray());
                }
            }
            else if (callback instanceof HttpHeaderCallback && request != null) {
                HttpHeaderCallback headerCallback = (HttpHeaderCallback)callback;
                // The header value is whatever the request returns for that name, which is null
                // when the header is absent.
                String headerValue = request.getHeader(headerCallback.getHeaderName());
                headerCallback.setHeaderValue(headerValue);
            }
            else if (callback instanceof OIDCAuthResponseCallback && request != null) {
                OIDCAuthResponseCallback openIDCallback = (OIDCAuthResponseCallback) callback;

                // The URI is rebuilt as the request URL, "?" and the query string, so the login
                // module receives the response parameters with it.
                openIDCallback.setUri(String.format("%s?%s", request.getRequestURL(), request.getQueryString()));
                openIDCallback.setCookie(CookieHelper.getInstance().getCookieByName(request, "state-cookie"));
            }
            else {
                // Any other callback type ends the whole call; callbacks earlier in the array have
                // already been filled by then.
                throw new UnsupportedCallbackException(callback, "Unsupported callback");
            }
        }
    }

}
