package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.commons.util.crypto.SecureEquals;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Not thread-safe.
 *
 * Does not handle exceptions thrown by PublicKeyPin's get/set methods. An
 * application using PublicKeyPinHelper should decide what to do in this
 * exceptional case.
 *
 * See also PublicKeyPinCheckHelper.
 */
public class PublicKeyPinHelper {

   private static final Logger log = Logger.getLogger(PublicKeyPinHelper.class);

   private final PublicKeyPin pin;
   private final Clock clock;
   private final boolean publicKeyPinCheckEnabled;

   private final Base64Codec base64Codec;

   /**
    * @param publicKeyPinCheckEnabled if true, don't allow replacing a pinned
    * public key with a new key, unless the operation explicitly requests that.
    */
   public PublicKeyPinHelper(PublicKeyPin pin, boolean publicKeyPinCheckEnabled) {
      this(pin, CurrentTimeMillisClock.INSTANCE, publicKeyPinCheckEnabled);
   }

   PublicKeyPinHelper(
         PublicKeyPin pin,
         Clock clock,
         boolean publicKeyPinCheckEnabled)
   {
      // Fails fast with a NullPointerException on a null pin or clock, rather than on first use.
      pin.getClass();
      clock.getClass();

      this.pin = pin;
      this.clock = clock;
      this.publicKeyPinCheckEnabled = publicKeyPinCheckEnabled;

      this.base64Codec = Base64Codec.INSTANCE;
   }

   /**
    * Retrieves the stored certificate but does not check the information
    * contained in the certificate.
    *
    * @return null if the certificate is not pinned (i.e, if there is no
    * certificate stored).
    */
   public X509Certificate getCertificate() throws CertificateException {
      byte[] certificate = getCertificateBytes();
      if (certificate == null)
         return null;

      // The stored value is the Base64 form of the certificate's encoded bytes, as written by
      // setCertificateBytes. Stored data that does not parse as X.509 surfaces here as a
      // CertificateException.
      return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificate));
   }

   /**
    * Stores the certificate and its public key unconditionally. Replaces any
    * existing pinned certificate & public key.
    *
    * If you want the certificate's public key to match the pinned public key
    * (if the pinned public key exists) use {@link #setCertificate}.
    */
   public void replacePinnedPublicKeyAndCertificate(
         X509Certificate certificate
   ) throws CertificateException {
      setPinnedPublicKeyAndCertificate(certificate, false);
   }

   /**
    * Does nothing when no certificate is stored, so a repeated clear leaves both modified dates
    * alone. Both dates move together because the key is held only inside the certificate.
    */
   public void clearCertificate() {
      String certificateB64 = pin.getPinnedPublicKeyCertificate();
      if (certificateB64 != null) {
         long now = clock.nowMillis();
         pin.setPinnedPublicKeyCertificate(null);
         pin.setPinnedPublicKeyCertificateModifiedDate(now);
         pin.setPinnedPublicKeyModifiedDate(now);
      }
   }

   /**
    * Stores the certificate if its public key matches the pinned public key
    * (if the pinned public key exists), or if no pinned public key exists yet.
    *
    * @throws CertificateException if the certificate's public key is
    * different from the existing pin and pin checking is enabled.
    *
    * @see #replacePinnedPublicKeyAndCertificate
    */
   public void setCertificate(X509Certificate certificate)
      throws CertificateException
   {
      setPinnedPublicKeyAndCertificate(certificate, true);
   }

   /**
    * Retrieves the stored public key but does not check the information
    * contained in the certificate.
    *
    * @return the contained public key, or null if there is no stored public
    * key.
    */
   public PublicKey getPublicKey() throws CertificateException {
      X509Certificate certificate = getCertificate();
      if (certificate == null) {
         return null;
      }
      return certificate.getPublicKey();
   }

   public boolean isPublicKeyPinned() {
      // Only checks that a certificate string is stored. The bytes are not decoded or parsed here.
      return (pin.getPinnedPublicKeyCertificate() != null);
   }

   public boolean isPublicKeySameAsPinnedPublicKey(PublicKey publicKey)
      throws CertificateException
   {
      PublicKey pinnedPublicKey = getPublicKey();
      // No pin never counts as a match. Callers must check isPublicKeyPinned themselves to accept
      // a first key.
      if (pinnedPublicKey == null) {
         return false;
      }

      return isSamePublicKey(publicKey, pinnedPublicKey);
   }

   /**
    * Compare a given certificate to a pinned certificate.
    */
   public boolean checkPinnedPublicKey(X509Certificate certificate)
      throws CertificateException
   {
      return checkOrSetPinnedPublicKeyAndCertificate(certificate, false);
   }

   /**
    * Compare a given certificate to a pinned certificate, or accept or set the
    * available certificate as the pinned one. This method returns true when the
    * pinned current public key matches the public key of the given certificate,
    * when there is no current known public key, or when pin checking is
    * disabled.
    */
   public boolean checkOrSetPinnedPublicKeyAndCertificate(
         X509Certificate certificate
   ) throws CertificateException {
      return checkOrSetPinnedPublicKeyAndCertificate(certificate, true);
   }

   // constant-time comparison
   private boolean isSamePublicKey(PublicKey pk1, PublicKey pk2) {
      // Compares the keys' encoded forms, so the same key in two otherwise different certificates
      // compares equal.
      byte[] ek1 = pk1.getEncoded();
      byte[] ek2 = pk2.getEncoded();
      return SecureEquals.secureEquals(ek1, ek2);
   }

   /**
    * @return null if no certificate is stored
    */
   private byte[] getCertificateBytes() {
      String certificateB64 = pin.getPinnedPublicKeyCertificate();
      if (certificateB64 == null)
         return null;

      return base64Codec.decodeFromString(certificateB64);
   }

   /**
    * Replaces the stored certificate as a side effect, unless the stored
    * certificate is exactly the same as the one being set.
    *
    * @return true if the certificate was actually set, or false if the same
    * certificate is already stored.
    */
   private boolean setCertificateBytes(byte[] certificate) {
      // Throws a NullPointerException on null input before the pin is read or written.
      certificate.getClass();
      String certificateB64 = base64Codec.encodeToString(certificate);
      String existingCertificateB64 = pin.getPinnedPublicKeyCertificate();
      // Returning false here leaves the certificate modified date untouched when the identical
      // certificate is set again.
      if (existingCertificateB64 != null &&
            SecureEquals.secureEquals(certificateB64, existingCertificateB64)
      ) {
         return false;
      }
      pin.setPinnedPublicKeyCertificate(certificateB64);
      return true;
   }

   /**
    * @param checkPublicKeysMatch if true, and there is a pinned public key,
    *    require that the pinned public key match the given certificate's
    *    public key.
    *
    * @throws CertificateException If checkPublicKeysMatch is true, pin
    *    checking is enabled, there is a pinned public key, and the pinned
    *    public key does not match the given certificate's public key.
    */
   private void setPinnedPublicKeyAndCertificate(
         X509Certificate certificate,
         boolean checkPublicKeysMatch
   ) throws CertificateException {
      certificate.getClass();

      // Read once, so every date written below in this call gets the same timestamp.
      long now = clock.nowMillis();

      // Holds the certificate's encoded bytes. They are Base64-encoded only inside
      // setCertificateBytes.
      byte[] certificateB64 = certificate.getEncoded();

      // Parses the stored certificate first, so a corrupt stored value throws before anything is
      // written.
      PublicKey pinnedPublicKey = getPublicKey();
      if (pinnedPublicKey != null) {
         boolean pinnedKeysChanged = !isSamePublicKey(
            pinnedPublicKey,
            certificate.getPublicKey()
         );

         if (checkPublicKeysMatch && pinnedKeysChanged &&
               publicKeyPinCheckEnabled
         ) {
            throw new CertificateException(
               "certificate public key does not matched pinned public key");
         }

         // Dates change only when the stored certificate actually changes. A new certificate
         // carrying the same key updates only the certificate date. Re-setting an identical
         // certificate updates neither.
         boolean certificateChanged =
            setCertificateBytes(certificateB64);
         if (certificateChanged) {
            if (pinnedKeysChanged) {
               pin.setPinnedPublicKeyModifiedDate(now);
            }
            pin.setPinnedPublicKeyCertificateModifiedDate(now);
            if (checkPublicKeysMatch && pinnedKeysChanged &&
                  !publicKeyPinCheckEnabled
            ) {
               log.info("Public key pin replaced because pin checking " +
                  "is disabled");
            }
         }
      }
      else {
         // With nothing stored, setCertificateBytes always writes, so both dates are set on the
         // first pin.
         setCertificateBytes(certificateB64);
         pin.setPinnedPublicKeyModifiedDate(now);
         pin.setPinnedPublicKeyCertificateModifiedDate(now);
      }
   }

   /**
    * @param setNew if true, store the given certificate when it matches the
    * pinned public key, when pin checking is disabled, or when no public key
    * is pinned yet.
    */
   private boolean checkOrSetPinnedPublicKeyAndCertificate(
         X509Certificate certificate,
         boolean setNew
      ) throws CertificateException
   {
      certificate.getClass();

      // Ends true on a match, when a first key is pinned, or when checking is disabled. With
      // setNew false and nothing pinned, it stays false unless checking is disabled.
      boolean trusted = false;
      if (isPublicKeyPinned()) {
         PublicKey publicKey = certificate.getPublicKey();
         trusted = isPublicKeySameAsPinnedPublicKey(publicKey);
         if (!trusted && !publicKeyPinCheckEnabled) {
            log.info("Public key does not match pin, but accepted because " +
               "pin checking is disabled");
         }
         if (setNew && (trusted || !publicKeyPinCheckEnabled)) {
            // setCertificate compares against the pin again. With checking disabled, a mismatched
            // key replaces the pin and moves the public key date.
            setCertificate(certificate);
         }
      }
      else if (setNew) { // no public key yet pinned.
         setCertificate(certificate);
         trusted = true;
      }

      // Disabled checking overrides every outcome above, including a key mismatch.
      if (!publicKeyPinCheckEnabled) {
         trusted = true;
      }

      return trusted;
   }
}
