/*
 * Keeps only the issue and expiration times of an ID token as epoch milliseconds, a small
 * serializable value that can be held in place of the token itself.
 */
package com.torrotix.security;

import com.nimbusds.jwt.JWT;

import java.io.Serializable;

public class IdTokenProjection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long issueTime;
    private final long expirationTime;

    /**
     * @param jwt a JWT to parse for time claims.
     * @return a new IdTokenProjection.
     * @throws Exception if problem retrieving times from claims.
     */
    public static IdTokenProjection fromJWT(JWT jwt) throws Exception {
        // Any failure to parse the claims set or read either time claim surfaces as an exception,
        // which this method declares broadly.
        return new IdTokenProjection(
            jwt.getJWTClaimsSet().getIssueTime().getTime(),
            jwt.getJWTClaimsSet().getExpirationTime().getTime() );
    }

    public IdTokenProjection(long issueTime, long expirationTime) {
        this.issueTime = issueTime;
        this.expirationTime = expirationTime;
    }

    public long getIssueTime() {
        return issueTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

}
