package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Objects;

/**
 * This is a convenience class for inspecting and operating with standard formatted encrypted strings.
 * @see #encrypt(String)
 * @see #decrypt(String)
 * @see #shouldReencode(String)
 * @see #validate(String, String)
 */
public class CryptStringUtil {

    /**
     *
     * @return the default instance
     */
    public static synchronized CryptStringUtil getDefaultInstance() {
        // Created lazily under the class lock. A later setDefaultInstance replaces what every
        // static method in this class uses.
        if (instance == null) {
            instance = new CryptStringUtil();
        }
        return instance;
    }

    /**
     * @param alternateInstance non-null instance
     */
    // package private
    static synchronized void setDefaultInstance(CryptStringUtil alternateInstance) {
        // Package private, so only code in this package can swap the shared instance. Passing null
        // makes the next getDefaultInstance build a fresh one.
        instance = alternateInstance;
    }

    /**
     * @param alg the algorithm to register
     */
    public static void registerCryptStringAlgorithm(final CryptStringAlgorithm alg) {
        // Registers into whichever instance is the default at call time. Replacing the default
        // later drops this registration.
        getDefaultInstance().addCryptStringAlgorithm(alg);
    }

    /**
     * This encrypts the given value using the default crypt algorithm
     * and returns the formatted string.
     * @param value to be encrypted
     * @return the encrypted value
     */
    public static String encrypt(String value)
    throws GeneralSecurityException {
        return getDefaultInstance().getEncryptedValue(value);
    }

    /**
     * @param value the value to scramble
     * @return the scrambled result
     * @throws GeneralSecurityException on encryption error
     */
    public static String scramble(String value)
    throws GeneralSecurityException {
        return getDefaultInstance().encryptPBE(value);
    }

    /**
     * <p>Removes the (de)scrambling encoding, if present, once.
     * If the value is not a scrambled value, the string is returned unchanged.</p>
     *
     * @param value the value to un-scramble once
     * @return the un-scrambled result
     * @throws GeneralSecurityException on decryption error (ie: wrong key)
     */
    public static String unscrambleOnce(String value)
    throws GeneralSecurityException {
        return getDefaultInstance().decryptPBE(value);
    }

    /**
     *
     * @param value to be encrypted
     * @return the value transformed by the default hash algorithm
     */
    public static String hash(String value)
    throws GeneralSecurityException {
        return getDefaultInstance().getHashedValue(value);
    }

    /**
     * <p>This resolves the formatted value to the exact value required for the key used.
     * Any String passing through this method should already be encrypted, leaving this
     * method to merely resolve the value.</p>
     *
     * @param cryptValue to be resolved
     * @return the resolved value or null if the encrypted value evaluates to null
     */
    public static String decrypt(final String cryptValue) {
        return getDefaultInstance().getDecryptedValue(cryptValue);
    }

    /**
     * <p>This removes possible decryption, once (fails gracefully to just return the same string).</p>
     *
     * <p>Do not assume this returns a fully decrypted value.</p>
     *
     * @param cryptValue to be resolved
     * @return the resolved value or null if the encrypted value evaluates to null
     */
    public static String decryptOnce(final String cryptValue) {
        return getDefaultInstance().getDecryptedValueOnce(cryptValue);
    }

    /**
     *
     * @param cryptValue to inspect
     * @return the key name or null if value is not encrypted
     */
    public static String keyName(final String cryptValue) {
        return getDefaultInstance().getKeyName(cryptValue);
    }

    /**
     *
     * @param originalValue to validate
     * @param currentValue to validate
     * @return true if the currentValue could hash the originalValue
     */
    public static boolean validate(final String originalValue, final String currentValue)
    throws GeneralSecurityException {
        return getDefaultInstance().validate0(originalValue, currentValue);
    }

    /**
     *
     * @param cryptValue to inspect
     * @return true if the hash/encryption used is not one of the defaults of this instance
     */
    public static boolean shouldReencode(final String cryptValue) {
        return getDefaultInstance().isWeakerThanDefault(cryptValue);
    }

    /**
     * @param cryptValue a possibly encrypted value
     * @return true if the value could be looked up; false if the value would be treated as a plain string
     */
    public static boolean isEncrypted(String cryptValue) {
        return !getDefaultInstance().isPlainText(cryptValue);
    }

    /**
     * Formatted values have the shape prefix{body}. Parsers split at the first '{' and drop the
     * final '}', so a body may itself contain braces: "P{a{b}}" gives prefix "P" and body "a{b}".
     */
    private static final String OPEN_BRACKET = "{";
    private static final String CLOSE_BRACKET = "}";
    private static final char OPEN_CHAR = OPEN_BRACKET.charAt(0);
    private static final char CLOSE_CHAR = CLOSE_BRACKET.charAt(0);

    private final AlgRegistry registry;
    /**
     * Volatile so that a setter call on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile CryptStringAlgorithm defaultCryptAlg;
    private volatile CryptStringAlgorithm defaultHashAlg;

    /**
     * static managed instance
     */
    private static CryptStringUtil instance;


    //****************************************************************************************************************************
    /**
     * This uses a default encryption algorithm and default hashing algorithm.
     */
    public CryptStringUtil() {
        registry = new AlgRegistry();
        defaultCryptAlg = registry.getDefaultCrypt();
        defaultHashAlg = registry.getDefaultHash();
    }

    /**
     * @param alg non-null
     */
    public void addCryptStringAlgorithm(CryptStringAlgorithm alg) {
        registry.addCryptStringAlgorithm(alg);
    }

    /**
     * @param alg this alg must support decryption
     */
    public void setDefaultCryptAlg(CryptStringAlgorithm alg) {
        // The default crypt algorithm must be reversible, or getEncryptedValue would produce
        // values that getDecryptedValue cannot resolve.
        if (!alg.isDecodeSupported()) {
            throw new IllegalArgumentException("Default Encryption algorithm must support decrypting: " + alg);
        }
        this.defaultCryptAlg = alg;
    }

    /**
     * @return the default crypt algorithm
     */
    public CryptStringAlgorithm getDefaultCryptAlg() {
        return defaultCryptAlg;
    }

    public void setDefaultHashAlg(CryptStringAlgorithm defaultHashAlg) {
        // Unlike setDefaultCryptAlg, there is no decode check, since a hash default need not be
        // reversible.
        this.defaultHashAlg = defaultHashAlg;
    }

    /**
     * @return the default hash algorithm
     */
    public CryptStringAlgorithm getDefaultHashAlg() {
        return defaultHashAlg;
    }

    /**
     *
     * @param value to be encrypted
     * @return the value transformed by the default crypt algorithm
     */
    public String getEncryptedValue(final String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        // A value with a registered prefix is returned as is, so encrypting twice does not wrap it
        // again. Text such as "x{y}" with an unregistered prefix counts as plain and is encrypted.
        if (!isPlainText(value)) {
            return value;
        }
        return getEncodedValue(defaultCryptAlg, value);
    }

    /**
     * <p>This resolves the formatted encrypted value to the exact value required for the encryption algorithm used.
     * Any String passing through this method should already be encrypted, leaving this
     * method to merely resolve the value.</p>
     *
     * @param cryptValue to be resolved, returns null if the value is {null}
     * @return the resolved value or null if the encrypted value evaluates to null
     */
    public String getDecryptedValue(final String cryptValue) {
        String result = cryptValue;

        // Decrypt passes repeat until the output stops changing, so a body that decodes to another
        // formatted value is resolved too. The cap of 100 bounds a chain that keeps changing; if
        // it is hit, the input of the last pass is returned. A null input skips the loop and
        // returns null. A pass that yields null (body "null") ends with null.
        int i = 0;
        String decryptedResult = null;
        while (!Objects.equals(decryptedResult, result) && i < 100) {
            decryptedResult = result;
            result = decryptValueOnce(result);
            i++;
        }

        return decryptedResult;
    }

    /**
     * <p>This removes possible decryption, once (fails gracefully to just return the same string).</p>
     *
     * <p>Do not assume this returns a fully decrypted value.</p>
     *
     * @param cryptValue to be resolved, returns null if the value is {null}
     * @return the resolved value or null if the encrypted value evaluates to null
     */
    public String getDecryptedValueOnce(final String cryptValue) {
        if (cryptValue == null) {
            return null;
        }
        return decryptValueOnce(cryptValue);
    }

    /**
     * @param cryptValue the value
     * @return the alias used to protect the encryptedValue
     */
    public String getKeyName(final String cryptValue) {
        // Only a value ending in '}' that has a '{' and a registered prefix yields a key name. A
        // body of "null" yields null, and a registered but unsupported algorithm throws instead of
        // returning null.
        if (cryptValue != null && cryptValue.endsWith(CLOSE_BRACKET)) {
            final int indexOfOpenB = cryptValue.indexOf(OPEN_BRACKET);

            if (indexOfOpenB == -1 || !cryptValue.endsWith(CLOSE_BRACKET)) {
                return null;
            }
            String encAlg = cryptValue.substring(0, indexOfOpenB);
            String value = cryptValue.substring(indexOfOpenB + 1, cryptValue.length() - 1);

            if ("null".equals(value)) {
                return null;
            }

            CryptStringAlgorithm alg = registry.getAlg(encAlg);

            if (alg != null) {
                if (!alg.isSupported()) {
                    throw new UnsupportedOperationException("Found unsupported algorithm " + encAlg);
                } else {
                    return alg.getKeyName(value);
                }
            }
        }

        return null;
    }

    /**
     *
     * @param value to be encrypted
     * @return the value transformed by the default hash algorithm
     */
    public String getHashedValue(final String value)
    throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        // Unlike getEncryptedValue, a value that is already formatted is encoded again.
        return getEncodedValue(defaultHashAlg, value);
    }

    /**
     *
     * @param originalValue to validate
     * @param currentValue to validate
     * @return true if the currentValue could hash the originalValue
     */
    public boolean isValid(final String originalValue, final String currentValue)
    throws GeneralSecurityException {
        return validate0(originalValue, currentValue);
    }

    /**
     * @param value the value
     * @return true if no known algorithm prefix token is found
     */
    public boolean isPlainText(final String value) {
        // Braces alone do not make a value encrypted; the prefix must be registered.
        return getAlgorithmForToken(value) == null;
    }

    /**
     *
     * @param cryptValue to inspect
     * @return true if the hash/encryption used is not one of the defaults of this instance
     */
    public boolean isWeakerThanDefault(final String cryptValue) {
        // Null input, an unregistered prefix, or an algorithm that asks for it all mean re-encode.
        // Otherwise re-encode only when the prefix matches neither the default hash nor the
        // default crypt prefix. Comparison is by prefix string, not by object.
        final CryptStringAlgorithm alg = getAlgorithmForToken(cryptValue);
        final String value = getBodyForToken(cryptValue);

        if (alg == null || alg.shouldReencode(value)) {
            return true;
        }

        final List<String> defaultAlgs =
            List.of(defaultHashAlg.getAlgPrefix(),
                defaultCryptAlg.getAlgPrefix());

        return !defaultAlgs.contains(alg.getAlgPrefix());
    }

    //--------------------------------------------------------------------------
    // Protected Helper Methods
    //--------------------------------------------------------------------------

    /**
     *
     * @param prefixedValue
     * @return null if no algorithm sequence found or if algorithm not found in registry
     */
    protected CryptStringAlgorithm getAlgorithmForToken(String prefixedValue) {
        CryptStringAlgorithm alg = null;

        // Requires a trailing '}' and some '{'. The prefix is the text before the first '{', so
        // "{x}" looks up the empty prefix.
        if (prefixedValue == null || !prefixedValue.endsWith(CLOSE_BRACKET)) {
            return null;
        }

        final int indexOfOpenB = prefixedValue.indexOf(OPEN_BRACKET);
        if (indexOfOpenB == -1) {
            return null;
        }

        final String encAlg = prefixedValue.substring(0, indexOfOpenB);
        alg = registry.getAlg(encAlg);

        return alg;
    }

    /**
     * This is a utility method that can be used in CryptStringAlgorithm implementations
     * @param prefixedValue
     * @return the body between the braces, or the input unchanged if no braces are found
     */
    protected String getBodyForToken(String prefixedValue) {
        String value = prefixedValue;

        // Null and unbraced values come back unchanged, so callers cannot tell an unbraced value
        // from an extracted body.
        if (prefixedValue != null && prefixedValue.endsWith(CLOSE_BRACKET)) {
            final int indexOfOpenB = prefixedValue.indexOf(OPEN_BRACKET);

            if (indexOfOpenB != -1 && prefixedValue.endsWith(CLOSE_BRACKET)) {
                value = prefixedValue.substring(indexOfOpenB + 1, prefixedValue.length() - 1);
            }
        }

        return value;
    }

    /**
     *
     * @param alg the only algorithm to call encode on
     * @param value to be encoded
     * @return the encoded or hashed string with prefix
     */
    protected String getEncodedValue(CryptStringAlgorithm alg, final String value)
    throws GeneralSecurityException {
        if (!alg.isSupported()) {
            throw new UnsupportedOperationException("Unsupported algorithm " + alg.getAlgPrefix());
        }
        // For prefix "P" and an encode result of "abc", this gives "P{abc}", the shape every
        // parser in this class expects.
        return alg.getAlgPrefix() + OPEN_BRACKET + alg.encode(value) + CLOSE_BRACKET;
    }

    /**
     * This runs only a single decryption pass over a value of the form prefix{body}.
     * @param cryptValue
     * @return null if the value is null or its body is null
     */
    private String decryptValueOnce(final String cryptValue) {
        // The exact string "{null}", or any body of "null", stands for a stored null and yields
        // null.
        if (cryptValue == null || "{null}".equals(cryptValue)) {
            return null;
        }

        // An empty value, or one starting with '{', is returned unchanged, so the empty prefix is
        // never looked up here.
        if (cryptValue.isEmpty() || cryptValue.charAt(0) == OPEN_CHAR) {
            return cryptValue;
        }
        int lastPos = cryptValue.length() - 1;
        if(cryptValue.charAt(lastPos) != CLOSE_CHAR) {
            return cryptValue;
        }

        final int indexOfOpenB = cryptValue.indexOf(OPEN_CHAR);
        if (indexOfOpenB == -1) {
            return cryptValue;
        }

        String encAlg = cryptValue.substring(0, indexOfOpenB);
        String value = cryptValue.substring(indexOfOpenB + 1, cryptValue.length() - 1);

        if ("null".equals(value)) {
            return null;
        }

        CryptStringAlgorithm alg = registry.getAlg(encAlg);
        // allow, missing alg to pass to hash validator
        if (alg == null) {
            return cryptValue;
        }

        if (!alg.isSupported()) {
            throw new UnsupportedOperationException("Found unsupported algorithm " + encAlg);
        }

        // A GeneralSecurityException returns the input unchanged, and this unchanged value stops
        // the getDecryptedValue loop. Runtime exceptions from decode propagate.
        try {
            return alg.decode(value);
        }
        catch (GeneralSecurityException e) {
            // not decodable, fall through to return the value unchanged
        }

        return cryptValue;
    }

    /**
     * This is an implementation method for validate().
     * @param originalValue to validate
     * @param currentValue to validate
     * @return true if the currentValue could hash the originalValue
     */
    protected boolean validate0(final String originalValue, final String currentValue)
    throws GeneralSecurityException {

        // A value that is not prefix{body} is compared directly to the original with secureEquals.
        // Null is handled the same way.
        if (currentValue == null || !currentValue.endsWith(CLOSE_BRACKET)) {
            return SecureEquals.secureEquals(originalValue, currentValue);
        }
        final int indexOfOpenB = currentValue.indexOf(OPEN_BRACKET);

        if (indexOfOpenB == -1 || !currentValue.endsWith(CLOSE_BRACKET)) {
            return SecureEquals.secureEquals(originalValue, currentValue);
        }

        String alg = currentValue.substring(0, indexOfOpenB);
        String value = currentValue.substring(indexOfOpenB + 1, currentValue.length() - 1);

        final CryptStringAlgorithm algObj = registry.getAlg(alg);

        // if a plain text value is encountered, neither alg object is located
        if (algObj == null) {
            return SecureEquals.secureEquals(originalValue, currentValue);
        }

        if (!algObj.isSupported()) {
            throw new UnsupportedOperationException("Found unsupported algorithm " + alg);
        }

        // For reversible algorithms the value is fully decrypted first. If nothing changed, the
        // algorithm validates the body itself. Otherwise validation recurses on the decrypted
        // result, which may be a hash, plain text, or null (from body "null").
        if (algObj.isDecodeSupported()) {
            final String decryptedValue = getDecryptedValue(currentValue);
            if (Objects.equals(decryptedValue, currentValue)) {
                return algObj.validate(originalValue, value);
            } else {
                return validate0(originalValue, decryptedValue);
            }
        }

        // One-way algorithms receive only the body, without the prefix and braces.
        return algObj.validate(originalValue, value);
    }

    /**
     * @param value the value to scramble
     * @return the scrambled result
     * @throws GeneralSecurityException on encryption error
     */
    @Deprecated
    public String encryptPBE(final String value)
    throws GeneralSecurityException {
        // Always uses PBE_ALG whatever the default is, and wraps a value even if it is already
        // formatted.
        return getEncodedValue(AlgRegistry.PBE_ALG, value);
    }

    /**
     * <p>Removes the (de)scrambling encoding, if present, once.
     * If the value is not a scrambled value, the string is returned unchanged.</p>
     *
     * @param cryptValue the value to un-scramble once
     * @return the un-scrambled result
     * @throws GeneralSecurityException on decryption error (ie: wrong key)
     */
    @Deprecated
    public String decryptPBE(final String cryptValue)
    throws GeneralSecurityException {
        // Only the PBE prefix is removed, and only one layer. Unlike decryptValueOnce, decode
        // failures propagate to the caller.
        final String pbe = AlgRegistry.PBE_ALG.getAlgPrefix() + OPEN_BRACKET;
        String result;
        // only unscramble the value if and only if it is scrambled
        if (cryptValue != null && cryptValue.startsWith(pbe) && cryptValue.endsWith(CLOSE_BRACKET)) {
            final String subStr = cryptValue.substring(pbe.length(), cryptValue.length() - CLOSE_BRACKET.length());
            result = AlgRegistry.PBE_ALG.decode(subStr);
        } else {
            // not a scrambled value
            result = cryptValue;
        }
        return result;
    }
}
