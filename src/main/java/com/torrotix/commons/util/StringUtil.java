package com.torrotix.commons.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.text.StringEscapeUtils;

/**
 * String helpers; all accept null.
 */
public final class StringUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtil() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /** The trimmed value, or null if that is empty. */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Escapes the value with Java string literal rules, so that control characters and quotes are shown. */
    public static String escapeJava(String value) {
        return value == null ? null : StringEscapeUtils.escapeJava(value);
    }

    /** Reverses {@link #escapeJava(String)}. */
    public static String unescapeJava(String value) {
        return value == null ? null : StringEscapeUtils.unescapeJava(value);
    }

    /**
     * Percent-encodes '%', control characters and other non-printable characters (their UTF-8 bytes as
     * %XX), leaving the rest as it is.
     */
    public static String escapePercent(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            int cp = value.codePointAt(i);
            int count = Character.charCount(cp);
            if (cp == '%' || Character.isISOControl(cp) || !isPrintable(cp)) {
                byte[] bytes = value.substring(i, i + count).getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    result.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
            }
            else {
                result.appendCodePoint(cp);
            }
            i += count;
        }
        return result.toString();
    }

    private static boolean isPrintable(int cp) {
        int type = Character.getType(cp);
        return type != Character.UNASSIGNED && type != Character.FORMAT && type != Character.SURROGATE
                && type != Character.PRIVATE_USE && type != Character.LINE_SEPARATOR
                && type != Character.PARAGRAPH_SEPARATOR;
    }

    /** Joins the parts with the separator; null parts are written as "". */
    public static String join(Object[] parts, String separator) {
        return parts == null ? null : join(Arrays.asList(parts), separator);
    }

    public static String join(Iterable<?> parts, String separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first) {
                result.append(separator);
            }
            first = false;
            if (part != null) {
                result.append(part);
            }
        }
        return result.toString();
    }
}
