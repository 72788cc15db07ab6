/*
 * Resolves secret values held in a property map through a vault resolver, rewriting the map in
 * place. The constructor builds the resolver over the same map and property sets it receives.
 * resolveAllValues then replaces each value with its resolved form, and close releases the
 * resolver, which lets the class be used in try-with-resources.
 */
package com.torrotix.ds.secret;

import com.torrotix.ds.secret.vault.VaultPropertyResolver;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;

import java.io.Closeable;
import java.util.Map;

/**
 * Class to handle proper secure resolution of secret: properties based on configured SecretStores.
 */
public class ExternalSecretPropertyResolver implements Closeable {
    public static final String SECRET_PROP_PREFIX = "secret:";

    /** Factory for creating resolvers. Separate class to facilitate testing. */
    static class ResolverFactory {
        VaultPropertyResolver vault(Map<String, String> props, SecurePropSet set,
                SecurePropMap map) {
            return new VaultPropertyResolver(props, set, map);
        }
    }

    private final VaultPropertyResolver vault;
    /**
     * This is the caller's own map, not a copy; resolveAllValues changes it, and the vault
     * resolver is built over the same reference.
     */
    private final Map<String, String> props;

    public ExternalSecretPropertyResolver(Map<String, String> props,
            SecurePropSet securePropValues, SecurePropMap externalSecretStoreProps) {
        this(props, securePropValues, externalSecretStoreProps, new ResolverFactory());
    }

    ExternalSecretPropertyResolver(Map<String, String> props,
            SecurePropSet securePropValues, SecurePropMap externalSecretStoreProps,
            ResolverFactory fact) {
        this.props = props;
        vault = fact.vault(props, securePropValues, externalSecretStoreProps);
    }

    /**
     * Resolve all values within passed-in map.
     */
    public void resolveAllValues() {
        // Every entry is passed to vault.resolve regardless of its key; keys stay unchanged and
        // only values are replaced.
        props.replaceAll((k, v) -> {
            return vault.resolve(v);
        });
    }

    @Override
    public void close() {
        // Closing only delegates to the vault resolver; the map keeps whatever values were last
        // written.
        vault.close();
    }
}
