/*
 * Pairs a SecurityUser with its IdTokenProjection; both are required and fixed once built.
 */
package com.torrotix.security;

import java.util.Objects;

public class SessionDetails {

    private final SecurityUser securityUser;
    private final IdTokenProjection idToken;

    /**
     * Objects.requireNonNull throws NullPointerException if either argument is null.
     */
    public SessionDetails(SecurityUser securityUser, IdTokenProjection idToken) {
        this.securityUser = Objects.requireNonNull(securityUser);
        this.idToken = Objects.requireNonNull(idToken);
    }

    public SecurityUser getSecurityUser() {
        return securityUser;
    }

    public IdTokenProjection getIdToken() {
        return idToken;
    }
}
