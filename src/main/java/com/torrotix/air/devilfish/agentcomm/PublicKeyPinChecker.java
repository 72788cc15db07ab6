/*
 * Decides whether a peer certificate matches a set of pinned certificates indexed by PinKey, and
 * whether the peer should be stored as a pin. check first sorts the case into no pins, a pin with
 * the same PinKey, or no match. Two flags then adjust the result: disabled checking turns a
 * failure into an accepted result marked as overridden, and a missing update permission rejects
 * the no-pin case and blocks any replacement.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

class PublicKeyPinChecker {
    private final Map<PinKey, X509Certificate> pins = new HashMap<>();

    private boolean publicKeyPinCheckEnabled;
    private boolean updatePinnedCertificate;

    /**
     * Add pin certificate.
     * Pin certificate cannot have duplicate public key, even if the
     * certificates are different.
     */
    public void addPinCertificate(X509Certificate cert) {
        PinKey key = PinKey.of(cert);
        // Any second certificate with the same key is rejected, even the identical certificate
        // added twice.
        if (pins.putIfAbsent(key, cert) != null) {
            throw new IllegalArgumentException();
        }
    }

    public void setPublicKeyPinCheckEnabled(boolean publicKeyPinCheckEnabled) {
        this.publicKeyPinCheckEnabled = publicKeyPinCheckEnabled;
    }

    public void setUpdatePinnedCertificate(boolean updatePinnedCertificate) {
        this.updatePinnedCertificate = updatePinnedCertificate;
    }

    public Result check(X509Certificate peerCert) {
        requireNonNull(peerCert);

        boolean ok, okOverriddenByDisabledPinCheck, pinCertToBeReplaced;
        boolean isPinCheckFailed, isNoPinSet;

        if (pins.isEmpty()) {
            ok = true;
            okOverriddenByDisabledPinCheck = false;
            pinCertToBeReplaced = true;
            isPinCheckFailed = false;
            isNoPinSet = true;
        } else {
            // Same PinKey but a different certificate is still ok, but asks for the stored pin to
            // be replaced by the peer's.
            X509Certificate pinCert = pins.get(PinKey.of(peerCert));
            if (pinCert != null) {
                ok = true;
                okOverriddenByDisabledPinCheck = false;
                pinCertToBeReplaced = !pinCert.equals(peerCert);
                isPinCheckFailed = false;
                isNoPinSet = false;
            } else {
                ok = false;
                okOverriddenByDisabledPinCheck = false;
                pinCertToBeReplaced = false;
                isPinCheckFailed = true;
                isNoPinSet = false;
            }
        }

        // With checking disabled, a mismatched peer is marked for storing as a pin.
        if (!publicKeyPinCheckEnabled && isPinCheckFailed) {
            pinCertToBeReplaced = true;
        }

        // Example: no pins, update off and checking disabled gives ok false here, then the next
        // step turns it into ok true with the override flag set and no replacement.
        if (!updatePinnedCertificate && isNoPinSet) {
            ok = false;
        }

        if (!publicKeyPinCheckEnabled && !ok) {
            okOverriddenByDisabledPinCheck = true;
            ok = true;
        }

        // Applied last, so it overrides every earlier replacement decision.
        if (!updatePinnedCertificate) {
            pinCertToBeReplaced = false;
        }

        return new Result(ok, okOverriddenByDisabledPinCheck, pinCertToBeReplaced);
    }

    public static final class Result {
        private final boolean ok;
        private final boolean okOverriddenByDisabledPinCheck;
        private final boolean pinCertToBeReplaced;

        Result(boolean ok, boolean okOverriddenByDisabledPinCheck, boolean pinCertToBeReplaced) {
            this.ok = ok;
            this.okOverriddenByDisabledPinCheck = okOverriddenByDisabledPinCheck;
            this.pinCertToBeReplaced = pinCertToBeReplaced;
        }

        public boolean isOk() {
            return ok;
        }

        public boolean isOkOverriddenByDisabledPinCheck() {
            return okOverriddenByDisabledPinCheck;
        }

        public boolean isPinCertToBeReplaced() {
            return pinCertToBeReplaced;
        }
    }
}
