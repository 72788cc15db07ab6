/*
 * Persists one configuration property of an AuthorizationRealm, keyed by the owning realm and
 * property name in an embedded AuthorizationRealmPropertyId; the value is handed to
 * AbstractRealmProperty.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "sec_authorization_realm_prop")
public class AuthorizationRealmProperty extends AbstractRealmProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    
    @EmbeddedId
    private AuthorizationRealmPropertyId id;
    
    protected AuthorizationRealmProperty() {
    }
    
    /**
     * Protected, so properties are created through AuthorizationRealm.setProperty.
     */
    protected AuthorizationRealmProperty(AuthorizationRealm realm, String name, String value) {
        super(value);
        id = new AuthorizationRealmPropertyId(realm, name);
    }
    
    public AuthorizationRealm getRealm() {
        return id.getRealm();
    }
    
    @Override
    public String getName() {
        return id.getName();
    }
}
