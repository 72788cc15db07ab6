/*
 * Reads its configuration lazily from a property map: keystore path, encrypted password and
 * primary alias, each cached after its first lookup. It opens the keystore once through the
 * migration helper, which may convert a JCEKS file to PKCS12. loadEncryptionKeys checks the
 * primary key, collects every secret key, and registers them with the string and binary crypto
 * engines, with the primary alias as the default. Aliases are lower-cased when isCaseSensitive
 * finds the keystore case-insensitive, and that verdict is cached. clearKeyStore drops the loaded
 * keystore and its flags so the next call reloads, while the cached path, password, alias and case
 * verdict are kept.
 */
package com.torrotix.encryption.keystore;

import static java.lang.String.format;

import com.torrotix.commons.util.crypto.CryptBinaryUtilEngine;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.commons.util.crypto.SecureRandomHelper;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.encryption.keystore.exception.PrimaryKeyAliasNotSetException;
import com.torrotix.encryption.keystore.exception.PrimaryKeyNotFoundException;
import com.torrotix.encryption.keystore.exception.PrimaryKeyWrongTypeException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;

public class EncryptionKeyStoreUtil {

    // - constants

    public static final String PRIMARY_KEY_ALIAS_KEY = "encryption.keystore.alias";
    public static final String KEYSTORE_PATH_KEY = "encryption.keystore";
    /**
     * "encryption.keystore.file" is checked before "encryption.keystore" in getKeyStorePath.
     */
    public static final String KEYSTORE_PATH_ALT_KEY = KEYSTORE_PATH_KEY + ".file";
    /**
     * This is a relative default, and the migration helper factory resolves it against the working
     * directory.
     */
    public static final String KEYSTORE_PATH_DEFAULT = "conf/encryption.keystore";
    public static final String KEYSTORE_PASSWORD_KEY = "encryption.keystore.password";
    /**
     * Used only when "encryption.keystore.password" is absent.
     */
    public static final String KEYSTORE_PASSWORD_ALT_KEY = "server.keystore.password";
    public static final String LEGACY_ALIAS = "desEdeKey";

    /**
     * AES algorithm using CBC ciphering mode and PKCS5 padding (for block multiples)
     */
    static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";

    // - instance

    private final EncryptionKeyRegistry keyRegistry;
    private final EncryptionKeyStoreMigrationHelperFactory migrationHelperFactory;
    /**
     * Values may be of any type, and get turns each non-null value into a String.
     */
    private final Map<?, ?> properties;

    // mutable values

    private KeyStore keyStore;
    private String primaryAlias;
    private Path keyStorePath;
    /**
     * The decrypted password, used both as the keystore password and as the password of every key
     * entry.
     */
    private char[] keyStorePassword;

    private boolean keyStoreReplaced;
    private boolean keyStoreReplacementRequired;

    private boolean keysRegisteredAfterLoad;
    /**
     * Copied into each migration helper before it loads, and true by default.
     */
    private boolean keyStoreReplacedAfterConversion;

    /**
     * Boxed so that null can mean the case check has not run yet.
     */
    private Boolean caseSensitive;

    // - helper component classes

    static class EncryptionKeyRegistry {
        /**
         * Sets process-wide state by building one Crypt1Alg from the primary name, its algorithm
         * and the keys, then registering it as the default string algorithm. The same keys go to
         * the binary engine with the same primary name and a secure random source, and a later
         * call sets all of these again.
         */
        void register(String defaultKeyName, String defaultAlg, Map<String, SecretKey> keys) {
            CryptStringAlgorithm aesAlg = new Crypt1Alg(defaultKeyName, defaultAlg, keys);
            CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
            CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);

            CryptBinaryUtilEngine.INSTANCE.loadUsableKeys(keys);
            CryptBinaryUtilEngine.INSTANCE.setPrimaryKey(defaultKeyName);
            CryptBinaryUtilEngine.INSTANCE.setRandomSource(SecureRandomHelper::getSecureRandom);
        }
    }

    static class EncryptionKeyStoreMigrationHelperFactory {
        EncryptionKeyStoreMigrationHelper create(Path keyStorePath, KeyStorePassword keyStorePassword, KeyPassword keyPassword) {
            // The path is made absolute and normalised before any helper gets it, so the log
            // messages and the file replacer all see the same path.
            keyStorePath = keyStorePath.toAbsolutePath().normalize();
            KeyStoreIOHelper keyStoreIOHelper = new KeyStoreIOHelper(keyStorePassword);
            JCEKeyStoreReader jceKeyStoreReader = new JCEKeyStoreReader(keyStorePassword, keyPassword);
            KeyStoreFileReplacer keyStoreFileReplacer = new KeyStoreFileReplacer(keyStorePath);
            // The copier protects each entry of the new PKCS12 keystore with this key password.
            PKCS12KeyStoreCopier pkcs12KeyStoreCopier = new PKCS12KeyStoreCopier(keyStoreIOHelper, keyPassword);
            return new EncryptionKeyStoreMigrationHelper(
                    keyStoreIOHelper, jceKeyStoreReader, keyStoreFileReplacer, pkcs12KeyStoreCopier, keyStorePath);
        }
    }

    // - public

    public EncryptionKeyStoreUtil(Map<?, ?> properties) {
        this(new EncryptionKeyRegistry(), new EncryptionKeyStoreMigrationHelperFactory(), properties);
    }

    EncryptionKeyStoreUtil(EncryptionKeyRegistry keyRegistry, EncryptionKeyStoreMigrationHelperFactory migrationHelperFactory, Map<?, ?> properties) {
        this.keyRegistry = keyRegistry;
        keyRegistry.getClass();

        this.migrationHelperFactory = migrationHelperFactory;
        migrationHelperFactory.getClass();

        this.properties = properties;
        properties.getClass();

        // Both options are on by default, and package-level callers can switch them off before
        // loading.
        setKeysRegisteredAfterLoad(true);
        setKeyStoreReplacedAfterConversion(true);
    }

    public boolean isKeysRegisteredAfterLoad() {
        return keysRegisteredAfterLoad;
    }

    public void setKeysRegisteredAfterLoad(boolean keysRegisteredAfterLoad) {
        this.keysRegisteredAfterLoad = keysRegisteredAfterLoad;
    }

    public boolean isKeyStoreReplacedAfterConversion() { return keyStoreReplacedAfterConversion; }

    public void setKeyStoreReplacedAfterConversion(boolean keyStoreReplacedAfterConversion) {
        this.keyStoreReplacedAfterConversion = keyStoreReplacedAfterConversion;
    }

    /**
     * Loads all of the encryption keys from the keystore and registers them with the
     * encryption system, using the key named by 'encryption.keystore.alias' as primary key.
     *
     * @throws IOException if the keystore could not be loaded.
     * @throws GeneralSecurityException if a security exception occurred while loading the keystore.
     */
    public void loadEncryptionKeys()
            throws IOException, GeneralSecurityException {
        // This loads the keystore and fails with a specific exception for a missing or non-secret
        // primary key before any key is registered.
        assertPrimaryKeyExists();

        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap();
        // The alias is normalised the same way as the map keys so that the lookup matches; for
        // example, "MyKey" becomes "mykey" when the keystore is case-insensitive.
        String primaryAlias = normalize(getPrimaryKeyAlias());
        // findPrimaryKey tries an exact match first and then a case-insensitive one.
        String primaryAlg = findPrimaryKey(keys, primaryAlias).getAlgorithm();
        // a plain 'AES' key is registered with the explicit 'AES/CBC/PKCS5Padding' algorithm
        if (primaryAlg.equals("AES")) {
            primaryAlg = AES_ALGORITHM;
        }
        // With registration off, the keys are still loaded and checked, but no global engine state
        // changes.
        if (isKeysRegisteredAfterLoad()) {
            keyRegistry.register(primaryAlias, primaryAlg, keys);
        }
    }

    /**
     * Gets the primary encryption key.
     *
     * @return The primary key or null if no key was found.
     * @throws IOException Thrown if the key store couldn't be opened for reading.
     * @throws GeneralSecurityException
     *              Thrown if the key store can't be opened due to missing providers or
     *              incorrect password.
     * @throws PrimaryKeyAliasNotSetException Thrown if the primary key was not set in the properties.
     */
    public SecretKey getPrimaryKey() throws IOException, GeneralSecurityException {
        // Returns null both when the alias is absent and when its entry is not a secret key.
        Key key = getPrimaryKey0();
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        return null;
    }

    /**
     * Opens and loads the the keystore if not already loaded, and returns the keystore.
     *
     * @return The keystore.
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            // The single configured password serves as both the keystore password and the key
            // password.
            EncryptionKeyStoreMigrationHelper helper = migrationHelperFactory.create(
                    getKeyStorePath(), new KeyStorePassword(getKeyStorePassword()), new KeyPassword(getKeyStorePassword()));
            // The replacement option must reach the helper before loadKeyStore, which reads it.
            helper.setKeyStoreReplacedAfterConversion(isKeyStoreReplacedAfterConversion());
            setKeyStore(helper.loadKeyStore());
            // The helper's flags are copied once per load and stay until clearKeyStore.
            setKeyStoreReplaced(helper.isKeyStoreReplaced());
            setKeyStoreReplacementRequired(helper.isKeyStoreReplacementRequired());
        }

        return keyStore;
    }

    /**
     * Returns true if the key aliases are case-sensitive.
     *
     * @return true if the key aliases are case-sensitive.
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public boolean isCaseSensitive() throws IOException, GeneralSecurityException {
        // Decides case sensitivity by probing the keystore. An alias with no letters, one that
        // equals both its upper and lower forms, tells nothing and is skipped. For "mykey", the
        // check looks up "MYKEY" and "mykey": if either is missing, the keystore is
        // case-sensitive. If both are found with the same algorithm and encoded bytes as the
        // original, it is case-insensitive. If both are found but differ, the next alias is tried.
        if (caseSensitive == null) {
            KeyStore keyStore = getKeyStore();
            for (String alias : Collections.list(keyStore.aliases())) {
                Key key = keyStore.getKey(alias, getKeyStorePassword());
                if (key instanceof SecretKey) {
                    String upper = uppercase(alias);
                    String lower = lowercase(alias);
                    if (alias.equals(upper) && alias.equals(lower)) {
                        // No possibility for case sensitivity for the key ...
                        continue;
                    }
                    Key upperKey = keyStore.getKey(upper, getKeyStorePassword());
                    Key lowerKey = keyStore.getKey(lower, getKeyStorePassword());
                    if (upperKey == null || lowerKey == null) {
                        // The first failed lookup settles the answer immediately.
                        return (caseSensitive = true);
                    }
                    byte[] encoded = key.getEncoded();
                    String algorithm = key.getAlgorithm();
                    boolean upperMatches =
                            upperKey.getAlgorithm().equals(algorithm) &&
                            SecureEquals.secureEquals(upperKey.getEncoded(), encoded);
                    boolean lowerMatches =
                            lowerKey.getAlgorithm().equals(algorithm) &&
                            SecureEquals.secureEquals(lowerKey.getEncoded(), encoded);

                    if (upperMatches && lowerMatches) {
                        return (caseSensitive = false);
                    }
                }
            }
            // No alias proved insensitivity, which includes a keystore with no secret keys, so
            // case sensitivity is assumed.
            return (caseSensitive = true);
        }

        return caseSensitive;
    }

    /**
     * Gets the list of aliases of the secret keys.
     *
     * @return The list of secret key aliases.
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public List<String> getKeyAliases() throws IOException, GeneralSecurityException {
        // Returns only the aliases of secret keys, exactly as stored without normalisation, in a
        // read-only list.
        KeyStore keyStore = getKeyStore();
        List<String> aliases = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            Key key = keyStore.getKey(alias, getKeyStorePassword());
            if (key instanceof SecretKey) {
                aliases.add(alias);
            }
        }

        // save some heap
        ((ArrayList<?>) aliases).trimToSize();

        return Collections.unmodifiableList(aliases);
    }

    // - protected

    protected void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public boolean isKeyStoreReplaced() {
        return keyStoreReplaced;
    }

    protected void setKeyStoreReplaced(boolean keyStoreReplaced) {
        this.keyStoreReplaced = keyStoreReplaced;
    }

    public boolean isKeyStoreReplacementRequired() { return keyStoreReplacementRequired; }

    protected void setKeyStoreReplacementRequired(boolean keyStoreReplacementRequired) {
        this.keyStoreReplacementRequired = keyStoreReplacementRequired;
    }

    protected void clearKeyStore() {
        // The cached path, password, alias and case verdict are not cleared, so a reload reuses
        // them.
        setKeyStore(null);
        setKeyStoreReplaced(false);
        setKeyStoreReplacementRequired(false);
    }

    public Path getKeyStorePath() {
        if (keyStorePath == null) {
            String ksp = get(KEYSTORE_PATH_ALT_KEY);
            if (ksp == null) {
                ksp = get(KEYSTORE_PATH_KEY);
            }
            // With neither property set, this gives the relative path conf/encryption.keystore.
            setKeyStorePath(Paths.get(ksp != null ? ksp : KEYSTORE_PATH_DEFAULT));
        }

        return keyStorePath;
    }

    protected void setKeyStorePath(Path keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    protected char[] getKeyStorePassword() throws GeneralSecurityException {
        if (keyStorePassword == null) {
            String ksp = get(KEYSTORE_PASSWORD_KEY);
            if (ksp == null) {
                ksp = get(KEYSTORE_PASSWORD_ALT_KEY);
            }
            // The configured value is passed through CryptStringUtil.decrypt and then cached as a
            // char array.
            setKeyStorePassword(CryptStringUtil.decrypt(ksp).toCharArray());
        }

        return keyStorePassword;
    }

    protected void setKeyStorePassword(char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    protected String getPrimaryKeyAlias() throws GeneralSecurityException {
        if (primaryAlias == null) {
            String alias = get(PRIMARY_KEY_ALIAS_KEY);
            if (alias == null) {
                // Checked only until an alias is cached, after which this path is not reached.
                throw new PrimaryKeyAliasNotSetException("Encryption primary key alias not set.");
            }
            setPrimaryAlias(alias);
        }

        return primaryAlias;
    }

    protected void setPrimaryAlias(String primaryAlias) {
        this.primaryAlias = primaryAlias;
    }

    // - private

    private Map<String, SecretKey> retrieveAliasToSecretKeyMap() throws IOException, GeneralSecurityException {
        KeyStore keyStore = getKeyStore();

        Map<String, SecretKey> keys = new HashMap<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            Key key = keyStore.getKey(alias, getKeyStorePassword());
            if (key instanceof SecretKey) {
                // When the keystore is case-insensitive, two aliases that differ only in case
                // share one map key, and the later put wins.
                alias = normalize(alias);
                keys.put(alias, (SecretKey) key);
            }
        }
        return keys;
    }

    private String normalize(String alias) throws IOException, GeneralSecurityException {
        if (isCaseSensitive()) {
            return alias;
        }
        return lowercase(alias);
    }

    private String lowercase(String alias) {
        // Locale.US keeps the case mapping independent of the default locale; in a Turkish locale,
        // for example, 'I' would otherwise lower-case to a dotless i.
        return alias.toLowerCase(Locale.US);
    }

    private String uppercase(String alias) {
        return alias.toUpperCase(Locale.US);
    }

    private void assertPrimaryKeyExists() throws IOException, GeneralSecurityException {
        Key key = getPrimaryKey0();

        // A missing key and a non-secret key raise different exceptions, and the second names both
        // the expected and the actual class.
        if (key == null) {
            throw new PrimaryKeyNotFoundException("Could not retrieve encryption key from keystore.");
        } else if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());
            throw new PrimaryKeyWrongTypeException(builder.toString());
        }
    }

    private Key getPrimaryKey0() throws IOException, GeneralSecurityException {
        // The raw configured alias is used here, so matching depends on the keystore's own alias
        // handling.
        return getKeyStore().getKey(getPrimaryKeyAlias(), getKeyStorePassword());
    }

    private String get(String key) {
        // A missing key and a null value both give null.
        Object value = properties.get(key);
        if (value == null) {
            return null;
        }

        return String.valueOf(value);
    }

    private SecretKey findPrimaryKey(Map<String, SecretKey> keys, String alias) throws IOException {
        SecretKey key = keys.get(alias);
        if (key == null) {
            // If there is no exact match, this returns the first case-insensitive match in HashMap
            // iteration order, and throws IOException if there is none.
            for (Map.Entry<String, SecretKey> e : keys.entrySet()) {
                if (e.getKey().equalsIgnoreCase(alias)) {
                    return e.getValue();
                }
            }
            throw new IOException(format("Primary key not found: alias=[%s]", alias));
        }
        return key;
    }
}
