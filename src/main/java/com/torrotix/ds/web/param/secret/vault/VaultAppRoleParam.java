/*
 * Resolves a VaultAppRole from a parameter string: ids go to the app role factory, while names are
 * resolved inside a Vault secret store given by a VaultSecretStoreParam. Without a store parameter
 * the name lookup yields null, so only an id can match.
 */
package com.torrotix.ds.web.param.secret.vault;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.secret.vault.VaultAppRole;
import com.torrotix.ds.secret.vault.VaultAppRoleFactory;

import java.util.UUID;

public class VaultAppRoleParam extends AbstractParam<VaultAppRole> {
    
    private VaultAppRoleFactory factory = FactoryLookup.getVaultAppRoleFactory();
    private VaultSecretStoreParam secretStoreParam = null;

    public VaultAppRoleParam(VaultAppRole value) {
        super(value);
    }

    public VaultAppRoleParam(String param) {
        super(param);
    }
    
    public VaultAppRoleParam(UUID param) {
        this(param.toString());
    }
    
    /**
     * The first string identifies the store and the second the role; the role string is what this
     * parameter parses.
     */
    public VaultAppRoleParam(String storeParamString, String roleParamString) {
        super(roleParamString);
        setSecretStoreParam(new VaultSecretStoreParam(storeParamString));
    }
    
    public void setSecretStoreParam(VaultSecretStoreParam secretStoreParam) {
        this.secretStoreParam = secretStoreParam;
    }
    
    @Override
    protected VaultAppRole parse(String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion, factory::getVaultAppRole, n -> {
                if(secretStoreParam == null) return null;
                // Turns off the store's security check before getValue, which also rejects a store
                // that is not a VaultSecretStore with a 400 response.
                secretStoreParam.withoutSecurity();
                return secretStoreParam.getValue().getVaultAppRole(n);
            }, 
            i18nMsg("No vault app role for given name/id"));
    }
}
