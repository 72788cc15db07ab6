/*
 * Resolves "secret:vault:<store>:<role>:<mount>/<path>:<key>" property names by reading the secret
 * through a VaultClient. One client is made per store and role pair and kept for the life of the
 * resolver. A role without a stored secret id takes it from externalSecretStorePropsMap instead.
 * Each non-empty value found is added to securePropValues, and close() closes every client that
 * was created.
 */
package com.torrotix.ds.secret.vault;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.plugin.runtime.AbstractPropertyResolver;
import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.web.param.secret.vault.VaultAppRoleParam;

import java.io.Closeable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
* Resolves property values using a Vault secret store.
*
*/
public class VaultPropertyResolver extends AbstractPropertyResolver
implements Closeable {

    public static final String VAULT_PROP_PREFIX = "secret:vault:";

    /**
     * Keyed by "<store>:<role>", so each pair logs in to Vault once per resolver however many
     * properties use it.
     */
    private final Map<String, VaultClient> clientMap;
    private final Factory fact;
    private final SecurePropSet securePropValues;
    private final SecurePropMap externalSecretStorePropsMap;

    /**
     * Separate so tests can supply their own clients and app roles; note that getAppRole takes the
     * role first and the store second.
     */
    static class Factory {
        VaultClient create(String url, String roleId, String secret, String namespace) {
            return new VaultClient(url, roleId, secret, namespace);
        }
        VaultAppRole getAppRole(String roleId, String storeId) {
            return new VaultAppRoleParam(storeId, roleId).getValue();
        }
    }

    public VaultPropertyResolver(Map<String, String> props,
            SecurePropSet securePropValues,
            SecurePropMap externalSecretStorePropsMap) {
        this(props, securePropValues, externalSecretStorePropsMap, new Factory());
    }

    VaultPropertyResolver(Map<String, String> props,
            SecurePropSet securePropValues,
            SecurePropMap externalSecretStorePropsMap,
            Factory fact) {
        // The base resolver is given only the plain props map, with both other maps empty.
        super(new DefaultPluginPropertyProvider(props,
                Collections.emptyMap(), Collections.emptyMap()));
        (this.fact = fact).getClass();
        (this.securePropValues = securePropValues).getClass();
        (this.externalSecretStorePropsMap = externalSecretStorePropsMap).getClass();
        clientMap = new HashMap<>();
    }

    @Override
    protected String getProperty(String propName) {
        if (propName.startsWith(VAULT_PROP_PREFIX)) {
            propName = propName.substring(VAULT_PROP_PREFIX.length());
            // Limit 3 keeps colons in the remainder; "s1:r1:secret/app:pass" splits into "s1",
            // "r1" and "secret/app:pass", and getSecretV2 then splits off the key.
            String[] parts = propName.split(":", 3);

            // Names with fewer than three parts after the prefix are not resolved here and give
            // null.
            if (parts.length == 3) {
                VaultClient client = getClient(parts[0], parts[1]);
                String result = client.getSecretV2(parts[2]);

                if (StringUtils.isNotEmpty(result)) {
                    // Empty values are not recorded; the value returned is the same either way.
                    securePropValues.add(result);
                }
                return result;
            }
        }
        return null;
    }

    private VaultClient getClient(String store, String role) {
        // If the lambda throws, nothing is stored under the key, so a later property for the same
        // pair tries again.
        return clientMap.computeIfAbsent(store + ":" + role,
            key -> {
                VaultAppRole appRole = fact.getAppRole(role, store);
                String secretId = appRole.getSecretId();
                VaultSecretStore vaultStore = appRole.getVaultSecretStore();

                if (StringUtils.isEmpty(secretId)) {
                    // The fallback key uses the stored store and role names, for example
                    // "mystore:myrole:SecretId", the value asked for by the role's "SecretId"
                    // prompt.
                    secretId = externalSecretStorePropsMap.get(
                        String.format("%s:%s:SecretId", vaultStore.getName(), appRole.getName()));
                }
                if (StringUtils.isEmpty(secretId)) {
                    throw new TranslatableException("Secret Id not found for Vault Secret Store \"%1\" and AppRole \"%2\".", store, role);
                }
                return fact.create(vaultStore.getUrl(), appRole.getRoleId(), secretId, vaultStore.getNamespace());
            }
        );
    }

    @Override
    public void close() {
        // Each client revokes its own token and closes its HTTP client; clients are never removed
        // from the map.
        clientMap.values().forEach(VaultClient::close);
    }
}
