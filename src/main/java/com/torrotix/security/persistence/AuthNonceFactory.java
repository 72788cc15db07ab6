/*
 * Stores, checks and removes the nonces used in OpenID Connect sign-in, keyed by nonce value with
 * an absolute expiry time. A nonce is saved when issued, later fetched and deleted in one step so
 * it can be consumed only once, and then checked for expiry with validate. Expired rows are purged
 * in bulk by a user allowed to manage security.
 */
package com.torrotix.security.persistence;

import com.nimbusds.openid.connect.sdk.Nonce;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.authentication.openid.AuthNonce;

import org.apache.log4j.Logger;
import org.hibernate.query.Query;

public class AuthNonceFactory extends BaseFactory {
    private static final Logger log = Logger.getLogger(AuthNonceFactory.class);

    /**
     * retrieve the given nonce and delete it from the database, regardless of whether or not it has expired
     */
    public AuthNonce getNonceAndDelete(Nonce nonce) {
        // Deletion happens before any expiry check, so an expired nonce is still removed and
        // returned; null means the nonce was never stored or was already used.
        AuthNonce existingNonce = getById(nonce.getValue());
        if (existingNonce != null) {
            getSession().delete(existingNonce);
        }
        return existingNonce;
    }

    public boolean validate(AuthNonce nonce) {
        long now = System.currentTimeMillis();
        long expiration = nonce.getExpiration();
        // Expiration is in epoch milliseconds and the comparison is strict: with expiration 1000,
        // now 999 is valid and now 1000 is not.
        return (now < expiration);
    }

    public AuthNonce createAuthNonce(String nonce, long expiry) {
        AuthNonce authNonce = new AuthNonce(nonce, expiry);
        getSession().save(authNonce);
        if (log.isTraceEnabled()) {
            log.trace(String.format("Nonce created: nonce={%s}", nonce));
        }
        return authNonce;
    }

    /**
     * deletes all expired AuthNonces from the database.
     * 
     * @return the number of nonces deleted
     */
    public int deleteExpiredAuthNonces() throws AirSecurityException {
        // The permission check runs first, so a caller without it deletes nothing.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // This is a bulk HQL delete, and nonces whose expiration equals now are kept.
        Query<?> q = getSession().createQuery("delete from AuthNonce where expiration < :now");
        q.setParameter("now", System.currentTimeMillis());
        return q.executeUpdate();
    }

    /**
     * do not expose this publicly
     */
    protected AuthNonce getById(String nonce) {
        return getSession().get(AuthNonce.class, nonce);
    }

    /**
     * do not expose this publicly
     */
    protected void deleteAll() {
        // Removes every nonce, with no permission check and no expiry filter.
        getSession().createQuery("delete from AuthNonce").executeUpdate();
    }
}
