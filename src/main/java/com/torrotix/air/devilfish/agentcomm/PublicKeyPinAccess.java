/*
 * Reads and writes the single pinned certificate kept as an encoded string in a PublicKeyPin. The
 * decoded certificate is cached together with the string it came from, and getPinCertificate
 * decodes again only when the stored string no longer equals that cached string. setPinCertificate
 * compares the new certificate with the current one; on a change it stores the new encoding and
 * stamps the certificate date from the clock. The public-key date is stamped too, but only when
 * the PinKey also changes.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * Mediator class to provide operations to the {@link PublicKeyPin} model
 * object.
 */
public class PublicKeyPinAccess {
    private final PublicKeyPin pin;

    private final CertCodec certCodec;
    private final Clock clock;

    private X509Certificate certificate;
    /**
     * The string the cached certificate was decoded from, so a changed pin string can be detected.
     */
    private String encodedCertificate;

    public PublicKeyPinAccess(PublicKeyPin pinData) {
        this(
            pinData,
            CertCodec.INSTANCE,
            CurrentTimeMillisClock.INSTANCE);
    }

    PublicKeyPinAccess(
            PublicKeyPin pin,
            CertCodec certCodec,
            Clock clock) {
        this.pin = pin;
        requireNonNull(pin);
        this.certCodec = certCodec;
        requireNonNull(certCodec);
        this.clock = clock;
        requireNonNull(clock);
    }

    public X509Certificate getPinCertificate() throws CertificateException {
        String currentFromPin = pin.getPinnedPublicKeyCertificate();

        // A null cached certificate always triggers a reload, so an empty pin is re-read on every
        // call.
        if (certificate == null || !isCacheConsistent(currentFromPin)) {
            X509Certificate cert = null;

            if (currentFromPin != null) {
                cert = certCodec.decode(currentFromPin);
            }

            certificate = cert;
            encodedCertificate = currentFromPin;
        }

        return certificate;
    }

    public void setPinCertificate(X509Certificate newCert)
            throws CertificateException {
        // Reading first refreshes the cache, so the comparison below uses what the pin currently
        // holds.
        X509Certificate currentCert = getPinCertificate();
        String encodedCursor = null;
        boolean pinModified;
        boolean certModified;

        // Clearing an existing pin stores a null string and stamps both dates, because pinModified
        // follows certModified here.
        if (newCert == null) {
            certModified = currentCert != null;
            pinModified = certModified;
        } else if (certModified = !newCert.equals(currentCert)) {
            encodedCursor = certCodec.encode(newCert);
            // With no current certificate this is always true, so the first pin ever set stamps
            // both dates.
            pinModified = !isSamePublicKey(newCert, currentCert);
        } else {
            pinModified = false;
        }

        if (certModified) {
            // One clock reading is used so both dates get the same value.
            long now = clock.nowMillis();
            pin.setPinnedPublicKeyCertificate(encodedCursor);
            pin.setPinnedPublicKeyCertificateModifiedDate(now);

            if (pinModified) {
                pin.setPinnedPublicKeyModifiedDate(now);
            }

            // The cache is updated to the stored string, so the next read skips decoding.
            certificate = newCert;
            encodedCertificate = encodedCursor;
        }
    }

    private boolean isCacheConsistent(String currentFromPin) {
        // If current value is null, certificate should also be null:
        // If current value is non-null, it should be decoded as certificate.
        return Objects.equals(encodedCertificate, currentFromPin);
    }

    private boolean isSamePublicKey(X509Certificate newCert, X509Certificate currentCert) {
        return currentCert != null
                && PinKey.of(newCert).equals(PinKey.of(currentCert));
    }
}
