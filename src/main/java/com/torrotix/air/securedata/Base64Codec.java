package com.torrotix.air.securedata;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding). Encoding gives one unbroken line; decoding
 * ignores white space, so wrapped text such as the body of a PEM block decodes as well.
 */
public final class Base64Codec {

    public static final Base64Codec INSTANCE = new Base64Codec();

    private Base64Codec() {
    }

    public String encodeToString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @throws BadBase64DataException if the text, white space removed, is not valid Base64
     */
    public byte[] decodeFromString(String text) {
        if (text == null) {
            throw new BadBase64DataException("null Base64 data");
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        try {
            return Base64.getDecoder().decode(sb.toString());
        }
        catch (IllegalArgumentException e) {
            throw new BadBase64DataException("bad Base64 data: " + e.getMessage(), e);
        }
    }
}
