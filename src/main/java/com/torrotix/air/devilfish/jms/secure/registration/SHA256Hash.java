/*
 * Immutable value for a 32-byte SHA-256 digest that can be parsed from, and rendered as, dense
 * hex, colon-separated hex or Base64. tryParse picks the format by input length and returns null
 * on any mismatch, while ofDenseHex throws instead. hexToBytes and fromHex handle both hex forms
 * by stepping over separators and accepting either case. Equality and hashing use the byte
 * contents, and hex output is always uppercase.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.securedata.BadBase64DataException;
import com.torrotix.air.securedata.Base64Codec;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class SHA256Hash implements Serializable {
    private static final long serialVersionUID = 1;
    
    private static final Pattern DENSE_HEX = Pattern.compile("\\p{XDigit}{64}");
    private static final Pattern HEX =
            Pattern.compile("\\p{XDigit}{2}(:\\p{XDigit}{2}){31}");
    
    private static final int SHA256_BYTE_LEN = 32;
    private static final int DENSE_HEX_LEN = 64;
    /**
     * 32 two-digit pairs plus 31 colons: 64 + 31 = 95.
     */
    private static final int HEX_LEN = 95;
    /**
     * Base64 of 32 bytes takes 11 four-character groups, so 44 characters including the padding.
     */
    private static final int BASE64_LEN = 44;
    
    /**
     * Length is checked before any regex, so each format is tried only on inputs of its exact
     * size. A 44-character string is decoded and kept only if it yields exactly 32 bytes. Null,
     * bad Base64 and every other length give null.
     */
    public static SHA256Hash tryParse(String input) {
        if (input == null) {
            return null;
        }
        
        int len = input.length();
        
        if (len == DENSE_HEX_LEN && DENSE_HEX.matcher(input).matches()) {
            return new SHA256Hash(hexToBytes(input, 2));
        }
        else if (len == HEX_LEN && HEX.matcher(input).matches()) {
            // In the colon form each pair starts 3 characters after the previous one, so a skip of
            // 3 steps over the colons; for example, "AB:CD:..." reads AB at index 0 and CD at
            // index 3.
            return new SHA256Hash(hexToBytes(input, 3));
        }
        else if (len == BASE64_LEN) {
            byte[] bs;
            try {
                bs = Base64Codec.INSTANCE.decodeFromString(input);
            } catch (BadBase64DataException e) {
                return null;
            }
            
            if (bs.length != SHA256_BYTE_LEN) {
                return null;
            }
            
            return new SHA256Hash(bs);
        }
        else {
            return null;
        }
    }
    
    private static String bytesToDenseHex(byte[] bs) {
        char[] cs = new char[DENSE_HEX_LEN];
        
        // Writes two characters per byte; 32 bytes fill all 64 slots.
        for (int i = 0, j = 0; i < bs.length; ++i, j+=2) {
            byte b = bs[i];
            cs[j] = toHexHi(b);
            cs[j+1] = toHexLo(b);
        }
        
        return new String(cs);
    }
    
    private static String bytesToHex(byte[] bs) {
        char[] cs = new char[HEX_LEN];
        
        byte b = bs[0];
        cs[0] = toHexHi(b);
        cs[1] = toHexLo(b);
        
        // The first byte goes at indexes 0-1 with no colon, and each later byte takes a colon plus
        // two digits, so byte 31 lands at 92-94 and fills all 95 slots.
        for (int i = 1, j = 2; i < bs.length; ++i, j+=3) {
            b = bs[i];
            cs[j] = ':';
            cs[j+1] = toHexHi(b);
            cs[j+2] = toHexLo(b);
        }
        
        return new String(cs);
    }
    
    /**
     * Masks before shifting so a negative byte's sign extension is dropped; for example, byte 0xA5
     * gives high nibble 10 ('A') and low nibble 5 ('5').
     */
    private static char toHexHi(byte b) {
        return toHex((b & 0xF0) >>> 4);
    }
    
    private static char toHexLo(byte b) {
        return toHex((b & 0x0F));
    }
    
    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'.
     */
    private static char toHex(int n) {
        int base;
        if (n < 10) {
            base = '0';
        }
        else {
            base = 'A' - 10;
        }
        return (char) (base + n);
    }
    
    /**
     * Reads 32 bytes, taking hex digits at j and j+1 and then advancing j by skip. It relies on
     * the caller having matched the string against the dense or colon pattern first.
     */
    private static byte[] hexToBytes(String hex, int skip) {
        byte[] bs = new byte[SHA256_BYTE_LEN];
        
        char[] cs = hex.toCharArray();
        for (int i = 0, j = 0; i < bs.length; ++i, j+=skip) {
            int hi = fromHex(cs[j]);
            int lo = fromHex(cs[j+1]);
            bs[i] = (byte) ((hi << 4) + lo);
        }
        
        return bs;
    }
    
    /**
     * Accepts either case: any character above 'F' is treated as lowercase, so 'b' gives 'b' -
     * ('a' - 10) = 11, 'B' also gives 11, and '7' gives 7.
     */
    private static int fromHex(char c) {
        int base;
        if (c > 'F') {
            base = 'a' - 10;
        }
        else if (c > '9') {
            base = 'A' - 10;
        }
        else {
            base = '0';
        }
        return c - base;
    }
    
    public static SHA256Hash ofDenseHex(String denseHex) {
        if (!isValidDenseHex(denseHex)) {
            throw new IllegalArgumentException();
        }
        
        return new SHA256Hash(hexToBytes(denseHex, 2));
    }
    
    /**
     * The length test short-circuits the regex; a null argument throws NullPointerException.
     */
    public static boolean isValidDenseHex(String hex) {
        return hex.length() == DENSE_HEX_LEN && DENSE_HEX.matcher(hex).matches();
    }
    
    /**
     * Always exactly 32 bytes, from hexToBytes or the Base64 decoder, and held without copying.
     */
    private final byte[] bytes;
    /**
     * Lazily computed hash code, where 0 means not yet computed.
     */
    private int hash;
    
    private SHA256Hash(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Compares the digest bytes, so the same digest parsed from different formats gives equal
     * values.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (obj instanceof SHA256Hash) {
            SHA256Hash rhs = (SHA256Hash) obj;
            return Arrays.equals(this.bytes, rhs.bytes);
        }
        else {
            return false;
        }
    }

    /**
     * Starts at 13 and folds in each byte as an unsigned value (31 * h + (b & 0xFF)). A result of
     * 0 is recomputed on every call, which yields the same value each time.
     */
    @Override
    public int hashCode() {
        int h = hash;
        
        if (h == 0) {
            byte[] bs = bytes;
            h = 13;
            for (byte b : bs) {
                h = 31 * h + (b & 0xFF);
            }
            hash = h;
        }
        
        return h;
    }

    @Override
    public String toString() {
        return toHex();
    }
    
    public String toDenseHex() {
        return bytesToDenseHex(bytes);
    }
    
    public String toHex() {
        return bytesToHex(bytes);
    }
    
    public String toBase64() {
        return Base64Codec.INSTANCE.encodeToString(bytes);
    }
}
