/*
 * Rewrites every crypt_v1 and pbe secure value found in a string so that it ends up under the
 * target key, and leaves all other text untouched. rotate() passes the string to a PatternReplacer
 * built from CRYPT_STRING_PATTERN, together with accept() and transform() as callbacks. A crypt_v1
 * value is decrypted and its plaintext is rotated recursively. It is then re-encrypted when nested
 * values changed or when its key was not the target. A pbe value is unscrambled and rescrambled
 * only when nested values changed. References, replacements, unknown keys and failures are counted
 * in the per-table stats, and checked crypto errors cross the callbacks wrapped in GSEException.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.regex.Pattern;

public class SecureValueKeyRotater {

    private static final String CRYPT_V1_PREFIX = "crypt_v1{";
    private static final String PBE_PREFIX      = "pbe{";
    /**
     * Exact text of a pbe value that holds null; accept() matches it whole, so it is never
     * transformed.
     */
    private static final String PBE_NULL        = "pbe{null}";

    // Matches crypt_v1{...|...|...|...} and pbe{...} values anywhere in a string.
    private static final Pattern CRYPT_STRING_PATTERN =
        Pattern.compile("crypt_v1\\{[^|]+\\|[^|]+\\|[^|]+\\|[^}]+\\}|pbe\\{[^}]+\\}");

    private final KeyNameNormalizer keyNameNormalizer;
    /**
     * Already normalized by the factory; values under this key are rewritten only when their
     * nested content changes.
     */
    private final String normalizedTargetKey;
    /**
     * Normalized keys whose values are accepted and re-encrypted under the target key; the factory
     * removes the target from this set.
     */
    private final Set<String> normalizedOtherKeys;
    private final PatternReplacer replacer;
    private final Crypto crypto;
    /**
     * Stats for the one table this rotater serves; every transform records into it.
     */
    private final KeyRotateStats.TableStats tableStats;

    // Carries a GeneralSecurityException through the replacer callbacks
    static final class GSEException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        GSEException(GeneralSecurityException cause) {
            super(cause);
        }

        /**
         * Skips capturing a stack trace for the wrapper, since the wrapped cause already carries
         * one and is the exception rotate rethrows.
         */
        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    } 

    /**
     * Instance wrapper over the static CryptStringUtil calls, so the rotater depends on an object
     * whose non-final methods a subclass can override.
     */
    static class Crypto {

        public String encrypt(String plaintext) throws GeneralSecurityException {
            return CryptStringUtil.encrypt(plaintext);
        }

        public String decrypt(String ciphertext) {
            return CryptStringUtil.decryptOnce(ciphertext);
        }
        
        public String scramble(String plaintext) throws GeneralSecurityException {
            return CryptStringUtil.scramble(plaintext);
        }

        public String unscramble(String scrambled) throws GeneralSecurityException {
            return CryptStringUtil.unscrambleOnce(scrambled);
        }

        public String getKeyName(String cryptString) throws GeneralSecurityException {
            return CryptStringUtil.keyName(cryptString);
        }
    }

    SecureValueKeyRotater(
        KeyNameNormalizer keyNameNormalizer,
        Crypto crypto, String normalizedTargetKey, Set<String> normalizedOtherKeys,
        KeyRotateStats.TableStats tableStats)
    {
        this.keyNameNormalizer = requireNonNull(keyNameNormalizer);
        this.crypto = requireNonNull(crypto);
        this.normalizedTargetKey = requireNonNull(normalizedTargetKey);
        this.tableStats = requireNonNull(tableStats);
        this.normalizedOtherKeys = requireNonNull(normalizedOtherKeys);
        // The callbacks cannot throw checked exceptions, so both of them wrap
        // GeneralSecurityException in GSEException.
        this.replacer = new PatternReplacer(CRYPT_STRING_PATTERN, this::accept, this::transform);
    }

    public String rotate(String input) throws GeneralSecurityException {
        return rotateWithCurrentTable(input);
    }

    /**
     * Also called from transformCryptV1 and transformPbe on decrypted plaintext, which is how
     * values nested inside another value's plaintext get rotated first.
     */
    private String rotateWithCurrentTable(String input) throws GeneralSecurityException {
        if (input == null || input.isEmpty()) {
            return input;
        }

        // A cheap substring scan that skips the regex pass when no secure value can be present.
        if (!input.contains(CRYPT_V1_PREFIX) && !input.contains(PBE_PREFIX)) {
            return input;
        }

        try {
            return replacer.replace(input);
        }
        catch (GSEException e) {
            // Unwraps the checked exception carried out of the callbacks; GSEException is only
            // ever built around a GeneralSecurityException, so the cast holds.
            throw (GeneralSecurityException) e.getCause();
        }
    }

    /**
     * Delegates to the replacer's own count; nested passes run through the same replacer.
     */
    long getRotations() {
        return replacer.getReplacements();
    }

    /**
     * The pattern only matches text that starts with one of the two prefixes, which the assert
     * restates.
     */
    private String transform(String original) {
        if (original.startsWith(PBE_PREFIX)) { 
            return transformPbe(original); 
        }
        else {
            assert original.startsWith(CRYPT_V1_PREFIX);
            return transformCryptV1(original);
        }
    }

    // "null" pbe values are skipped; all other pbe values are accepted and their
    // status is recorded during transform(). crypt_v1 values are accepted by key name.
    private boolean accept(String original) {
        if (original.equals(PBE_NULL)) {
            return false;
        }
        else if (original.startsWith(PBE_PREFIX)) {
            return true;
        }
        else {
            assert original.startsWith(CRYPT_V1_PREFIX);
            return acceptCryptV1(original);
        }
    }

    private boolean acceptCryptV1(String original) {
        try {
            // The target key is never one of the other keys
            assert !normalizedOtherKeys.contains(normalizedTargetKey);

            // The key name is normalized the same way as the configured keys so that the set and
            // equality checks compare like with like; a null name means the value is skipped.
            final String keyName = normalize(crypto.getKeyName(original));
            if (keyName == null) {
                return false;
            }
            else if (normalizedOtherKeys.contains(keyName)) {
                return true;
            }
            else if (keyName.equals(normalizedTargetKey)) {
                return true;
            }
            // A key that is neither the target nor a listed other key is left untouched and
            // reported.
            tableStats.recordUnknownKey(keyName);
            return false;
        }
        catch (GeneralSecurityException e) {
            throw new GSEException(e);
        }
    }

    /**
     * Only called for values that accept() passed, so the key is either the target or one of the
     * other keys.
     */
    private String transformCryptV1(String original) {
        requireNonNull(original);

        try {
            JsonEscaper escaper = null;
            String input;
            // A value embedded in JSON text may contain escape sequences; it is unescaped before
            // the crypto calls and re-escaped afterwards so the result matches the surrounding
            // escaping.
            if (JsonEscaper.containsEscape(original)) {
                escaper = new JsonEscaper();
                input = escaper.unescape(original);
            }
            else {
                input = original;
            }

            final String keyName = normalize(crypto.getKeyName(input));

            String decrypted;
            // Runs at most twice: first on the unescaped text, then, if that does not decrypt, on
            // the raw original. With no escaper, a failure returns the original unchanged and
            // counts it against the key.
            while (true) {
                decrypted = crypto.decrypt(input);
                if (isDecryptionNoOp(input, decrypted)) {
                    // Decryption failed; retry once with the original value if it had been unescaped
                    if (escaper == null) {
                        tableStats.recordFailedDecryption();
                        tableStats.recordKeyFailedDecryption(keyName);
                        tableStats.recordKeyReference(keyName);
                        return original;
                    }
                    escaper = null;
                    input = original;
                    continue;
                }
                else {
                    break;
                }
            }

            final String rotated = rotateWithCurrentTable(decrypted);

            String result;
            // Example: a value under one of the other keys with no nested values decrypts to text
            // that rotates to itself, but its key differs from the target, so it is re-encrypted
            // and counted as a replacement. Under the target key the same value is kept exactly as
            // input.
            if (Cmp.isChanged(decrypted, rotated) || !normalizedTargetKey.equals(keyName)) {
                result = crypto.encrypt(rotated);
                tableStats.recordKeyReplacement(keyName);
            }
            else {
                result = input;
            }
            tableStats.recordKeyReference(keyName);

            if (escaper != null) {
                result = escaper.escape(result);
                // If re-escaping reproduces the original text, the original instance is returned
                // rather than an equal copy.
                if (result.equals(original)) {
                    result = original;
                }
            }

            return result;
        }
        catch (GeneralSecurityException e) {
            throw new GSEException(e);
        }
    }

    /**
     * Follows the same unescape, retry and re-escape flow as transformCryptV1. Pbe values carry no
     * key name, so no per-key counts are kept, and a value is rescrambled only when its nested
     * content changed.
     */
    private String transformPbe(String original) {
        requireNonNull(original);

        try {
            JsonEscaper escaper = null;
            String input;
            if (JsonEscaper.containsEscape(original)) {
                escaper = new JsonEscaper();
                input = escaper.unescape(original);
            }
            else {
                input = original;
            }

            String unscrambled;
            while (true) {
                try {
                    unscrambled = crypto.unscramble(input);
                    break;
                }
                catch (GeneralSecurityException | IllegalArgumentException e) {
                    if (escaper != null) {
                        escaper = null;
                        input = original;
                    }
                    else {
                        tableStats.recordFailedDecryption();
                        return original;
                    }
                }
            }

            final String rotated = rotateWithCurrentTable(unscrambled);

            String result;
            if (Cmp.isChanged(unscrambled, rotated)) {
                result = crypto.scramble(rotated);
            }
            else {
                result = input;
            }

            if (escaper != null) {
                result = escaper.escape(result);
                if (result.equals(original)) {
                    result = original;
                }
            }

            return result;
        }
        catch (GeneralSecurityException e) {
            throw new GSEException(e);
        }
    }

    /**
     * Null passes through so callers can test for a missing key name; the normalizer is never
     * handed null.
     */
    private String normalize(String keyName) {
        if (keyName == null) {
            return null;
        }
        else {
            return keyNameNormalizer.normalize(keyName);
        }
    }

    private boolean isDecryptionNoOp(String input, String output) {
        // An identical or same-length result is treated as a failed decryption
        return input == output || input.length() == output.length();
    }
}
