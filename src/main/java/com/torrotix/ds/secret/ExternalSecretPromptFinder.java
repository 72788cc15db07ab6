/*
 * Looks for secret prompts in a string by delegating to a vault finder. The factory builds a fresh
 * VaultSecretFinder on every call, so no finder state carries between calls. The package-private
 * constructor lets a different factory be supplied.
 */
package com.torrotix.ds.secret;

import static java.util.Objects.requireNonNull;

import com.torrotix.ds.secret.vault.VaultSecretFinder;

import java.util.stream.Stream;

/**
 * Class to find {@link SecretPrompt}s based on configured {@link SecretStore}s.
 */
public class ExternalSecretPromptFinder {
    /** Factory for creating underlying finders. Separate class to facilitate testing. */
    static class Factory {
        VaultSecretFinder createVaultFinder() {
            return new VaultSecretFinder();
        }
    }
    private final Factory fact;

    public ExternalSecretPromptFinder() {
        this(new Factory());
    }

    ExternalSecretPromptFinder(Factory fact) {
        this.fact = requireNonNull(fact);
    }

    /**
     * <p>Find {@link SecretPrompt}s within {@code value}.</p>
     * @param value Value in which to find {@link SecretPrompt}s.
     * @return Discovered {@link SecretPrompt}s, possibly empty.
     */
    public Stream<SecretPrompt> getSecretPrompts(String value) {
        return fact.createVaultFinder().find(value);
    }
}
