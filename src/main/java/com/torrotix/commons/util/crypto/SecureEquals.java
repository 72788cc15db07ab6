package com.torrotix.commons.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Comparisons whose running time does not depend on where the inputs differ, for secrets, hashes and
 * MACs. Two nulls are equal; null and non-null are not.
 */
public final class SecureEquals {

    private SecureEquals() {
    }

    public static boolean secureEquals(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a, b);
    }

    public static boolean secureEquals(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
