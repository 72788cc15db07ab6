/*
 * Scans text for property tokens naming Vault secrets and collects the secret prompts of the app
 * roles they refer to. The store and role are read from the fourth and fifth colon-separated parts
 * of a token such as "p:secret:vault:<store>:<role>:...". Roles that fail to load are skipped, so
 * the result holds prompts only for roles that exist and still lack a stored secret id.
 */
package com.torrotix.ds.secret.vault;

import com.torrotix.air.plugin.runtime.AbstractPropertyResolver;
import com.torrotix.ds.secret.SecretPrompt;
import com.torrotix.ds.web.param.secret.vault.VaultAppRoleParam;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Finds all vault secret tokens in a text.
 *
 * @see com.torrotix.ds.secret.SecretPrompt
 */
public class VaultSecretFinder {

    private static final Logger log = Logger.getLogger(VaultSecretFinder.class);

    private final Factory fact;

    static class Factory {
        /**
         * Any lookup failure, such as an unknown store or role, is debug-logged and turned into
         * null, which find() skips.
         */
        VaultAppRole getVaultAppRole(String store, String role) {
            try {
                return new VaultAppRoleParam(store, role).getValue();
            }
            catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Error loading vault app role", e);
                }
                return null;
            }
        }
    }

    public VaultSecretFinder() {
        this(new Factory());
    }

    VaultSecretFinder(Factory fact) {
        (this.fact = fact).getClass();
    }

    /**
     * Find all vault secrets in the text.
     * @param value
     * @return each secret as a SecretPrompt.
     */
    public Stream<SecretPrompt> find(String value) {
        if (StringUtils.isEmpty(value)) {
            return Stream.empty();
        }

        // Prompts are collected in a set, so a role named by several tokens adds its prompts only
        // once when SecretPrompt's equals treats them as the same.
        Set<SecretPrompt> result = new HashSet<>();

        Pattern patt = AbstractPropertyResolver.tokenPattern;
        Matcher match = patt.matcher(value);

        while (match.find()) {
            String name = match.group(1);
            // The "p:" part comes before "secret:vault:", which moves the store and role to
            // parts[3] and parts[4].
            if (name.startsWith("p:secret:vault:")) {
                String[] parts = name.split(":");

                VaultAppRole role = fact.getVaultAppRole(parts[3], parts[4]);
                if (role != null) {
                    // A role with a stored secret id gives an empty set, so it adds nothing here.
                    result.addAll(role.getSecretPrompts());
                }
            }
        }
        return result.stream();
    }
}
