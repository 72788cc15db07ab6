/*
 * Persists one certificate-and-private-key entry per subject prefix in a password-protected
 * keystore file and reads it back as a CertificateKeyPair. Each public operation reloads the
 * keystore from disk first, and an absent file yields an empty store. setCertificateKeyPair writes
 * the whole store back, so the file is the shared state and the keyStore field only holds the
 * latest load. The entry alias depends only on the prefix, so storing a new pair replaces the
 * previous one. Certificates are accepted only when the endpoint ID derived from their subject
 * with the prefix matches. generateSelfSignedCertificate creates a fresh RSA key pair, self-signs
 * a certificate and stores it.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.keytool.Extension;
import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

public class CertificateStore {
    private static final Logger log = Logger.getLogger(CertificateStore.class);
    
    /**
     * Keystore type passed to KeyStore.getInstance; both shorter constructors use JKS.
     */
    private final String type;
    private final File file;
    /**
     * Protects both the keystore file and the key entry inside it; loading, storing and reading
     * the key all use this one password.
     */
    private final String password;
    /**
     * Shared by the alias, the subject and endpoint-ID parsing: with prefix p, the alias is "p-id"
     * and the subject for endpoint e is "CN=p-e".
     */
    private final String certSubjectPrefix;
    
    /**
     * Replaced on every successful loadKeyStore call; null until the first load.
     */
    private KeyStore keyStore;
    
    public CertificateStore(File file, String password) {
        this("JKS", file, password, "ucd-agent");
    }
    
    public CertificateStore(File file, String password, String certSubjectPrefix) {
        this("JKS", file, password, certSubjectPrefix);
    }
    
    /**
     * Each argument is null-checked through getClass(), which throws NullPointerException, so a
     * store with a missing type, file, password or prefix cannot be built.
     */
    public CertificateStore(String type, File file, String password, String certSubjectPrefix) {
        this.type = type;
        type.getClass();
        this.file = file;
        file.getClass();
        this.password = password;
        password.getClass();
        this.certSubjectPrefix = certSubjectPrefix;
        certSubjectPrefix.getClass();
    }

    /**
     * Reloads the store, then returns the certificate under the single alias only when the
     * endpoint ID the helper derives from it with the prefix equals endpointId. A missing entry
     * and a mismatch both give null, and endpointId must be non-null.
     */
    public X509Certificate getCertificate(String endpointId) throws GeneralSecurityException, IOException {
        endpointId.getClass();
        loadKeyStore();
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(getCertificateAlias());
        if (certificate == null) {
            return null;
        }
        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        if (!endpointId.equals(helper.getEndpointID(certSubjectPrefix))) {
            // if off-spec certificate, return null
            return null;
        }
        return certificate;
    }
    
    /**
     * Rejects a pair whose leaf certificate yields no endpoint ID under this prefix. Otherwise it
     * reloads the store, overwrites the alias entry with the private key and full chain, and
     * saves. Reloading first keeps any other entries already in the file, because the save writes
     * out the whole store.
     */
    public void setCertificateKeyPair(CertificateKeyPair certificateKeyPair)
            throws GeneralSecurityException, IOException {

        PrivateKey privateKey = certificateKeyPair.getKeyPair().getPrivate();
        
        X509Certificate certificate = certificateKeyPair.getCertificate();
        X509CertificateHelper helper = new X509CertificateHelper(certificate);
        String endpointId = helper.getEndpointID(this.certSubjectPrefix);
        if (endpointId == null) {
            throw new IllegalArgumentException(String.format(
                "invalid certificate subject: cn=%s, fingerprint=%s",
                helper.getCN(),
                helper.getSHA256Fingerprint()));
        }
        
        loadKeyStore();
        this.keyStore.setKeyEntry(
            getCertificateAlias(),
            privateKey,
            this.password.toCharArray(),
            certificateKeyPair.getCertificateChain());
        saveKeyStore();
    }
    
    /**
     * Returns null, with a debug log, at the first failing check: no key, a key that is not
     * private, a null or empty chain, a non-X.509 element, or a leaf whose endpoint ID differs
     * from endpointId.
     */
    public CertificateKeyPair getCertificateKeyPair(String endpointId)
            throws GeneralSecurityException, IOException {

        endpointId.getClass();
        
        loadKeyStore();
    
        String alias = getCertificateAlias();
        
        Key key = keyStore.getKey(alias, this.password.toCharArray());
        if (key == null) {
            if (log.isDebugEnabled()) {
                log.debug("No such key: alias=" + alias);
            }
            return null;
        }
        
        if (!(key instanceof PrivateKey)) {
            if (log.isDebugEnabled()) {
                log.debug("Entry not a private key: alias=" + alias);
            }
            return null;
        }
        
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (chain == null) {
            if (log.isDebugEnabled()) {
                log.debug("Entry certificate chain null: alias=" + alias);
            }
            return null;
        }
        if (chain.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Entry certificate chain empty: alias=" + alias);
            }
            return null;
        }
        
        X509Certificate[] x509Chain = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; ++i) {
            Certificate element = chain[i];
            if (!(element instanceof X509Certificate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Entry certificate chain contains non-x509 element: alias=" + alias);
                }
                return null;
            }
            x509Chain[i] = (X509Certificate) element;
        }
        
        X509Certificate cert = x509Chain[0];
        X509CertificateHelper helper = new X509CertificateHelper(cert);
        if (!endpointId.equals(helper.getEndpointID(this.certSubjectPrefix))) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Subject CN prefix invalid: alias=%s prefix=%s",
                    alias,
                    this.certSubjectPrefix));
            }
            return null;
        }
        
        // The public key is taken from the leaf, so the CertificateKeyPair key-match check passes.
        // Its chain-order check can still throw IllegalArgumentException when a stored chain is
        // out of order.
        KeyPair keyPair = new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        return new CertificateKeyPair(alias, x509Chain, keyPair);
    }
    
    /**
     * Generates a 2048-bit RSA key pair and delegates to the private overload, which also writes
     * the result to the keystore file, replacing any existing entry.
     */
    public CertificateKeyPair generateSelfSignedCertificate(String endpointId)
            throws GeneralSecurityException, IOException {

        endpointId.getClass();
        
        KeytoolHelper kh = new KeytoolHelper();
        KeyPair keyPair = kh.generateKeyPair("RSA", 2048);
        
        return generateSelfSignedCertificate(endpointId, keyPair);
    }
    
    public File getFile() {
        return this.file;
    }
    
    private CertificateKeyPair generateSelfSignedCertificate(String endpointId, KeyPair keyPair)
            throws GeneralSecurityException, IOException {

        endpointId.getClass();
        
        KeytoolHelper kh = new KeytoolHelper();
        
        long now = System.currentTimeMillis();
        
        // 5 minutes in the past
        long begin = now - 300000;
        
        // 20 years in the future (20 * 365 * 24 * 60 * 60 * 1000)
        long end = begin + 630720000000L;
        
        Extension subjectKeyIdentifier = new Extension(keyPair.getPublic(), false);
        subjectKeyIdentifier.SetExtensionIdentifierAsSubjectKey();

        // The subject is built from the prefix and endpoint ID; for example, prefix ucd-agent and
        // endpoint 42 give CN=ucd-agent-42.
        X509Certificate certificate = (X509Certificate) kh.buildWithExtensions(
            getCertificateSubject(endpointId),
            new Date(begin),
            new Date(end),
            keyPair,
            "SHA256WithRSA", // signature algorithm,
            Collections.singletonList(subjectKeyIdentifier));
        
        // Storing here persists the generated certificate before it is returned.
        // setCertificateKeyPair throws IllegalArgumentException if no endpoint ID can be derived
        // from this subject.
        CertificateKeyPair certPair = new CertificateKeyPair(certificate, keyPair);
        setCertificateKeyPair(certPair);
        return certPair;
    }
    
    /**
     * Builds a fresh KeyStore on each call and assigns the field only after a successful load, so
     * a failed load leaves the previous instance in place. A missing file is not an error: the
     * store starts empty and the exception is logged at debug level. Other I/O failures, including
     * a wrong password reported by KeyStore.load, propagate to the caller.
     */
    private void loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(this.type);
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, this.password.toCharArray());
        }
        catch (FileNotFoundException e) {
            keyStore.load(null, this.password.toCharArray());
            if (log.isDebugEnabled()) {
                log.debug("Certificate store file not found: keystore=" + this.file.getAbsolutePath(), e);
            }
        }
        
        this.keyStore = keyStore;
    }
    
    /**
     * Creates missing parent directories, then overwrites the file with the whole in-memory store.
     * The store must already have been loaded, because the field is null before any load.
     */
    private void saveKeyStore() throws GeneralSecurityException, IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            IO.mkdirs(parent);
        }
        
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, this.password.toCharArray());
        }
    }
    
    /**
     * Fixed per prefix and independent of the endpoint ID; with the default prefix this is
     * ucd-agent-id.
     */
    public String getCertificateAlias() {
        return certSubjectPrefix + "-id";
    }
    
    private String getCertificateSubject(String endpointId) {
        return "CN=" + certSubjectPrefix + "-" + endpointId;
    }
}
