/*
 * Accessors for one stored pin: the encoded pinned certificate and separate modification times for
 * the public key and for the certificate.
 */
package com.torrotix.air.devilfish.agentcomm;

public interface PublicKeyPin {
    String getPinnedPublicKeyCertificate();
    void setPinnedPublicKeyCertificate(String certificate);
    long getPinnedPublicKeyModifiedDate();
    void setPinnedPublicKeyModifiedDate(long modifiedDate);
    long getPinnedPublicKeyCertificateModifiedDate();
    void setPinnedPublicKeyCertificateModifiedDate(long modifiedDate);
}
