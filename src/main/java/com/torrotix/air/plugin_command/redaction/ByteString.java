package com.torrotix.air.plugin_command.redaction;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable sequence of bytes, used as a keyword of the redaction trie. Equal contents give
 * equal strings, so keywords can be kept in sets.
 */
public final class ByteString {
    private final byte[] bytes;
    private int hash;

    /**
     * The UTF-8 bytes of s. Keywords must be registered in the encoding of the bytes that are
     * scanned, so callers scanning another encoding use {@link #ByteString(int, byte[])}.
     */
    public ByteString(String s) {
        this(-1, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first length bytes of bytes, or all of them when length is negative. The bytes are
     * copied.
     */
    public ByteString(int length, byte[] bytes) {
        if (length > bytes.length) {
            throw new IndexOutOfBoundsException(
                    "length " + length + " exceeds array length " + bytes.length);
        }
        this.bytes = Arrays.copyOf(bytes, length < 0 ? bytes.length : length);
    }

    public int length() {
        return bytes.length;
    }

    public byte byteAt(int index) {
        return bytes[index];
    }

    /**
     * A copy of the bytes.
     */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ByteString)) {
            return false;
        }
        return Arrays.equals(bytes, ((ByteString) obj).bytes);
    }

    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            h = Arrays.hashCode(bytes);
            hash = h;
        }
        return h;
    }

    /**
     * Only the length is shown, since keywords are secrets.
     */
    @Override
    public String toString() {
        return "ByteString[length=" + bytes.length + "]";
    }
}
