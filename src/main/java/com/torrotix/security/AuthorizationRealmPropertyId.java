/*
 * Composite key of an authorization realm property, made of the owning realm and the property
 * name, so one realm holds at most one row per name.
 */
package com.torrotix.security;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.validator.constraints.Length;

@Embeddable
public class AuthorizationRealmPropertyId implements Serializable{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Many property keys point to one realm through this join column, and the cascade carries
     * persistence operations other than removal from a key on to its realm.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "sec_authorization_realm_id")
    private AuthorizationRealm realm;
    
    @Length(max = 1024)
    private String name;
    
    AuthorizationRealmPropertyId() {
    }
    
    AuthorizationRealmPropertyId(AuthorizationRealm realm, String name) {
        setRealm(realm);
        setName(name);
    }
    
    private void setRealm(AuthorizationRealm realm) {
        this.realm = realm;
    }

    public AuthorizationRealm getRealm() {
        return realm;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Equality and hashCode use the name and the realm, so two keys compare equal only when
     * they share both.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        
        if (obj != null && obj instanceof AuthorizationRealmPropertyId) {
            isEqual = getName().equals(((AuthorizationRealmPropertyId) obj).getName())
                    && Objects.equals(getRealm(), ((AuthorizationRealmPropertyId) obj).getRealm());
        }
        
        return isEqual;
    }
    
    @Override
    public int hashCode() {
        return 31 * getName().hashCode() + Objects.hashCode(getRealm());
    }
}
