/*
 * Runs a PublicKeyPinChecker against the current pins of one host, read fresh from a
 * PublicKeyMultiPinAccess on each call. checkPinnedPublicKey only verifies, while
 * checkOrSetPinnedPublicKeyAndCertificate also lets the checker ask for the peer certificate to be
 * stored, and then adds it through the access. A new checker is built for each check, so no state
 * carries over between calls beyond what the access stores.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Mediator class to apply {@link PublicKeyPinChecker} to the
 * {@link PublicKeyMultiPinAccess} model object.
 * This class is not meant to be used by multiple threads.
 */
public class PublicKeyPinCheckHelper {
    private static final Logger log = Logger.getLogger(PublicKeyPinCheckHelper.class);
    private final PublicKeyMultiPinAccess access;
    private final boolean publicKeyPinCheckEnabled;

    public PublicKeyPinCheckHelper(
            PublicKeyMultiPinAccess access,
            boolean publicKeyPinCheckEnabled) {
        this.access = access;
        requireNonNull(access);
        this.publicKeyPinCheckEnabled = publicKeyPinCheckEnabled;
    }

    public boolean checkPinnedPublicKey(X509Certificate peerCertificate)
            throws IOException, CertificateException {
        // With update off, an empty pin set yields false unless pin checking is disabled.
        return doCheck(peerCertificate, false).isOk();
    }

    public boolean checkOrSetPinnedPublicKeyAndCertificate(X509Certificate peerCertificate)
            throws IOException, CertificateException {
        PublicKeyPinChecker.Result r = doCheck(peerCertificate, true);

        if (r.isPinCertToBeReplaced()) {
            // The pin is stored only after the check, and the access decides whether it replaces
            // or adds.
            access.addPin(peerCertificate);
        }

        return r.isOk();
    }

    //-----------------------------------------------------------
    // Private
    //-----------------------------------------------------------

    private PublicKeyPinChecker.Result doCheck(
            X509Certificate peerCertificate,
            boolean update) throws IOException, CertificateException {
        PublicKeyPinChecker checker = new PublicKeyPinChecker();
        checker.setPublicKeyPinCheckEnabled(publicKeyPinCheckEnabled);
        checker.setUpdatePinnedCertificate(update);

        // The checker throws IllegalArgumentException if two stored pins share a PinKey.
        access.getPinCertificates().forEach(checker::addPinCertificate);

        PublicKeyPinChecker.Result r = checker.check(peerCertificate);

        if (r.isOkOverriddenByDisabledPinCheck()) {
            // This branch is taken only when checking is disabled and the result would otherwise
            // have been false.
            log.info("Public key does not match pin, but accepted because pin checking is disabled");
        }

        return r;
    }
}
