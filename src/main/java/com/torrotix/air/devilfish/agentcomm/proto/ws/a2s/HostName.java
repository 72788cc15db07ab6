package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.io.Serializable;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.codec.binary.Base32;
import org.apache.log4j.Logger;

/**
 * A host name held in an encoding that is safe for use as a file name.
 */
public final class HostName
        implements Serializable {
    // constants

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(HostName.class);

    // instance data
    private final String encoded;

    // public class methods
    /**
     * Creates a host name from a string containing an encoded host name.
     * <p>
     * The encoded string is decoded and re-encoded; it is rejected if the
     * re-encoded form differs from it other than in case.
     * 
     * @param encoded
     *            Encoded host name.
     * 
     * @return Host name.
     */
    public static HostName ofEncoded(String encoded) {
        // Rejects padding instead of trimming it, so two equal names never differ by surrounding
        // whitespace.
        if (!encoded.trim().equals(encoded)) {
            throw new IllegalArgumentException("spurious whitespace");
        }
        String decoded = decode(encoded);
        String reencoded = encode(decoded);
        // Decoding then encoding must reproduce the input up to case. For example "Host.Example"
        // re-encodes to "host.example" and is accepted, and the lower-case form is what gets
        // stored.
        if (!reencoded.equalsIgnoreCase(encoded)) {
            throw new IllegalArgumentException("bad encoding");
        }
        return new HostName(reencoded);
    }

    /**
     * Creates a host name from a string containing a Unicode host name.
     * 
     * @param name
     *            Unicode host name.
     * 
     * @return Host name.
     */
    public static HostName of(String name) {
        if (!name.trim().equals(name)) {
            throw new IllegalArgumentException("spurious whitespace");
        }
        String encoded = encode(name);
        return new HostName(encoded);
    }

    private HostName(String encoded) {
        // The limit applies to the encoded form. Base32 is longer than the name: every 5 bytes
        // become 8 characters, plus the underscore.
        if (encoded.length() > 255) {
            throw new IllegalArgumentException("too long");
        }
        // An empty name gets here because isSafeFileName returns true for an empty string, so this
        // check is what rejects it.
        if (encoded.length() <= 0) {
            throw new IllegalArgumentException("too short");
        }

        this.encoded = encoded;
    }

    // public methods
    /**
     * Returns the host name in Unicode form.
     */
    @Override
    public String toString() {
        return decode(encoded);
    }

    /**
     * Returns the host name in encoded form.
     */
    public String toEncoded() {
        return encoded;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof HostName) {
            HostName rhs = (HostName) obj;
            // An exact comparison is enough because every construction path stores the lower-cased
            // encoding.
            return encoded.equals(rhs.encoded);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return encoded.hashCode();
    }

    // private class methods
    /**
     * Safe names are lower-cased; otherwise punycode or, failing that,
     * unpadded Base32 is used, marked by a leading underscore.
     */
    private static String encode(String name) {
        // Letters, digits and interior dots or hyphens are kept, only lower-cased.
        if (isSafeFileName(name)) {
            return name.toLowerCase(Locale.US);
        }

        try {
            String puny = IDN.toASCII(name);

            if (isSafeFileName(puny) && puny.toLowerCase(Locale.US).contains("xn--")) {
                // The underscore marks an encoded form. A plain name can never start with one,
                // because isSafeFileName rejects it.
                return '_' + puny.toLowerCase(Locale.US);
            }
        }
        catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot encode host in punycode: host=" + name, e);
            }
        }

        // Lower-cased first, so names differing only in case get the same encoding.
        byte[] bytes = name.toLowerCase(Locale.US).getBytes(
            StandardCharsets.UTF_8);
        // The true argument selects the Base32 extended hex alphabet.
        Base32 b32 = new Base32(true);
        String s = b32.encodeToString(bytes);

        // Drops the '=' padding. For example, 2 bytes encode to 4 characters plus 4 padding,
        // leaving 4.
        int i = s.indexOf('=');
        if (i != -1) {
            s = s.substring(0, i);
        }

        return '_' + s.toLowerCase(Locale.US);
    }

    private static String decode(String name) {
        if (!name.startsWith("_")) {
            return name;
        }

        name = name.substring(1).toLowerCase(Locale.US);
        // The hex Base32 output uses only 0-9 and a-v and never contains a hyphen, so "xn--"
        // reliably marks punycode.
        if (name.contains("xn--")) {
            return IDN.toUnicode(name);
        }

        Base32 b = new Base32(true);
        // Raised back to upper case, the case the encoder produced before lower-casing.
        byte[] bytes = b.decode(name.toUpperCase(Locale.US));

        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static boolean isSafeFileName(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (!isSafeFileNameCharacter(s.charAt(i), i, len)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeFileNameCharacter(char c, int i, int len) {
        // Dots and hyphens are allowed only inside the name, never first or last.
        return (c >= 'A' && c <= 'Z') ||
               (c >= 'a' && c <= 'z') ||
               (c >= '0' && c <= '9') ||
               (c == '.' && i != 0 && i != len - 1) ||
               (c == '-' && i != 0 && i != len - 1);
    }
}
