/*
 * Resolves a SecretStore from a parameter string through an injected or looked-up
 * SecretStoreFactory, using an id lookup after UUID conversion and a name lookup. Both lookups
 * pass the withoutSecurity flag to the factory's queries, and the flag is read only when parse
 * runs, so it must be set before the value is parsed.
 */
package com.torrotix.ds.web.param.secret;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.SecretStore;
import com.torrotix.ds.secret.SecretStoreFactory;

import java.util.UUID;

public class SecretStoreParam extends AbstractParam<SecretStore> {
    
    /**
     * Set in every constructor; the one-argument constructors take it from FactoryLookup.
     */
    private SecretStoreFactory fact;
    private boolean withoutSecurity = false;
    
    public SecretStoreParam(SecretStore value) {
        this(value, FactoryLookup.getSecretStoreFactory());
    }
    
    public SecretStoreParam(String param) {
        this(param, FactoryLookup.getSecretStoreFactory());
    }
    
    public SecretStoreParam(SecretStore value, SecretStoreFactory secretStoreFactory) {
        super(value);
        this.fact = secretStoreFactory;
    }
    
    public SecretStoreParam(String param, SecretStoreFactory secretStoreFactory) {
        super(param);
        this.fact = secretStoreFactory;
    }
    
    public void withoutSecurity() {
        this.withoutSecurity = true;
    }

    @Override
    protected SecretStore parse(String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, 
            id -> fact.byId(id).withoutSecurity(withoutSecurity).nullIfNotFound().get(), 
            name -> fact.byName(name).withoutSecurity(withoutSecurity).get(), 
            i18nMsg("No secret store found"));
    }
}
