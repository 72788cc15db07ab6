/*
 * Null-aware inequality checks that decide whether a rotated value differs from the stored one and
 * must be written back.
 */
package com.torrotix.ds.tools.keyrotate;

import java.util.Arrays;
import java.util.Objects;

/**
 * Utility methods for comparing objects.
 */
public final class Cmp {
    private Cmp() {
        // Nothing to do.
    }

    /**
     * Determines if {@code o1} is different from {@code o2}, using
     * {@link Objects#equals(Object, Object)}.
     *
     * @param o1 the 1st object.
     * @param o2 the 2nd object.
     * @return {@code true} iff the objects are not equal.
     */
    public static boolean isChanged(String o1, String o2) {
        // Two nulls count as unchanged; a null against any string counts as changed.
        return !Objects.equals(o1, o2);
    }

    /**
     * Determines if {@code b1} is different from {@code b2}.
     *
     * @param b1 the 1st byte array.
     * @param b2 the 2nd byte array.
     * @return {@code true} iff the byte arrays are not equal.
     */
    public static boolean isChanged(byte[] b1, byte[] b2) {
        // Compares contents element by element, not references; two null arrays are equal.
        return !Arrays.equals(b1, b2);
    }
}
