/*
 * Provides a test key map holding one AES-256 key that is generated with SecureRandomHelper when
 * the class is initialized. Each JVM therefore gets a different key, and data encrypted in one run
 * cannot be decrypted in another.
 */
package com.torrotix.commons.util.crypto;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keys for tests: a freshly generated AES-256 key per JVM, never a stored one.
 */
public class CryptBinaryUtilTestUtils {

    public static final String AES_256_ALIAS =
            "CryptBinaryUtilTestUtils-AES-256-EBABC3E7-78D5-41B3-A199-B74EF7A38F51";

    public static final Map<String, SecretKey> AES_256_KEY_MAP =
            Collections.singletonMap(AES_256_ALIAS, generateAesKey(256));

    static SecretKey generateAesKey(int bits) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(bits, SecureRandomHelper.getSecureRandom());
            return generator.generateKey();
        }
        catch (NoSuchAlgorithmException e) {
            // A missing AES provider becomes an unchecked exception. Thrown while AES_256_KEY_MAP
            // is initialized, it reaches callers as an ExceptionInInitializerError.
            throw new IllegalStateException("AES is not available", e);
        }
    }

    private CryptBinaryUtilTestUtils() {
        // not used
    }
}
