/*
 * Persists OpenID nonces with their expiration time in table sec_auth_nonce through JPA, with
 * Hibernate second-level caching turned off.
 */
package com.torrotix.security.authentication.openid;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "sec_auth_nonce")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AuthNonce {

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Column(name = "expiration")
    private Long expiration;

    /**
     * No-argument constructor that JPA uses to instantiate rows it loads.
     */
    protected AuthNonce() {
        // nothing to do
    }

    /**
     * The getClass calls make construction throw NullPointerException when id or expiration is
     * null.
     */
    public AuthNonce(String id, Long expiration) {
        this.id = id;
        this.id.getClass();
        this.expiration = expiration;
        this.expiration.getClass();
    }

    public Long getExpiration() {
        return expiration;
    }

    public String getId() {
        return id;
    }

}
