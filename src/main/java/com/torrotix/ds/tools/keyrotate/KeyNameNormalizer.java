/*
 * Maps key names to a canonical form: left unchanged when case-sensitive, otherwise lower-cased,
 * so names that differ only in case compare equal.
 */
package com.torrotix.ds.tools.keyrotate;

import java.util.Locale;

/**
 * Normalizes key names.
 */
public class KeyNameNormalizer {
    private final boolean caseSensitive;

    public KeyNameNormalizer(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    public String normalize(String key) {
        key.getClass();
        if (isCaseSensitive()) {
            return key;
        }
        // Locale.US keeps lower-casing independent of the default locale; a null key has already
        // failed with NullPointerException above.
        return key.toLowerCase(Locale.US);
    }
}
