/*
 * Callback handler for a login that comes from an HTTP request: the name and password callbacks
 * get the given credentials and header and OIDC callbacks are answered from the request. The work
 * is done by the web layer's AuthenticationCallbackHandler; this class only takes the request
 * first, as JaasHttpAuthenticator passes it.
 */
package com.torrotix.security.authentication;

import com.torrotix.ds.web.security.AuthenticationCallbackHandler;

import javax.servlet.http.HttpServletRequest;

public class HttpLoginCallbackHandler extends AuthenticationCallbackHandler {

    /**
     * @param request the request supplying headers and OIDC response data, may be null
     * @param username the user name to log in with
     * @param password the password to log in with
     */
    public HttpLoginCallbackHandler(HttpServletRequest request, String username, String password) {
        super(username, password, request);
    }
}
