/*
 * Binds an alias, an X.509 certificate chain with the leaf first, and the matching key pair.
 * Construction checks that the leaf carries the pair's public key, that the alias is non-empty
 * with no surrounding whitespace, and that each certificate is issued by the next one. The chain
 * array is cloned on the way in and on the way out, so callers cannot change the stored chain.
 * getKeyManagers and getKeyManagerFactory share one lazily built KeyManagerFactory backed by an
 * in-memory keystore that holds only this entry.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

public final class CertificateKeyPair {
    private final String alias;
    private final X509Certificate[] certificateChain;
    private final KeyPair keyPair;
    /**
     * The only non-final field: built on the first request under the object's lock and cached from
     * then on.
     */
    private KeyManagerFactory keyManagerFactory;

    /**
     * Convenience form with the alias "key" and a one-element chain.
     */
    public CertificateKeyPair(X509Certificate certificate, KeyPair keyPair) {
        this("key", new X509Certificate[] { certificate }, keyPair);
    }
    
    public CertificateKeyPair(String alias, X509Certificate[] certificateChain, KeyPair keyPair) {
        // The getClass() calls act as null checks, throwing NullPointerException for a null alias,
        // key pair or either key; clone() does the same for a null chain and detaches the array
        // from the caller's before it is checked.
        alias.getClass();
        certificateChain = certificateChain.clone();
        keyPair.getClass();
        keyPair.getPrivate().getClass();
        keyPair.getPublic().getClass();
        
        // Compares the keys with equals, so a certificate issued for another key pair is rejected
        // even when the chain itself is well formed.
        if (!keyPair.getPublic().equals(certificateChain[0].getPublicKey())) {
            throw new IllegalArgumentException(
                "KeyPair public key and certificate public key do not match: alias=" + alias);
        }
        
        // Example: "key" passes, while "" and " key" are both rejected.
        if (!alias.equals(alias.trim()) || alias.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                "invalid alias: alias={%s}", alias));
        }
        
        // set before validation so that error messages report the alias
        this.alias = alias;
        
        // Validates the cloned array, which is the one stored, so the checked chain and the kept
        // chain are the same.
        validateChain(certificateChain);
        
        this.certificateChain = certificateChain;
        this.keyPair = keyPair;
    }
    
    public X509Certificate getCertificate() {
        return certificateChain[0];
    }
    
    public X509Certificate[] getCertificateChain() {
        return certificateChain.clone();
    }
    
    public KeyPair getKeyPair() {
        return keyPair;
    }
    
    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }
    
    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }
    
    public X500Principal getSubjectPrincipal() {
        return getCertificate().getSubjectX500Principal();
    }

    public KeyManager[] getKeyManagers() {
        return getKeyManagerFactory().getKeyManagers();
    }

    /**
     * Declared synchronized so concurrent first calls build the factory only once; later calls
     * return the cached instance.
     */
    public synchronized KeyManagerFactory getKeyManagerFactory() {
        if (keyManagerFactory == null) {
            initKeyManagerFactory();
        }
        return keyManagerFactory;
    }
    
    /**
     * Requires a non-empty chain with no null elements, in which each certificate's issuer name
     * equals the subject name of the certificate after it. For example, [leaf issued by CA1, CA1
     * issued by Root, Root] passes, while [leaf, Root, CA1] fails at index 1. Only names are
     * compared; signatures and validity dates are not checked here.
     */
    private void validateChain(X509Certificate[] chain) {
        if (chain.length == 0) {
            throw new IllegalArgumentException(
              "invalid certificate chain: chain empty: alias=" + alias);
        }
        
        X509Certificate prev = chain[0];
        if (prev == null) {
            throw new IllegalArgumentException(
                "invalid certificate chain: chain contains null elements: alias=" + alias);
        }
        
        for (int i = 1; i < chain.length; ++i) {
            X509Certificate next = chain[i];
            
            if (next == null) {
                throw new IllegalArgumentException(
                    "invalid certificate chain: chain contains null elements: alias=" + alias);
            }
            
            if (!prev.getIssuerX500Principal().equals(next.getSubjectX500Principal())) {
                throw new IllegalArgumentException(
                    "invalid certificate chain: unordered or broken chain: alias=" + alias);
            }
            
            prev = next;
        }
    }

    /**
     * Creates an empty JKS keystore in memory and adds this entry under the alias with its private
     * key and chain. It then initialises a default-algorithm KeyManagerFactory from that keystore.
     * The same password array goes to setKeyEntry and init, so the factory can recover the key it
     * was given.
     */
    private void initKeyManagerFactory() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            
            char[] password = "".toCharArray();
            
            ks.setKeyEntry(
                this.alias,
                getPrivateKey(),
                password,
                getCertificateChain());
            
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            this.keyManagerFactory = kmf;
        } catch (Exception e) {
            throw new RuntimeException(String.format(
                "cannot generate KeyManagerFactory from certificate chain and keypair combination: " +
                    "alias=%s subject=%s",
                this.alias,
                getSubjectPrincipal()),
                e);
        }
    }
}
