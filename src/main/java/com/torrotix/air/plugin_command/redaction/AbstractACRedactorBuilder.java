/*
 * Collects secrets and a replacement token for both redactor builders. The shared set drops null
 * and empty secrets and merges duplicates. At build time each secret is handed to the subclass's
 * encoding hook, and then the trie's failure links are built.
 */
package com.torrotix.air.plugin_command.redaction;

import com.torrotix.air.plugin_command.redaction.trie.Trie;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

abstract class AbstractACRedactorBuilder<T extends AbstractACRedactorBuilder<T>> {
    protected String redactToken = "****";
    protected Set<String> knownSecrets = new HashSet<>();
    
    public T addSecret(final String secret) {
        if (secret != null && secret.length() != 0) {
            knownSecrets.add(secret);
        }
        
        return self();
    }
    
    public T addSecrets(final Collection<String> secrets) {
        for (final String s : secrets) {
            addSecret(s);
        }
        
        return self();
    }
    
    public T setRedactToken(final String redactToken) {
        // Calling getClass() throws a NullPointerException for a null token, so an invalid token
        // fails here rather than at build time.
        redactToken.getClass();
        this.redactToken = redactToken;
        return self();
    }
    
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }
    
    protected Trie buildTrie() {
        final Trie.TrieBuilder tb = Trie.builder();
        
        for (final String s : knownSecrets) {
            addSecret(tb, s);
        }
        
        return tb.build();
    }
    
    protected abstract void addSecret(Trie.TrieBuilder builder, String secret);
}
