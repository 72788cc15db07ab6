package com.torrotix.commons.util.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Base for the binary encryption formats: encrypts data with a given key,
 * decrypts and rotates it using a key database, and reports the key alias
 * of encrypted data.
 */
abstract class CryptBinaryUtilCBU{
    abstract byte[] encrypt(SecureRandom secureRandom, KeyInfo keyInfo, byte[] data) throws GeneralSecurityException;
    abstract byte[] decrypt(KeyInfoDatabase keyInfos, byte[] data) throws GeneralSecurityException;
    /**
     * isEncrypted and getKeyAlias take no keys, so they work from the data alone.
     */
    abstract boolean isEncrypted(byte[] data);
    abstract byte[] rotate(SecureRandom secureRandom, KeyInfoDatabase keyInfos, byte[] data) throws GeneralSecurityException;
    abstract String getKeyAlias(byte[] data);
}
