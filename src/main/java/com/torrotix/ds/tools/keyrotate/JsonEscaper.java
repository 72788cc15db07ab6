/*
 * Undoes and redoes JSON string escaping for secure values stored inside JSON text. unescape
 * remembers which escape sequence the original text used for each character (for example "\/" for
 * '/', or "\u003d" for '=' as some serializers write it), and escape writes those characters back
 * with the same sequences, so a rotated value fits the escaping of the text around it. Quotes,
 * backslashes and control characters are always escaped.
 */
package com.torrotix.ds.tools.keyrotate;

import java.util.HashMap;
import java.util.Map;

public class JsonEscaper {

    /** Escape sequence seen in the unescaped text, per character. */
    private final Map<Character, String> escapeForms = new HashMap<>();

    /**
     * @return true if the text holds a backslash, the start of every JSON escape sequence
     */
    public static boolean containsEscape(String text) {
        return text != null && text.indexOf('\\') >= 0;
    }

    /**
     * Replaces the JSON escape sequences of the text with the characters they stand for. A
     * backslash that does not start a valid sequence is kept as is.
     */
    public String unescape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                result.append(c);
                i++;
                continue;
            }
            char next = text.charAt(i + 1);
            char decoded;
            int length = 2;
            switch (next) {
                case '"':  decoded = '"';  break;
                case '\\': decoded = '\\'; break;
                case '/':  decoded = '/';  break;
                case 'b':  decoded = '\b'; break;
                case 'f':  decoded = '\f'; break;
                case 'n':  decoded = '\n'; break;
                case 'r':  decoded = '\r'; break;
                case 't':  decoded = '\t'; break;
                case 'u':
                    if (i + 6 <= text.length() && isHex(text, i + 2, i + 6)) {
                        decoded = (char) Integer.parseInt(text.substring(i + 2, i + 6), 16);
                        length = 6;
                        break;
                    }
                    // not a valid unicode escape: keep the backslash
                    result.append(c);
                    i++;
                    continue;
                default:
                    result.append(c);
                    i++;
                    continue;
            }
            escapeForms.putIfAbsent(decoded, text.substring(i, i + length));
            result.append(decoded);
            i += length;
        }
        return result.toString();
    }

    /**
     * Escapes the text for use inside a JSON string, using the sequences remembered by
     * {@link #unescape(String)} where there are any.
     */
    public String escape(String text) {
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String form = escapeForms.get(c);
            if (form != null) {
                result.append(form);
            }
            else if (c == '"') {
                result.append("\\\"");
            }
            else if (c == '\\') {
                result.append("\\\\");
            }
            else if (c < 0x20) {
                switch (c) {
                    case '\b': result.append("\\b"); break;
                    case '\f': result.append("\\f"); break;
                    case '\n': result.append("\\n"); break;
                    case '\r': result.append("\\r"); break;
                    case '\t': result.append("\\t"); break;
                    default:   result.append(String.format("\\u%04x", (int) c)); break;
                }
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static boolean isHex(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
