package com.torrotix.air.keytool;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

/**
 * Handles the creation of key stores for the step.
 */
public class KeytoolHelper {

	public static final String IBMJCECCA_PROVIDER = "IBMJCECCA";
	private static final Logger log = Logger.getLogger(KeytoolHelper.class);

    /**
     * Removing the provider changes the provider list for the whole JVM, so every later lookup in
     * the process is affected, not only this helper's. If removal is refused, the provider simply
     * stays registered.
     */
    public KeytoolHelper() {
        try {
            Provider[] providers = Security.getProviders();
            for (Provider p : providers) {
                if (p.getName().equals(IBMJCECCA_PROVIDER)) {
                    // Removing inside the loop is allowed because getProviders returns an array
                    // copy, not the live list.
                    Security.removeProvider(p.getName());
                    log.info("IBMJCECCA provider is ignored.");
                }
            }
        }
        // Ignore all exceptions and continue with the execution
        catch (Exception e) { }
    }
    
    /**
     * Generates a key store with the specified algorithm, storing it in the
     * specified file.
     * @param keyStoreFile The file object to store the key store in.
     * @param keyStoreType The type of key store being generated.
     * @param keyStorePassword The password of the key store.
     * @return The generated key store.
     */
    public KeyStore generateKeyStore(File keyStoreFile, String keyStoreType, 
            String keyStorePassword) throws GeneralSecurityException {

        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);

            // A key store must be loaded before store is called; loading from null creates an
            // empty one.
            ks.load(null, null);

            // This overwrites any existing file with an empty store. Entries added to the returned
            // key store later are not on disk until it is stored again.
            try (OutputStream fileStream =
                         new FileOutputStream(keyStoreFile.getAbsolutePath())){
                ks.store(fileStream, keyStorePassword.toCharArray());
            }

            return ks;
        }
        catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException("The algorithm type provided " +
                    "does not exist", e);
        }
        catch (Exception e) {
            // Every other failure is wrapped here, including I/O errors while writing the file.
            throw new GeneralSecurityException("Unable to create keystore", e);
        }
    }

    /**
     * Generates a new key pair with the specified keyword arguments.
     * @param algorithm The algorithm of the key pair.
     * @param keySize The size of the key pair.
     * @return The new KeyPair.
     */
    public KeyPair generateKeyPair(String algorithm, Integer keySize) throws
            GeneralSecurityException {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            // A null size leaves the generator at its provider's default size.
            if (keySize != null) {
                keyGen.initialize(keySize);
            }

            return keyGen.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException("The algorithm type provided " +
                    "does not exist", e);
        }
    }

    /**
     * Builds a certificate with the provided keyword arguments.
     * @param dName The DName for the certificate.
     * @param start The start date of the certificate.
     * @param finish The end date of the certificate.
     * @param pair The key pair for the certificate.
     * @param algorithmIdentifier The algorithm identifier.
     * @param extensions List of extension to add to the certificate.
     * @return The built certificate.
     */
    public Certificate buildWithExtensions(String dName, Date start, Date
            finish, KeyPair pair, String algorithmIdentifier, List<Extension>
            extensions) throws GeneralSecurityException {

        // These lookups run outside the try block, so anything they throw reaches the caller
        // unwrapped.
        AlgorithmIdentifier sigAlgId =
            new DefaultSignatureAlgorithmIdentifierFinder().find(algorithmIdentifier);
        AlgorithmIdentifier digAlgId =
            new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

        PrivateKey privKey = pair.getPrivate();
        PublicKey pubKey = pair.getPublic();

        try {
            AsymmetricKeyParameter asPrivKey =
                PrivateKeyFactory.createKey(privKey.getEncoded());
            SubjectPublicKeyInfo subPubKey =
                SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());

            // This signer only works with RSA, so the key pair and the algorithm name, for example
            // "SHA256withRSA", must both be RSA.
            ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId,
                    digAlgId).build(asPrivKey);

            // The certificate is self-signed: issuer and subject are the same name. The serial has
            // 64 random bits plus one, so it is always positive and non-zero.
            X509v3CertificateBuilder v3CertGen = new X509v3CertificateBuilder(
                    new X500Name(dName),
                    new BigInteger(64, SecureRandomHelper.getSecureRandom()).add(BigInteger.ONE),
                    start,
                    finish,
                    new X500Name(dName),
                    subPubKey);

            // A null list means no extensions. Each extension must already have its identifier and
            // value set before it is added.
            if (extensions != null) {
                for (Extension extension : extensions) {
                    v3CertGen.addExtension(extension.getIdentifier(),
                            extension.isCritical(),
                            extension.getValue());
                }
            }

            X509CertificateHolder certHolder = v3CertGen.build(sigGen);
            org.bouncycastle.asn1.x509.Certificate certStructure =
                certHolder.toASN1Structure();

            // The certificate is re-encoded and parsed here so that callers receive a standard JCA
            // Certificate rather than a Bouncy Castle holder.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream certIS =
                new ByteArrayInputStream(certStructure.getEncoded());
            Certificate cert = cf.generateCertificate(certIS);

            certIS.close();

            return cert;
        }
        catch (IOException e) {
            throw new GeneralSecurityException("Unable to generate key " +
                    "parameters", e);
        }
        catch (OperatorCreationException e) {
            throw new GeneralSecurityException("Unable to create content " +
                    "signer", e);
        }
    }

    /**
     * Builds a certificate with the provided arguments but no extensions.
     * @param dName The DName for the certificate.
     * @param start The start date of the certificate.
     * @param finish The end date of the certificate.
     * @param pair The key pair for the certificate.
     * @param algorithmIdentifier The algorithm being used.
     * @return The built certificate.
     */
    public Certificate build(String dName, Date start, Date finish, KeyPair
            pair, String algorithmIdentifier) throws GeneralSecurityException {
        return buildWithExtensions(dName, start, finish, pair, algorithmIdentifier, null);
    }

}
