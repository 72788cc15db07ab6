/*
 * The message digests codestation transfers are checked with. preferred is SHA-256; forName gives
 * one of the accepted algorithms by name, or null for any other name.
 */
package com.ibm.uclab.csrepl.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class CodestationDigesters {
    public static final String PREFERRED_ALGORITHM = "SHA-256";

    /** Accepted algorithms, strongest first. */
    public static final List<String> ACCEPTED_ALGORITHMS =
            Collections.unmodifiableList(Arrays.asList("SHA-512", "SHA-384", "SHA-256", "SHA-1"));

    public static MessageDigest preferred() {
        MessageDigest md = forName(PREFERRED_ALGORITHM);
        if (md == null) {
            throw new IllegalStateException(PREFERRED_ALGORITHM + " not available");
        }
        return md;
    }

    /**
     * A new digester for an accepted algorithm (case-insensitive), or null.
     */
    public static MessageDigest forName(String algorithm) {
        if (algorithm == null) {
            return null;
        }
        String name = algorithm.trim().toUpperCase(Locale.US);
        if (!ACCEPTED_ALGORITHMS.contains(name)) {
            return null;
        }
        try {
            return MessageDigest.getInstance(name);
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private CodestationDigesters() {
        throw new UnsupportedOperationException();
    }
}
