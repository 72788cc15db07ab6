/*
 * Loads the keystore file at one absolute path, accepts either JCEKS or PKCS12, and hands back a
 * PKCS12 keystore. A JCEKS file is first tried with the standard JCE loader and then, if that
 * fails, with the custom reader. The result is copied into PKCS12, and then either the file is
 * rewritten or the need to rewrite it is only recorded. The replaced and replacement-required
 * flags are reset by each loadKeyStore call and read back by the caller afterwards. The origin
 * label set while loading JCEKS feeds the replacement log and error messages, and loader and
 * replacement failures are rewrapped with the path through enhanceException.
 */
package com.torrotix.encryption.keystore;

import static java.lang.String.format;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Locale;

import org.apache.log4j.Logger;

class EncryptionKeyStoreMigrationHelper {

    private static final Logger log = Logger.getLogger(EncryptionKeyStoreMigrationHelper.class);

    private static final String ORIGIN_NATIVE = "Native";
    private static final String ORIGIN_FOREIGN = "Foreign";

    /**
     * The mark limit that lets the stream rewind between the native and foreign JCE attempts is 4
     * * 1024 * 1024 bytes, or 4 MiB. If the native attempt reads further than that, reset may
     * throw IOException.
     */
    private static final int KEYSTORE_BUFFER_LIMIT = 4 * 1024 * 1024;

    // - instance

    private final KeyStoreIOHelper keyStoreIOHelper;
    private final JCEKeyStoreReader jceKeyStoreReader;
    private final KeyStoreFileReplacer keyStoreFileReplacer;
    private final PKCS12KeyStoreCopier pkcs12KeyStoreCopier;
    private final Path keyStorePath;

    /**
     * Set to true only after the file on disk has actually been rewritten.
     */
    private boolean keyStoreReplaced;
    /**
     * True when a JCEKS file was converted in memory while automatic replacement was off, which
     * leaves the file still in JCEKS form.
     */
    private boolean keyStoreReplacementRequired;
    private boolean keyStoreReplacedAfterConversion;
    /**
     * Holds "Native" or "Foreign" once a JCEKS load succeeds, and stays null for PKCS12 files.
     */
    private String keyStoreOrigin;

    // - public

    EncryptionKeyStoreMigrationHelper(KeyStoreIOHelper keyStoreIOHelper,
                                      JCEKeyStoreReader jceKeyStoreReader,
                                      KeyStoreFileReplacer keyStoreFileReplacer,
                                      PKCS12KeyStoreCopier pkcs12KeyStoreCopier,
                                      Path keyStorePath) {
        this.keyStoreIOHelper = keyStoreIOHelper;
        // Each getClass() call rejects a null collaborator at construction.
        keyStoreIOHelper.getClass();

        this.jceKeyStoreReader = jceKeyStoreReader;
        jceKeyStoreReader.getClass();

        this.keyStoreFileReplacer = keyStoreFileReplacer;
        keyStoreFileReplacer.getClass();

        this.pkcs12KeyStoreCopier = pkcs12KeyStoreCopier;
        pkcs12KeyStoreCopier.getClass();

        this.keyStorePath = keyStorePath;
        keyStorePath.getClass();

        // Replacement is on by default, and a caller must turn it off before calling loadKeyStore
        // for that to take effect.
        keyStoreReplacedAfterConversion = true;
    }

    public KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
        // Both flags are cleared first so that they describe only this load, including the
        // missing-file return below.
        setKeyStoreReplacementRequired(false);
        setKeyStoreReplaced(false);

        // A missing file yields an empty PKCS12 keystore, and nothing is written.
        if (!Files.exists(keyStorePath)) {
            return keyStoreIOHelper.createEmptyPKCS12KeyStore();
        }

        boolean jceKeyStoreLoaded = false;
        // The flag is read once, so the required-flag at the convert step and the replacement
        // decision below use the same value.
        boolean replaceAfterConversion = isKeyStoreReplacedAfterConversion();
        KeyStore keyStore;

        try (BufferedInputStream in = keyStoreIOHelper.openKeyStore(keyStorePath)) {
            // The format is chosen by sniffing the stream, and anything not recognised as JCEKS
            // goes to the PKCS12 loader.
            jceKeyStoreLoaded = JCEKeyStoreReader.isJCEKS(in);
            if (jceKeyStoreLoaded) {
                KeyStore jceKeyStore = loadJCEKeyStore(in);
                KeyStore pkcs12KeyStore = convertToPKCS12KeyStore(jceKeyStore);
                // With replacement off, this records that the file still needs converting; for
                // example, false here makes the required flag true.
                setKeyStoreReplacementRequired(!replaceAfterConversion);
                keyStore = pkcs12KeyStore;
            } else {
                keyStore = loadPKCS12KeyStore(in);
            }
        } catch (NoSuchFileException e) {
            return keyStoreIOHelper.createEmptyPKCS12KeyStore();
        }

        // This runs after try-with-resources has closed the input stream, so the original file is
        // no longer open when it is replaced.
        if (jceKeyStoreLoaded && replaceAfterConversion) {
            replaceKeyStoreFile(keyStore);
        }

        return keyStore;
    }

    public boolean isKeyStoreReplacedAfterConversion() { return keyStoreReplacedAfterConversion; }

    public void setKeyStoreReplacedAfterConversion(boolean keyStoreReplacedAfterConversion) {
        this.keyStoreReplacedAfterConversion = keyStoreReplacedAfterConversion;
    }

    public boolean isKeyStoreReplaced() {
        return keyStoreReplaced;
    }

    protected void setKeyStoreReplaced(boolean keyStoreReplaced) {
        this.keyStoreReplaced = keyStoreReplaced;
    }

    public boolean isKeyStoreReplacementRequired() {
        return keyStoreReplacementRequired;
    }

    protected void setKeyStoreReplacementRequired(boolean keyStoreReplacementRequired) {
        this.keyStoreReplacementRequired = keyStoreReplacementRequired;
    }

    protected String getKeyStoreOrigin() {
        return keyStoreOrigin;
    }

    protected void setKeyStoreOrigin(String keyStoreOrigin) {
        keyStoreOrigin.getClass();
        this.keyStoreOrigin = keyStoreOrigin;
    }

    // - private

    private KeyStore loadJCEKeyStore(BufferedInputStream in) throws IOException, GeneralSecurityException {
        // Marks the start so that reset can rewind to it for the foreign reader if the native load
        // fails.
        in.mark(KEYSTORE_BUFFER_LIMIT);

        KeyStore keyStore;
        try {
            if (log.isDebugEnabled()) {
                log.debug(format("Loading native JCE keystore: path=[%s]", keyStorePath));
            }
            keyStore = loadNativeJCEKeyStore(in);
            setKeyStoreOrigin(ORIGIN_NATIVE);
        } catch (IOException | GeneralSecurityException e) {
            in.reset();
            if (log.isDebugEnabled()) {
                log.debug("Native keystore load exception", e);
            }
            try {
                if (log.isDebugEnabled()) {
                    log.debug(format("Unable to load native JCE keystore; trying foreign JCE keystore: path=[%s]", keyStorePath));
                }
                keyStore = loadForeignJCEKeyStore(in);
                setKeyStoreOrigin(ORIGIN_FOREIGN);
            } catch (Throwable t) {
                // neither format could be read; report the native failure with the foreign one attached
                e.addSuppressed(t);
                throw e;
            }
        }

        return keyStore;
    }

    private KeyStore loadNativeJCEKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        // The lambda runs inside enhanceException, so a failure message gains the keystore path.
        return enhanceException("cannot load native JCE keystore", () -> keyStoreIOHelper.loadJCEKeyStore(in));
    }

    private KeyStore loadForeignJCEKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        return enhanceException("cannot load foreign JCE keystore", () -> {
            // The keys decoded by the custom reader are copied into a fresh JCE keystore under
            // their own aliases and passwords. That keystore then goes through the same PKCS12
            // conversion as a native one.
            KeyStore ks = keyStoreIOHelper.createEmptyJCEKeyStore();
            for (EncryptionKey key : jceKeyStoreReader.read(in)) {
                if (log.isDebugEnabled()) {
                    log.debug("Imported key; adding to new keystore: key=" + key);
                }
                key.addToKeyStore(ks);
            }
            return ks;
        });
    }

    private KeyStore loadPKCS12KeyStore(InputStream in) throws IOException, GeneralSecurityException {
        return enhanceException("cannot load PKCS12 keystore", () -> keyStoreIOHelper.loadPKCS12KeyStore(in));
    }

    /**
     * The copier builds the PKCS12 keystore from the entries of the JCE keystore.
     */
    private KeyStore convertToPKCS12KeyStore(KeyStore jceKeyStore) throws IOException, GeneralSecurityException { return pkcs12KeyStoreCopier.copy(jceKeyStore); }

    private void replaceKeyStoreFile(KeyStore pkcs12KeyStore) throws IOException, GeneralSecurityException {
        // An empty keystore returns early, which leaves keyStoreReplaced false, so callers see
        // that no replacement happened.
        if (pkcs12KeyStore.size() <= 0) {
            // Never replace the keystore file with an empty keystore.
            return;
        }

        // The origin is always set here, because this method runs only after loadJCEKeyStore has
        // succeeded.
        String origin = getKeyStoreOrigin();
        if (log.isDebugEnabled()) {
            log.debug(format("%s JCE keystore loaded; replacing with PKCS12 keystore: path=[%s] aliases=%s",
                    origin, keyStorePath, Collections.list(pkcs12KeyStore.aliases())));
        }

        // Gives, for example, "cannot replace foreign JCE keystore".
        String enhancedMessage = String.format("cannot replace %s JCE keystore", origin.toLowerCase(Locale.US));
        // The replacer receives a callback that stores the PKCS12 keystore into the temporary path
        // it supplies. The path it returns is logged below as the backup of the original file.
        Path backup = enhanceException(enhancedMessage, () ->
                keyStoreFileReplacer.replace(temp -> keyStoreIOHelper.storeKeyStore(pkcs12KeyStore, temp)));

        // Reached only if the replacement finished without throwing.
        setKeyStoreReplaced(true);
        log.info(format("%s JCE keystore replaced with PKCS12 keystore: path=[%s]", origin, keyStorePath));
        log.info(format("Backup of original keystore: path=[%s]", backup));
    }

    /**
     * Runs op and rethrows an IOException or GeneralSecurityException as a new exception of that
     * base type, with the original as its cause. A subtype such as NoSuchFileException therefore
     * arrives at callers as a plain IOException.
     */
    private <T> T enhanceException(String message, KeyStoreOp<T> op) throws IOException, GeneralSecurityException {
        T result;
        try {
            result = op.run();
        } catch (IOException | GeneralSecurityException e) {
            // Produces a message such as "cannot load PKCS12 keystore:
            // path=[/abs/conf/encryption.keystore]".
            String msg = format(message + ": path=[%s]", keyStorePath);
            if (e instanceof IOException) {
                throw new IOException(msg, e);
            }
            if (e instanceof GeneralSecurityException) {
                throw new GeneralSecurityException(msg, e);
            }
            throw new RuntimeException("unexpected exception type: " + msg, e);
        }
        return result;
    }

    /**
     * This interface lets the lambdas above throw both checked exception types.
     */
    private interface KeyStoreOp<T> {
        T run() throws IOException, GeneralSecurityException;
    }
}
