package com.torrotix.commons.util.crypto;

import java.security.SecureRandom;

/**
 * Provides method to retrieve the default SecureRandom number
 * generator
 */
public class SecureRandomHelper {

    /**
     * Holder class: VALUE is built on the first getSecureRandom call. Class initialisation
     * guarantees it is built only once, even under concurrent first calls.
     */
    private static class SecureRandomInit {
        static final SecureRandom VALUE = createNewSecureRandom();
    }

    /**
     * This method retrieves the default SecureRandom number generator
     * that should be used.
     *
     * @return The SecureRandom number generator.
     */
    public static SecureRandom getSecureRandom() {
        return SecureRandomInit.VALUE;
    }

    /**
     * This creates a new SecureRandom generator.
     *
     * @return A newly created SecureRandom.
     */
    public static SecureRandom createNewSecureRandom() {
        // Each call returns a separate instance, not the shared one.
        return new SecureRandom();
    }

    private SecureRandomHelper() {
        // Helper Class - no instantiation
    }
}
