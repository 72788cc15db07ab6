/*
 * Exposes the static encryption, hashing and hash validation operations of CryptStringUtil as
 * instance methods on one shared, stateless object. Methods whose underlying call declares
 * GeneralSecurityException rethrow it as an unchecked RuntimeException that keeps the original
 * cause. decrypt, isEncrypted and shouldReencode pass straight through.
 */
package com.torrotix.ds.util;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

/**
 *
 * Basic wrapper for CryptStringUtil methods.
 *
 */
public class CryptStringUtilWrapper {
    public static final CryptStringUtilWrapper INSTANCE = new CryptStringUtilWrapper();

    public String encrypt(String in) {
        try {
            return CryptStringUtil.encrypt(in);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("error during encryption", e);
        }
    }

    public String decrypt(String in) {
        return CryptStringUtil.decrypt(in);
    }

    public boolean isEncrypted(String in) {
        return CryptStringUtil.isEncrypted(in);
    }

    public String hash(String in) {
        try {
            return CryptStringUtil.hash(in);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("error during hashing", e);
        }
    }

    /**
     * A security failure surfaces as a RuntimeException rather than as a false result, so false
     * always means the underlying call compared and found no match.
     */
    public boolean validate(String in, String hash) {
        try {
            return CryptStringUtil.validate(in, hash);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("error during hash validation", e);
        }
    }

    public boolean shouldReencode(String hash) {
        return CryptStringUtil.shouldReencode(hash);
    }
}
