/*
 * A JPA entity mapped to sec_authentication_realm_prop that stores one named value of an
 * authentication realm. Its primary key is an embedded id that pairs the realm with the property
 * name, and the value is handed to the superclass.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name="sec_authentication_realm_prop")
public class AuthenticationRealmProperty extends AbstractRealmProperty implements Serializable 
{
    private static final long serialVersionUID = 1L;
    
    @EmbeddedId
    private AuthenticationRealmPropertyId  id;
    
    /**
     * This constructor is package-private, so only code in com.torrotix.security creates
     * properties. The realm and name become the composite key, and no setter here can change them
     * afterwards.
     */
    AuthenticationRealmProperty(AuthenticationRealm realm, String name, @NotNull String value) 
    {
        super(value);
        
        this.id = new AuthenticationRealmPropertyId(realm, name);
    }
    
    // Protected constructor for persistence layer only:
    //
    protected AuthenticationRealmProperty() 
    {
        // nothing to do here
    }
    
    public AuthenticationRealm getRealm() {
        return id.getRealm();
    }
    
    @Override
    public String getName() 
    {
        return id.getName();
    }
}
