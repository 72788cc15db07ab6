/*
 * Builds one SecureValueKeyRotater per table. All of them share the normalizer, one Crypto, the
 * normalized target key and the normalized other-key set, and each gets its own table stats. Key
 * names are normalized once here, and the target must normalize to a non-null name.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecureValueKeyRotaterFactory {

    private final KeyNameNormalizer keyNameNormalizer;
    private final String targetKey;
    private final Set<String> otherKeys;
    private final SecureValueKeyRotater.Crypto crypto;
    private final KeyRotateStats stats;
 
    public SecureValueKeyRotaterFactory(
        KeyNameNormalizer keyNameNormalizer, KeyRotateStats stats,
        String targetKey, Collection<String> otherKeys)
    {
        this.keyNameNormalizer = requireNonNull(keyNameNormalizer);
        this.stats = requireNonNull(stats);
        this.targetKey = requireNonNull(keyNameNormalizer.normalize(targetKey));
        this.otherKeys = initOtherKeysSet(otherKeys);
        this.crypto = new SecureValueKeyRotater.Crypto();
    }

    public SecureValueKeyRotater create(String table) {
        return new SecureValueKeyRotater(
            keyNameNormalizer, crypto,
            targetKey, otherKeys, stats.getTableStats(table)
        );
    }

    private Set<String> initOtherKeysSet(Collection<String> otherKeys) {
        List<String> normalizedOtherKeys = new ArrayList<>(otherKeys);
        normalizedOtherKeys.replaceAll(keyNameNormalizer::normalize);
        Set<String> set = new HashSet<>(normalizedOtherKeys);
        // Removing the target keeps it out of the other keys, which acceptCryptV1 asserts; names
        // that normalize alike collapse to one entry.
        set.remove(targetKey);
        return set;
    }
}
