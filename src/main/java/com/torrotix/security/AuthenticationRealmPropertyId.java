/*
 * The embeddable composite key of a realm property, made of the owning realm (joined through
 * sec_authentication_realm_id) and a property name of at most 1024 characters. Equality and
 * hashing both depend on these two fields, so persistence and hash-based collections treat two ids
 * with the same realm and name as the same row.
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
public class AuthenticationRealmPropertyId implements Serializable
{

    /** serialization field */
    private static final long serialVersionUID = 1L;

    /**
     * JPA operations applied through this key, such as persist or merge, are applied to the
     * referenced realm as well; remove is not, so the realm outlives its individual properties.
     */
    @ManyToOne(cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name="sec_authentication_realm_id")
    private AuthenticationRealm realm;

    @Length(max=1024)
    private String    name;

    
    
    /**
     * This is the no-argument constructor the persistence provider needs to build an empty id
     * before filling its fields.
     */
    AuthenticationRealmPropertyId() 
    {
        // nothing to do here
    }
     
    AuthenticationRealmPropertyId(AuthenticationRealm realm, String name) 
    {
        setRealm(realm); 
        setName(name);
    }
    
    private void setRealm(AuthenticationRealm realm) {
        this.realm = realm;
    }
    
    public AuthenticationRealm getRealm() {
        return this.realm;
    }
    
    private void setName(String name) 
    {
        this.name = name;
    }
    
    public String getName() 
    {
        return this.name;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        boolean isEqual = false;
        
        // The name is compared with String.equals, so a non-null name is assumed here. The realm
        // is compared with Objects.equals, so a null realm matches only another null realm.
        if (obj != null && obj instanceof AuthenticationRealmPropertyId) {
            AuthenticationRealmPropertyId other = (AuthenticationRealmPropertyId)obj;
            isEqual = getName().equals(other.getName())
                    && Objects.equals(getRealm(), other.getRealm());
        }
        
        return isEqual;
    }
    
    /**
     * The class hash, name hash and realm hash are folded together with the usual multiply-by-31
     * scheme: ((31 + class)*31 + name)*31 + realm, with int overflow wrapping silently.
     */
    @Override
    public int hashCode() 
    {
        int hash = 1;
        hash = hash*31 + getClass().hashCode();
        hash = hash*31 + name.hashCode();
        hash = hash*31 + realm.hashCode();
        
        return hash;
    }

}
