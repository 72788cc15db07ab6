/*
 * Holds the built-in string crypt algorithms, picks defaults, and maps each algorithm's prefix to
 * it for lookup. Construction first gives the shared SecureRandom to every algorithm that lacks
 * one. It then picks as default encryption the first supported entry in array order that can
 * decode, and as default hash the first supported entry that cannot decode, failing if either is
 * missing. More algorithms can be registered by prefix later, and the concurrent map lets lookups
 * and additions overlap.
 */
package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.commons.util.crypto.algs.DESAlg;
import com.torrotix.commons.util.crypto.algs.PBEAlg;
import com.torrotix.commons.util.crypto.algs.PlainAlg;
import com.torrotix.commons.util.crypto.algs.hash.NeverHash;
import com.torrotix.commons.util.crypto.algs.hash.PBKDF2WithHmacSHA1Alg;
import com.torrotix.commons.util.crypto.algs.hash.PBKDF2WithHmacSHA512Alg;
import com.torrotix.commons.util.crypto.algs.hash.SHA256Alg;
import com.torrotix.commons.util.crypto.algs.hash.SHA512Alg;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class AlgRegistry {

    public static final CryptStringAlgorithm PBE_ALG = new PBEAlg();
    public static final CryptStringAlgorithm DES_ALG = new DESAlg();
    public static final CryptStringAlgorithm PLAIN_ALG = new PlainAlg();
    private static final CryptStringAlgorithm SHA512_ALG = new SHA512Alg();
    private static final CryptStringAlgorithm SHA256_ALG = new SHA256Alg();
    private static final CryptStringAlgorithm PBKDF2_ALG = new PBKDF2WithHmacSHA1Alg();
    private static final CryptStringAlgorithm PBKDF2_HMACSHA512_ALG = new PBKDF2WithHmacSHA512Alg();

    /**
     * Array order sets default priority, and a later entry with the same prefix replaces an
     * earlier one in the lookup map.
     */
    private static CryptStringAlgorithm ALGS[] = new CryptStringAlgorithm[] { PBE_ALG, DES_ALG, PLAIN_ALG, PBKDF2_HMACSHA512_ALG, PBKDF2_ALG, SHA512_ALG, SHA256_ALG, new NeverHash() };

    // default encryption and hash algorithms
    private CryptStringAlgorithm DEFAULT_CRYPT_ALG = null;
    private CryptStringAlgorithm DEFAULT_HASH_ALG = null;

    /**
     * Keyed by getAlgPrefix; for a duplicate prefix, only the last put is kept.
     */
    private final ConcurrentMap<String, CryptStringAlgorithm> prefix2AlgLookup = new ConcurrentHashMap<>();
    private final SecureRandom secureRandom;

    public AlgRegistry() {
        this.secureRandom = SecureRandomHelper.getSecureRandom();

        // primary secure random for all algorithms
        for (final CryptStringAlgorithm alg : ALGS) {
            // Algorithms that already carry a SecureRandom keep it.
            if (alg.getSecureRandom() == null) {
                alg.setSecureRandom(secureRandom);
            }
        }

        // always use first supported algorithm for encrypt
        for (final CryptStringAlgorithm alg : ALGS) {
            // Example: if the first decodable entry reports itself unsupported, the next decodable
            // and supported entry in array order becomes the default.
            if (alg.isDecodeSupported() && alg.isSupported()) {
                DEFAULT_CRYPT_ALG = alg;
                break;
            }
        }

        if (DEFAULT_CRYPT_ALG == null) {
            throw new IllegalStateException("Could not find any supported encryption algorithms");
        }

        // first supported one-way algorithm is the default hash
        for (final CryptStringAlgorithm alg : ALGS) {
            // Entries that cannot decode are one-way; the first supported one wins.
            if (!alg.isDecodeSupported() && alg.isSupported()) {
                DEFAULT_HASH_ALG = alg;
                break;
            }
        }

        if (DEFAULT_HASH_ALG == null) {
            throw new IllegalStateException("Could not find any supported hash algorithms");
        }

        for (final CryptStringAlgorithm alg : ALGS) {
            prefix2AlgLookup.put(alg.getAlgPrefix(), alg);
        }
    }

    public CryptStringAlgorithm getDefaultHash() {
        return DEFAULT_HASH_ALG;
    }

    public CryptStringAlgorithm getDefaultCrypt() {
        return DEFAULT_CRYPT_ALG;
    }

    public SecureRandom getDefaultSecureRandom() {
        return secureRandom;
    }

    public void addCryptStringAlgorithm(CryptStringAlgorithm alg) {
        if (alg.getSecureRandom() == null) {
            alg.setSecureRandom(getDefaultSecureRandom());
        }
        // Replaces any algorithm already registered under the same prefix, including a built-in
        // one.
        prefix2AlgLookup.put(alg.getAlgPrefix(), alg);
    }

    public CryptStringAlgorithm getAlg(String prefix) {
        // Returns null for an unknown prefix; a null prefix throws NullPointerException from the
        // concurrent map.
        return prefix2AlgLookup.get(prefix);
    }

    public Set<String> getAlogrithmPrefixes() {
        // Copied into a new set, so callers get a snapshot that later additions do not change.
        return Collections.unmodifiableSet(new HashSet<>(prefix2AlgLookup.keySet()));
    }

    public Set<CryptStringAlgorithm> getAlogrithms() {
        return Collections.unmodifiableSet(new HashSet<>(prefix2AlgLookup.values()));
    }

}
