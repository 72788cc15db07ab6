package com.torrotix.air.keytool;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Represents an extension to an X509 v3 certificate.
 */
public class Extension {

    /**
     * Stays null until SetExtensionIdentifierAsSubjectKey runs, and buildWithExtensions passes it
     * to the certificate builder as is.
     */
    private ASN1ObjectIdentifier identifier;

    private PublicKey pubKey;

    private boolean isCritical;

    /**
     * Holds the encoded extension body that pairs with the identifier; it is null until the
     * identifier is set.
     */
    private ASN1Encodable value;

    /**
     * Constructor for the extension.
     * @param pubKey The public key of the key pair.
     * @param isCritical Is the extension marked as critical.
     */
    public Extension(PublicKey pubKey, boolean isCritical) {
        this.pubKey = pubKey;
        this.isCritical = isCritical;
    }

    /**
     * Set the extension identifier to correspond to the subject key.
     */
    public void SetExtensionIdentifierAsSubjectKey() throws GeneralSecurityException {
        try {
            // This constructor runs before either field is assigned, so a NoSuchAlgorithmException
            // leaves the identifier and value as they were.
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            this.identifier = org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier;
            this.value = extensionUtils.createSubjectKeyIdentifier(pubKey);
        } catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException("Failed to set Extension Identifier", e);
        }
    }

    /**
     * Return whether the extension is critical.
     * @return Whether the extension is critical.
     */
    public boolean isCritical() {
        return isCritical;
    }

    /**
     * Return the value of the extension.
     * @return The extension value.
     */
    public ASN1Encodable getValue() {
        return value;
    }

    /**
     * Return the object identifier of the extension.
     * @return The object identifier of the extension.
     */
    public ASN1ObjectIdentifier getIdentifier() {
        return identifier;
    }
}
