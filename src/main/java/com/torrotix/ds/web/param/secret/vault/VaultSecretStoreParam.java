/*
 * Narrows SecretStoreParam to Vault stores: parsing and lookup are inherited unchanged, and
 * getValue rejects any resolved store that is not a VaultSecretStore with an HTTP 400 response.
 */
package com.torrotix.ds.web.param.secret.vault;

import com.torrotix.ds.secret.SecretStore;
import com.torrotix.ds.secret.SecretStoreFactory;
import com.torrotix.ds.secret.vault.VaultSecretStore;
import com.torrotix.ds.web.param.secret.SecretStoreParam;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class VaultSecretStoreParam extends SecretStoreParam {
    
    public VaultSecretStoreParam(SecretStore value) {
        super(value);
    }
    
    public VaultSecretStoreParam(String param) {
        super(param);
    }
    
    public VaultSecretStoreParam(UUID param) {
        this(param.toString());
    }
    
    public VaultSecretStoreParam(SecretStore value, SecretStoreFactory secretStoreFactory) {
        super(value, secretStoreFactory);
    }
    
    public VaultSecretStoreParam(String param, SecretStoreFactory secretStoreFactory) {
        super(param, secretStoreFactory);
    }
    

    /**
     * Overrides with a covariant return type, so callers receive a VaultSecretStore without
     * casting.
     */
    @Override
    public VaultSecretStore getValue() {
        SecretStore result = super.getValue();
        
        // isInstance is false for null, so a null result from the parent also ends in BAD_REQUEST
        // rather than a null return.
        if(!VaultSecretStore.class.isInstance(result)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).build());
        }
        
        return (VaultSecretStore) result;
    }
}
