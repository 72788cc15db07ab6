package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.securedata.FingerPrinter;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Wraps one certificate to read its validity window, subject CN, endpoint id and SHA-256 or MD5
 * fingerprints.
 */
public class X509CertificateHelper {
    private static final Logger log = Logger.getLogger(X509CertificateHelper.class);
    private static final String ucdAgentPrefix = "ucd-agent";
    
    private final X509Certificate certificate;
    
    public X509CertificateHelper(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }
    
    public boolean isValid() {
        long now = System.currentTimeMillis();
        long notAfter = certificate.getNotAfter().getTime();
        long notBefore = certificate.getNotBefore().getTime();
        // Both bounds are inclusive, and the check uses this host's clock.
        return (now >= notBefore && now <= notAfter);
    }
    
    /**
     * Try to parse a commonName out from a certificate
     *  
     * @return the CN if found
     */
    public String getCN() {
        // Returns the first CN met in getRdns() order, which runs from the rightmost RDN of the
        // name string. Returns null when the DN has no CN or cannot be parsed.
        String dn = certificate.getSubjectX500Principal().getName();
        try {
            LdapName ldapName = new LdapName(dn);
            for (Rdn rdn : ldapName.getRdns()){
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reading DN: " + dn, e);
            }
            return null;
        }
        return null;
    }
    
    @Deprecated
    public String getMD5PublicKeyFingerPrint() {
        return FingerPrinter.hexMD5().fingerprint(getPublicKey());
    }
    
    public String getSHA256Fingerprint() 
            throws CertificateEncodingException {
        return FingerPrinter.hexSHA256().fingerprint(certificate);
    }
    
    /**
     * This hash covers the whole encoded certificate, so it changes when the certificate is
     * reissued, even with the same key.
     */
    public SHA256Hash createSHA256Fingerprint() 
            throws CertificateEncodingException {
        String fp = FingerPrinter.denseHexSHA256().fingerprint(certificate);
        return SHA256Hash.ofDenseHex(fp);
    }
    
    /**
     * Get a fingerprint for this certificates public key 
     * @return a fingerprint hash
     */
    public SHA256Hash createPublicKeySHA256Fingerprint() {
        // Unlike createSHA256Fingerprint, this hashes only the public key, so it stays the same
        // across certificates that reuse the key.
        String fp = FingerPrinter.denseHexSHA256().fingerprint(getPublicKey());
        return SHA256Hash.ofDenseHex(fp);
    }
    
    /**
     * Look for a ucd-agent endpoint id in the certificate's CN
     * @return the string representing the agentID
     */
    public String getAgentEndpointID() {
        return getEndpointID(ucdAgentPrefix);
    }
    
    /**
     * Get a endpoint id from the certificate's CN field
     * @param prefix the known prefix of a particular kind of endpoint
     * @return the id or null if not found
     */
    public String getEndpointID(String prefix) {
        // With prefix "ucd-agent", the CN "ucd-agent-42" yields "42". The CN "ucd-agent-" yields
        // null, never an empty id.
        String expandedPrefix = prefix + '-';
        String cn = getCN();
        if (cn != null) {
            if (cn.startsWith(expandedPrefix)) {
                String id = cn.substring(expandedPrefix.length());
                if (!id.isEmpty()) {
                    return id;
                }
            }
        }
        return null;
    }
}
