/*
 * Converts between raw bytes and Hex or Base64 text with Commons Codec; Hash calls decode(Hash) to
 * get its byte form.
 */
package com.torrotix.vfs.common;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class EncodingUtil {
    public byte[] decode(Encoding encoding, String encodedValue) throws DecoderException {
        byte[] bytes;
        // A null or other encoding fails every test and ends in IllegalArgumentException. Hex text
        // with an odd length or a non-hex character raises DecoderException.
        if (Encoding.Hex.equals(encoding)) {
            bytes = Hex.decodeHex(encodedValue.toCharArray());
        }
        else if (Encoding.Base64.equals(encoding)) {
            bytes = org.apache.commons.codec.binary.Base64.decodeBase64(encodedValue.getBytes(StandardCharsets.UTF_8));
        }
        else {
            throw new IllegalArgumentException("Unrecognized Encoding: " + encoding);
        }
        return bytes;
    }
    
    public byte[] decode(Hash hash) throws DecoderException {
        return decode(hash.getEncoding(), hash.getValue());
    }
    
    public String encode(Encoding encoding, byte[] value) {
        String encodedValue;
        if (Encoding.Hex.equals(encoding)) {
            // Commons Codec Hex produces lowercase digits, two per byte.
            encodedValue = new String(Hex.encodeHex(value));
        }
        else if (Encoding.Base64.equals(encoding)) {
            encodedValue = new String(org.apache.commons.codec.binary.Base64.encodeBase64(value), StandardCharsets.UTF_8);
        }
        else {
            throw new IllegalArgumentException("Unrecognized Encoding: " + encoding);
        }
        return encodedValue;
    }
}
