/*
 * Generates a random key for an automation plugin whose property file must be encrypted, and wraps
 * it in a SecretContainerDestroyable. createSecret picks a crypto suite name from the plugin's two
 * encryption flags and looks it up in the crypto table to learn the key length. It then fills that
 * many bytes from the SecureRandom. Null is returned when no encryption is declared or the table
 * lacks the suite.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.securedata.SecretContainerDestroyable;
import com.torrotix.air.securedata.crypto.CryptoSuite;
import com.torrotix.air.securedata.crypto.CryptoTable;
import com.torrotix.air.securedata.crypto.DefaultCryptoTable;

import java.security.SecureRandom;
import java.util.Objects;

/**
 * Creates a SecretContainer with a correctly-generated key for an automation plugin.
 */
class SecretContainerFactory {
    private final SecureRandom rand;
    private final CryptoTable cryptoTable;

    SecretContainerFactory(final SecureRandom rand) {
        this(rand, DefaultCryptoTable.get());
    }

    /**
     * Constructor for testing.
     * @param rand secure random.
     * @param cryptoTable crypto table.
     */
    SecretContainerFactory(final SecureRandom rand, final CryptoTable cryptoTable) {
        this.rand = Objects.requireNonNull(rand);
        this.cryptoTable = Objects.requireNonNull(cryptoTable);
    }

    SecretContainerDestroyable createSecret(final AutomationPlugin automationPlugin) {
        // Neither flag gives null. Encryption alone gives AES128. Both flags give AES256. The
        // 256-bit flag alone throws.
        String cryptoSuite = null;
        if (automationPlugin.requiresPropertyFileEncryption()) {
            cryptoSuite = DefaultCryptoTable.AES128_HMACSHA256;
        }
        if (automationPlugin.requiresAES256PropertyFileEncryption()) {
            if (!automationPlugin.requiresPropertyFileEncryption()) {
                throw new RuntimeException("Invalid plugin-extensions.xml: 256-bit key declaration requires encryption declaration.");
            }
            cryptoSuite = DefaultCryptoTable.AES256_HMACSHA256;
        }
        if (cryptoSuite == null) {
            return null;
        }
        final CryptoSuite cs = this.cryptoTable.getCryptoSuite(cryptoSuite);
        if (cs == null) {
            return null;
        }
        // The array length comes from the suite's cipher algorithm, not from the suite name.
        final int keyLen = cs.getCipherAlgorithm().getKeyLength();
        final byte keyBits[] = new byte[keyLen];
        rand.nextBytes(keyBits);
        // The suite name is passed on only for AES256; for AES128 the container receives null.
        if (cryptoSuite.equals(DefaultCryptoTable.AES128_HMACSHA256)) {
            cryptoSuite = null;
        }
        return new SecretContainerDestroyable(keyBits, cryptoSuite);
    }
}
