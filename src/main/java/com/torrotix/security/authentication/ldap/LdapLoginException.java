/*
 * A failed LDAP login or LDAP lookup: a missing callback handler, a refused or failed bind, a user
 * not found (or found more than once) in the directory, or an unusable user name. It is a JAAS
 * LoginException, so the login context reports it like any other failed login; the underlying
 * exception, if any, is kept as the cause.
 */
package com.torrotix.security.authentication.ldap;

import javax.security.auth.login.LoginException;

public class LdapLoginException extends LoginException {
    private static final long serialVersionUID = 1L;

    public LdapLoginException(String message) {
        super(message);
    }

    public LdapLoginException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public LdapLoginException(Throwable cause) {
        super(cause == null ? null : cause.getMessage());
        initCause(cause);
    }
}
