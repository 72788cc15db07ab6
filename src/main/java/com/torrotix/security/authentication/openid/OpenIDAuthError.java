/*
 * LoginException subtype that adds no state or behaviour of its own.
 */
package com.torrotix.security.authentication.openid;

import javax.security.auth.login.LoginException;

public class OpenIDAuthError extends LoginException {

    private static final long serialVersionUID = 1L;

}
