/*
 * One byte range of an HTTP Range header (RFC 7233), in one of three forms: a closed range
 * "first-last" with both ends inclusive, an open range "first-" running to the end of the entity,
 * or a suffix range "-n" naming the last n bytes. Instances are immutable; resolve turns any form
 * into a closed range against a known entity length.
 */
package com.ibm.uclab.csrepl.http.range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ByteRange {
    /** Marks an absent end: the right end of an open range or the left end of a suffix range. */
    private static final long NONE = -1L;

    private final long left;
    private final long right;
    /** Length of a suffix range, NONE for the other forms. */
    private final long suffixLength;

    private ByteRange(long left, long right, long suffixLength) {
        this.left = left;
        this.right = right;
        this.suffixLength = suffixLength;
    }

    /**
     * A closed range; fromTo(100, 119) covers the 20 bytes 100..119.
     */
    public static ByteRange fromTo(long left, long right) {
        if (left < 0) {
            throw new IllegalArgumentException("Negative range start: " + left);
        }
        if (right < left) {
            throw new IllegalArgumentException("Range end before start: " + left + "-" + right);
        }
        return new ByteRange(left, right, NONE);
    }

    /**
     * An open range from left to the end of the entity, "left-".
     */
    public static ByteRange fromToEnd(long left) {
        if (left < 0) {
            throw new IllegalArgumentException("Negative range start: " + left);
        }
        return new ByteRange(left, NONE, NONE);
    }

    /**
     * A suffix range of the last n bytes, "-n".
     */
    public static ByteRange last(long n) {
        if (n < 0) {
            throw new IllegalArgumentException("Negative suffix length: " + n);
        }
        return new ByteRange(NONE, NONE, n);
    }

    /**
     * Parses one range spec without the unit, e.g. "0-99", "100-" or "-500".
     */
    public static ByteRange parse(String spec) {
        String s = spec.trim();
        int dash = s.indexOf('-');
        if (dash < 0) {
            throw new IllegalArgumentException("Invalid byte range: " + spec);
        }
        String l = s.substring(0, dash).trim();
        String r = s.substring(dash + 1).trim();
        try {
            if (l.isEmpty()) {
                if (r.isEmpty()) {
                    throw new IllegalArgumentException("Invalid byte range: " + spec);
                }
                return last(Long.parseLong(r));
            }
            if (r.isEmpty()) {
                return fromToEnd(Long.parseLong(l));
            }
            return fromTo(Long.parseLong(l), Long.parseLong(r));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid byte range: " + spec, e);
        }
    }

    /**
     * Parses a Range header value such as "bytes=0-99, 200-". A null or blank value gives an empty
     * list; a unit other than bytes or a malformed spec throws IllegalArgumentException.
     */
    public static List<ByteRange> parseHeader(String header) {
        if (header == null || header.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String h = header.trim();
        int eq = h.indexOf('=');
        if (eq < 0 || !"bytes".equals(h.substring(0, eq).trim().toLowerCase(Locale.US))) {
            throw new IllegalArgumentException("Unsupported range unit: " + header);
        }
        List<ByteRange> ranges = new ArrayList<>();
        for (String spec : h.substring(eq + 1).split(",")) {
            if (!spec.trim().isEmpty()) {
                ranges.add(parse(spec));
            }
        }
        return ranges;
    }

    /**
     * The first byte, or -1 for a suffix range.
     */
    public long getLeft() {
        return left;
    }

    /**
     * The last byte (inclusive), or -1 for open and suffix ranges.
     */
    public long getRight() {
        return right;
    }

    /**
     * The suffix length of a "-n" range, or -1 for the other forms.
     */
    public long getSuffixLength() {
        return suffixLength;
    }

    /** True for a suffix range "-n". */
    public boolean isLastRange() {
        return suffixLength != NONE;
    }

    /** True for an open range "first-". */
    public boolean isFromToEndRange() {
        return suffixLength == NONE && right == NONE;
    }

    /** True for a closed range "first-last". */
    public boolean isFromToRange() {
        return suffixLength == NONE && right != NONE;
    }

    /**
     * True when at least one byte of an entity of the given length falls in this range.
     */
    public boolean isSatisfiable(long entityLength) {
        if (isLastRange()) {
            return suffixLength > 0 && entityLength > 0;
        }
        return left < entityLength;
    }

    /**
     * The closed range this range covers in an entity of the given length, with the right end
     * clipped to the last byte; null when the range is not satisfiable.
     */
    public ByteRange resolve(long entityLength) {
        if (!isSatisfiable(entityLength)) {
            return null;
        }
        if (isLastRange()) {
            long n = Math.min(suffixLength, entityLength);
            return fromTo(entityLength - n, entityLength - 1);
        }
        long r = (right == NONE) ? entityLength - 1 : Math.min(right, entityLength - 1);
        return fromTo(left, r);
    }

    /**
     * Number of bytes this range selects from an entity of the given length. With an unknown
     * length (negative), a closed range gives its own size and the other forms give -1.
     */
    public long getAbsoluteLength(long entityLength) {
        if (entityLength < 0) {
            return isFromToRange() ? right - left + 1 : -1L;
        }
        ByteRange r = resolve(entityLength);
        return (r == null) ? 0L : r.right - r.left + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ByteRange)) {
            return false;
        }
        ByteRange other = (ByteRange) o;
        return left == other.left && right == other.right && suffixLength == other.suffixLength;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(left) * 31 * 31 + Long.hashCode(right) * 31 + Long.hashCode(suffixLength);
    }

    /**
     * The range spec as in a Range header, without the unit: "0-99", "100-" or "-500".
     */
    @Override
    public String toString() {
        if (isLastRange()) {
            return "-" + suffixLength;
        }
        if (right == NONE) {
            return left + "-";
        }
        return left + "-" + right;
    }
}
