package com.torrotix.commons.util;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Strict UUID parsing and formatting. Unlike {@link UUID#fromString(String)}, only the canonical
 * 8-4-4-4-12 hex form is accepted.
 */
public final class UUIDUtil {

    /** The canonical form, without groups, so it can be spliced into larger expressions. */
    public static final String UUID_PATTERN_STRING =
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    public static final Pattern UUID_PATTERN = Pattern.compile(UUID_PATTERN_STRING);

    private UUIDUtil() {
    }

    /** True if the value is a UUID in canonical form. */
    public static boolean isUUID(String value) {
        return value != null && UUID_PATTERN.matcher(value).matches();
    }

    /**
     * Parses a UUID in canonical form.
     *
     * @throws IllegalArgumentException if the value is null or not a UUID
     */
    public static UUID fromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("UUID string must not be null");
        }
        if (!isUUID(value)) {
            throw new IllegalArgumentException("Invalid UUID string: " + value);
        }
        return UUID.fromString(value);
    }

    /** Like {@link #fromString(String)}, but null gives null. */
    public static UUID fromNullableString(String value) {
        return value == null ? null : fromString(value);
    }

    /** The string form of the UUID, or null for null. */
    public static String toNullableString(UUID value) {
        return value == null ? null : value.toString();
    }
}
