/*
 * Shared helpers for the algorithm classes. Text converts to and from bytes as UTF-8, so a decoded
 * value round-trips exactly. Bytes convert to and from text as Base64 through commons-codec, and
 * string comparison is delegated to SecureEquals.
 */
package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public abstract class AbstractCryptStringAlgorithm {
    
    protected AbstractCryptStringAlgorithm() {
    }
    
    protected final byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
    
    protected final String toUTF8String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
    
    protected final String encodeBase64String(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }
    
    protected final byte[] decodeBase64(String string) {
        return Base64.decodeBase64(string);
    }
    
    protected final boolean secureEquals(String string1, String string2) {
        return SecureEquals.secureEquals(string1, string2);
    }
}
