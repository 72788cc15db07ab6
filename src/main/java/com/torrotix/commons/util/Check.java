/*
 * Validates arguments and hands each one back unchanged, so a check can wrap a value inline, as in
 * an assignment. Every one-argument overload passes a null name to its two-argument form, and
 * describe turns that null into the word used in the message. The string, collection and map
 * checks call nonNull first, so a null input always fails with "must not be null" rather than a
 * NullPointerException from reading its length or contents.
 */
package com.torrotix.commons.util;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks. Each method throws {@link IllegalArgumentException} when its condition fails; the
 * optional name is put into the message.
 */
public final class Check {

    private Check() {
    }

    /**
     * A null name becomes "argument", so nonNull(null) fails with "argument must not be null".
     */
    private static String describe(String name) {
        return name == null ? "argument" : name;
    }

    public static <T> T nonNull(T value) {
        return nonNull(value, null);
    }

    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(describe(name) + " must not be null");
        }
        return value;
    }

    public static <T extends CharSequence> T nonEmpty(T value) {
        return nonEmpty(value, null);
    }

    public static <T extends CharSequence> T nonEmpty(T value, String name) {
        nonNull(value, name);
        // Only length zero fails here, so a sequence of spaces passes; nonBlank is the check that
        // rejects it.
        if (value.length() == 0) {
            throw new IllegalArgumentException(describe(name) + " must not be empty");
        }
        return value;
    }

    public static <T extends CharSequence> T nonBlank(T value) {
        return nonBlank(value, null);
    }

    public static <T extends CharSequence> T nonBlank(T value, String name) {
        nonNull(value, name);
        // Returns at the first non-whitespace character, so "  a" passes after three reads; an
        // empty sequence skips the loop and also fails as blank.
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return value;
            }
        }
        throw new IllegalArgumentException(describe(name) + " must not be blank");
    }

    public static int positive(int value) {
        return positive(value, null);
    }

    public static int positive(int value, String name) {
        // Zero fails too, since positive means strictly above zero; nonNegative is the form that
        // accepts zero.
        if (value <= 0) {
            throw new IllegalArgumentException(describe(name) + " must be positive: " + value);
        }
        return value;
    }

    public static long positive(long value) {
        return positive(value, null);
    }

    public static long positive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(describe(name) + " must be positive: " + value);
        }
        return value;
    }

    public static int nonNegative(int value) {
        return nonNegative(value, null);
    }

    public static int nonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(describe(name) + " must not be negative: " + value);
        }
        return value;
    }

    public static long nonNegative(long value) {
        return nonNegative(value, null);
    }

    public static long nonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(describe(name) + " must not be negative: " + value);
        }
        return value;
    }

    /** Checks that the collection and each of its elements are non-null. */
    public static <C extends Collection<?>> C allNonNull(C values) {
        return allNonNull(values, null);
    }

    public static <C extends Collection<?>> C allNonNull(C values, String name) {
        nonNull(values, name);
        // Counts positions in iteration order, so [a, null] reports position 1; for an unordered
        // collection the position follows that collection's iterator.
        int i = 0;
        for (Object value : values) {
            if (value == null) {
                throw new IllegalArgumentException(describe(name) + " contains null at position " + i);
            }
            i++;
        }
        return values;
    }

    /** Checks that the map and each of its keys and values are non-null. */
    public static <M extends Map<?, ?>> M allNonNull(M values) {
        return allNonNull(values, null);
    }

    public static <M extends Map<?, ?>> M allNonNull(M values, String name) {
        nonNull(values, name);
        // Each entry's key is checked before its value, and the first failing entry in iteration
        // order throws, so later bad entries go unreported.
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getKey() == null) {
                throw new IllegalArgumentException(describe(name) + " contains a null key");
            }
            if (entry.getValue() == null) {
                throw new IllegalArgumentException(describe(name) + " contains a null value for key "
                        + entry.getKey());
            }
        }
        return values;
    }
}
