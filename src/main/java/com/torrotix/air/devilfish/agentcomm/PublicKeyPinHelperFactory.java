/*
 * Creates pin helpers that all share one pin-checking setting fixed at construction, so every
 * PublicKeyPinHelper and PublicKeyPinCheckHelper it returns enforces or relaxes the pin rule the
 * same way. Each createCheckHelper overload adapts its source into a PublicKeyMultiPinAccess
 * before building the check helper.
 */
package com.torrotix.air.devilfish.agentcomm;

/**
 * Immutable and therefore thread-safe.
 */
public class PublicKeyPinHelperFactory {

   /**
    * Passed unchanged to every helper; when false, PublicKeyPinHelper stores and accepts
    * certificates whose key differs from the pin.
    */
   private final boolean publicKeyPinCheckEnabled;

   public PublicKeyPinHelperFactory(boolean publicKeyPinCheckEnabled) {
      this.publicKeyPinCheckEnabled = publicKeyPinCheckEnabled;
   }

   public PublicKeyPinHelper create(PublicKeyPin publicKeyPin) {
      return new PublicKeyPinHelper(publicKeyPin, publicKeyPinCheckEnabled);
   }

   public PublicKeyPinCheckHelper createCheckHelper(
         PublicKeyPinDirectory publicKeyPinDirectory,
         String endpointId
      ) {
      return new PublicKeyPinCheckHelper(
         PublicKeyMultiPinAccess.of(publicKeyPinDirectory, endpointId),
         publicKeyPinCheckEnabled
      );
   }

   public PublicKeyPinCheckHelper createCheckHelper(
         PublicKeyMultiPinDirectory publicKeyMultiPinDirectory,
         String endpointId
      ) {
      return new PublicKeyPinCheckHelper(
         PublicKeyMultiPinAccess.of(publicKeyMultiPinDirectory, endpointId),
         publicKeyPinCheckEnabled
      );
   }

   public PublicKeyPinCheckHelper createCheckHelper(PublicKeyPin pin) {
      // The single pin is wrapped in PublicKeyPinAccess first so it can be adapted the same way as
      // the directory overloads.
      PublicKeyPinAccess access = new PublicKeyPinAccess(pin);
      return new PublicKeyPinCheckHelper(
         PublicKeyMultiPinAccess.of(access),
         publicKeyPinCheckEnabled
      );
   }
}
