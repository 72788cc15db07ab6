/*
 * Encrypts text with a named secret key and decrypts it back, packing transformation, key name,
 * Base64 IV and Base64 ciphertext into one '|'-separated string. encode always uses the default
 * key and transformation given at construction, while decode reads both from the stored string. As
 * a result, values written under other keys or transformations still decrypt while their keys
 * remain in the map.
 */
package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class Crypt1Alg extends AbstractCryptAlgorithm implements CryptStringAlgorithm {
    
    private static final Logger log = Logger.getLogger(Crypt1Alg.class);
    
    /**
     * Per-thread map from transformation name to Cipher; a Cipher holds mutable state between init
     * and doFinal, so each thread gets its own instance, re-initialised on every encode and
     * decode.
     */
    final ThreadLocal<Map<String, Cipher>> cipher;
    
    final String defaultKeyName;
    
    final String defaultAlg;
    
    final Map<String, SecretKey> keysByName;
    
    public Crypt1Alg(String defaultKeyName, String defaultAlg, Map<String, SecretKey> keys) {
        this.defaultKeyName = defaultKeyName;
        this.defaultAlg = defaultAlg;
        this.keysByName = Collections.unmodifiableMap(new HashMap<>(keys));
        this.cipher = new ThreadLocal<>();
    }
    
    @Override
    public String getAlgPrefix() {
        return "crypt_v1";
    }
    
    @Override
    public boolean isSupported() {
        return true;
    }
    
    @Override
    public String encode(String value) throws GeneralSecurityException {
        byte[] data = getUtf8Bytes(value);
        
        SecretKey key = keysByName.get(defaultKeyName);
        if (key == null) {
            throw new IllegalStateException("Did not find encoding key for name " + defaultKeyName);
        }
        
        Cipher cipher = getCipher(defaultAlg);
        SecureRandom sr = getSecureRandom();
        cipher.init(Cipher.ENCRYPT_MODE, key, sr);
        // getIV returns null for transformations without an IV, such as ECB modes; that is written
        // as an empty field, and decode then passes a null IvParameterSpec.
        byte[] iv = cipher.getIV();
        byte[] finalBytes = cipher.doFinal(data);
        
        // Standard Base64 never contains '|', so the four fields stay separable as long as the
        // transformation and key name contain none, e.g. "AES/CBC/PKCS5Padding|main|iv64|data64".
        return String.format("%s|%s|%s|%s", defaultAlg, defaultKeyName, iv == null ? "" : encodeBase64String(iv), encodeBase64String(finalBytes));
    }
    
    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        List<String> parts = split(encoded);
        // Checked only when assertions are enabled; otherwise a value with fewer than four fields
        // fails at get with IndexOutOfBoundsException.
        assert parts.size() == 4;
        
        String alg = parts.get(0);
        String keyName = parts.get(1);
        String iv64 = parts.get(2);
        String cipher64 = parts.get(3);
        
        IvParameterSpec ivspec = null;
        if (iv64.length() > 0) {
            byte[] iv = decodeBase64(iv64);
            ivspec = new IvParameterSpec(iv);
        }
        byte[] data = decodeBase64(cipher64);
        
        SecretKey key = keysByName.get(keyName);
        if (key == null) {
            // Falls back to the lower-cased name, using Locale.US so the case mapping does not
            // vary with the default locale.
            key = keysByName.get(keyName.toLowerCase(Locale.US));
        }
        if (key == null) {
            log.error("Did not find any decoding key for name "+keyName);
            throw new InvalidKeyException("Could not find key");
        }
        
        Cipher cipher = getCipher(alg);
        SecureRandom sr = getSecureRandom();
        cipher.init(Cipher.DECRYPT_MODE, key, ivspec, sr);
        byte[] finalBytes = cipher.doFinal(data);
        
        return toUTF8String(finalBytes);
    }
    
    private Cipher getCipher(String alg) throws GeneralSecurityException {
        Map<String, Cipher> map = cipher.get();
        if (map == null) {
            map = new HashMap<>(4);
            cipher.set(map);
        }
        Cipher c = map.get(alg);
        if (c == null) {
            c = Cipher.getInstance(alg);
            map.put(alg, c);
        }
        return c;
    }
    
    /**
     * Splits on every '|' and keeps empty fields, trailing ones included, unlike String.split:
     * "a|b||c" gives ["a","b","","c"] and "a|" gives ["a",""].
     */
    private List<String> split(String toSplit) {
        List<String> parts = new ArrayList<>();
        int curStartIndex = 0;
        int curEndIndex = 0;
        while ((curEndIndex = toSplit.indexOf('|', curStartIndex)) != -1) {
            parts.add(toSplit.substring(curStartIndex, curEndIndex));
            curStartIndex = curEndIndex + 1;
        }
        parts.add(toSplit.substring(curStartIndex));
        return parts;
    }

    @Override
    public String getKeyName(String encoded) {
        List<String> parts = split(encoded);
        if (parts.size() != 4) {
            throw new IllegalArgumentException("Value is not encrypted with crypt1alg.");
        }
        return parts.get(1);
    }
    
}
