package com.torrotix.ds.secret.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;

import java.util.Map;

import org.junit.jupiter.api.Test;

import vault.VaultStandIn;

/**
 * Resolution of ${p:secret:vault:<store>:<role>:<mount>/<path>:<key>} through VaultPropertyResolver
 * and VaultClient against the Vault stand-in on loopback. On the server this runs when a process
 * step is sent to an agent; here the store and AppRole (read from the database there) are given
 * through the resolver's own Factory, and the secret id through the run's prompt map.
 */
class VaultPropertyResolverIT {

    private static final String REF = "jdbc://db?password=${p:secret:vault:store1:role1:secret/app/db:password}";

    @Test
    void aVaultReferenceResolvesToTheSecretAndTheTokenIsRevoked() throws Exception {
        try (VaultStandIn vault = new VaultStandIn().appRole("role-id-1", "secret-id-1")
                .secret("secret", "app/db", Map.of("password", "pw-123"))) {
            SecurePropSet secure = new SecurePropSet();
            VaultPropertyResolver resolver = resolver(vault, secure, "secret-id-1");

            assertEquals("jdbc://db?password=pw-123", resolver.resolve(REF));
            assertTrue(secure.contains("pw-123"));
            assertEquals(1, vault.liveTokens());

            // an expired token is answered with 403: the client logs in again and reads once more
            vault.expireTokens();
            assertEquals("jdbc://db?password=pw-123", resolver.resolve(REF));
            // a key the secret lacks is left unresolved
            assertEquals("${p:secret:vault:store1:role1:secret/app/db:user}",
                resolver.resolve("${p:secret:vault:store1:role1:secret/app/db:user}"));

            resolver.close();
            assertEquals(0, vault.liveTokens());
        }
    }

    @Test
    void aWrongSecretIdOrMissingSecretIsRefused() throws Exception {
        try (VaultStandIn vault = new VaultStandIn().appRole("role-id-1", "secret-id-1")) {
            VaultPropertyResolver wrong = resolver(vault, new SecurePropSet(), "not-the-secret-id");
            Exception e = assertThrows(RuntimeException.class, () -> wrong.resolve(REF));
            assertTrue(e.getMessage().contains("Error attempting to login to Vault: Status Code 400"), e.getMessage());

            VaultPropertyResolver missing = resolver(vault, new SecurePropSet(), "secret-id-1");
            e = assertThrows(RuntimeException.class, () -> missing.resolve(REF));
            assertTrue(e.getMessage().contains("Error retrieving key-values: Status Code 404"), e.getMessage());
            missing.close();

            VaultPropertyResolver none = resolver(vault, new SecurePropSet(), null);
            e = assertThrows(RuntimeException.class, () -> none.resolve(REF));
            assertTrue(e.getMessage().contains("Secret Id not found for Vault Secret Store"), e.getMessage());
        }
    }

    /** The role "role1" of store "store1" has no stored secret id; the run's prompt map holds it. */
    private static VaultPropertyResolver resolver(VaultStandIn vault, SecurePropSet secure, String promptedSecretId) {
        VaultSecretStore store = new VaultSecretStore() {
            @Override public String getName() { return "store1"; }
            @Override public String getUrl() { return vault.url() + "/"; }
            @Override public String getNamespace() { return null; }
        };
        VaultAppRole role = new VaultAppRole() {
            @Override public String getName() { return "role1"; }
            @Override public String getRoleId() { return "role-id-1"; }
            @Override public String getSecretId() { return null; }
            @Override public VaultSecretStore getVaultSecretStore() { return store; }
        };
        SecurePropMap prompts = new SecurePropMap();
        if (promptedSecretId != null) {
            prompts.put("store1:role1:SecretId", promptedSecretId);
        }
        return new VaultPropertyResolver(Map.of(), secure, prompts, new VaultPropertyResolver.Factory() {
            @Override
            VaultAppRole getAppRole(String roleId, String storeId) {
                assertEquals("role1", roleId);
                assertEquals("store1", storeId);
                return role;
            }

            @Override
            VaultClient create(String url, String roleId, String secret, String namespace) {
                return new VaultClient(url, roleId, secret, namespace, new UDHttpClientFactory(), new VaultClient.RequestFactory());
            }
        });
    }
}
