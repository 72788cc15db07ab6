/*
 * Static checks for user-supplied strings: lengths, forbidden and control characters, surrounding
 * whitespace, domain name labels, lower case, and the scheme and port of WebSocket and HTTP URLs.
 * Each check throws TranslatableException with a message template and arguments on failure and
 * returns normally otherwise. containsControlCharacter and isAlpha are boolean helpers that the
 * throwing checks reuse. Most checks let null pass, but checkStringLength counts null as empty and
 * checkStringForTrailingOrLeadingWhiteSpace dereferences it.
 */
package com.torrotix.ds.util;

import com.torrotix.air.i18n.TranslatableException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Various validation helper methods.
 */
public class Validate {
    /**
     * Characters refused by validateConfigTemplateName. Its message text lists the same set.
     */
    private static final char[] INVALID_CONFIG_TEMPLATE_NAME_CHARACTERS = new char[] {
            '[',
            ']',
            '%',
            '/',
            '&',
            '\\',
            ' ',
            '@',
            '#',
            '`',
            '^',
            '{',
            '}',
            '|',
            '?',
            '<',
            '>'
    };

    /**
     * Control characters below 32 that containsControlCharacter still allows.
     */
    private static final char[] ALLOWED_CONTROL_CHARACTERS = new char[] {
        // tab
        '\t',
        // new line
        '\n',
        // carriage return
        '\r'
    };

    private static final String WEB_SOCKET_PROTOCOL = "wss";
    private static final String HTTP_PROTOCOL = "http";
    /**
     * Validate a string value is within the given length bounds. Null values are treated
     * as zero length.
     * @param value the value to check.
     * @param minLength the minimum length (inclusive).
     * @param maxLength the maximum length (inclusive).
     * @param fieldName the name of the variable to be used in messages.
     */
    public static void checkStringLength(String value, int minLength, int maxLength, String fieldName) {
        // Null counts as zero length, so a null value fails whenever minLength is above zero.
        int length = 0;
        if (value != null) {
            length = value.length();
        }
        if (length < minLength || length > maxLength) {
            // The field name gets an upper-case first letter for the message, so "name" reads as
            // "Name". An empty field name would make substring throw instead.
            throw new TranslatableException("%s must be between %s and %s characters long.",
                fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1),
                minLength, maxLength);
        }
    }

    /**
     * Validate a string does not contain the given disallowed characters.
     * @param targetString the string to check
     * @param exceptionMessage the string containing exception text to use in the exception thrown if the string contains illegal characters.
     * @param characters the characters not allowed to be in the target string.
     * @throws TranslatableException if the string contains any illegal characters.
     */
    public static void checkStringForDisallowedCharacters(String targetString, String exceptionMessage, char... characters) {
        // A null string passes. Otherwise the first disallowed character found ends the check with
        // the one shared message.
        if (targetString != null) {
            for (char illegalCharacter : characters) {
                if (targetString.indexOf(illegalCharacter) > -1) {
                    throw new TranslatableException(exceptionMessage);
                }
            }
        }
    }

    /**
     * Checks a string for characters within the ASCII table of indexes 0-31.
     * @param targetString the string to check.
     * @throws TranslatableException if the string contains a control character.
     */
    public static void checkStringForControlCharacters(String targetString) {
        // Null passes. The whole offending string is given as the message argument.
        if (targetString != null && containsControlCharacter(targetString)) {
            throw new TranslatableException("String contains ASCII control characters: %1", targetString);
        }
    }

    /**
     * Validate a string for use as a safe path component with no separators.
     * @param name the name to check
     */
    public static void validateSafePathName(String name) {
        checkStringForControlCharacters(name);
        // Control characters are checked first, then the slash separator.
        checkStringForDisallowedCharacters(name, "Name cannot contain a '/'", '/');
    }

    /**
     * Validate a config template name.
     * @param templateName the config template name to check.
     */
    public static void validateConfigTemplateName(String templateName) {
        checkStringForControlCharacters(templateName);
        checkStringForDisallowedCharacters(templateName, "Name cannot contain the following characters: / \\ [ ] % ^ & Space @ # ` { } | ? < >", INVALID_CONFIG_TEMPLATE_NAME_CHARACTERS);
    }

    /**
     * Determines if a string contains control characters.
     * @param str the string to check.
     * @return true if the string contains control characters; false otherwise.
     */
    public static boolean containsControlCharacter(String str) {
        if (str != null) {
            for (char chr : str.toCharArray()) {
                // Only code units below 32 count, so DEL (127) and non-ASCII characters are never
                // reported. Tab, line feed and carriage return are exempt.
                if (chr < 32) {
                    // Allow tab, new lines, and carriage returns.
                    if (!ArrayUtils.contains(ALLOWED_CONTROL_CHARACTERS, chr)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validates a Web Socket URL.
     * @param urlString the URL to check.
     * @throws TranslatableException if the URL is not formatted correctly.
     */
    public static void validateWebSocketUrl(String urlString) {
        try {
            if (urlString != null) {
                // new URI throws URISyntaxException for malformed text, which the catch below
                // turns into the generic invalid-URL message.
                URI uri = new URI(urlString);
                String protocol = uri.getScheme();
                int port = uri.getPort();

                // check protocol
                if (protocol == null || !protocol.equals(WEB_SOCKET_PROTOCOL)) {
                    throw new TranslatableException("Invalid URL: %1. Web Socket URLs must use %2 protocol.", urlString, WEB_SOCKET_PROTOCOL);
                }

                // check port (mandatory)
                else if (port == -1) {
                    throw new TranslatableException("Invalid URL: %1. Must specify port.", urlString);
                }
            }
            else {
                // A null URL is rejected outright, unlike the character checks that let null pass.
                throw new TranslatableException("Invalid URL: %s", urlString);
            }
        }
        catch (URISyntaxException e) {
            throw new TranslatableException("Invalid URL: %s", urlString);
        }
    }

    /**
     * Validates a Http URL.
     * @param urlString the URL to check.
     * @throws TranslatableException if the URL is not formatted correctly.
     */
    public static void validateHttpUrl(String urlString) {
        try {
            if (urlString != null) {
                URI uri = new URI(urlString);
                String protocol = uri.getScheme();
                int port = uri.getPort();

                // check protocol
                if (protocol == null || !protocol.equals(HTTP_PROTOCOL)) {
                    // Only the plain "http" scheme is accepted, so "https" URLs fail here. As in
                    // the WebSocket check, an explicit port is also required.
                    throw new TranslatableException("Invalid URL: %1. Http Proxy URLs must use %2 protocol.", urlString, HTTP_PROTOCOL);
                }
                else if (port == -1) {
                    throw new TranslatableException("Invalid URL: %1. Must specify port.", urlString);
                }
            }
            else {
                throw new TranslatableException("Invalid URL: %s", urlString);
            }
        }
        catch (URISyntaxException e) {
            throw new TranslatableException("Invalid URL: %s", urlString);
        }
    }

    /**
     * Validate that a string doesn't contain leading or trailing whitespace characters.
     * Empty strings are considered valid.
     *
     * @param string The string to check.
     * @param fieldName The name of the field being validated. Used in the exception message.
     * @throws TranslatableException if the string contains leading or trailing whitespace characters.
     */
    public static void checkStringForTrailingOrLeadingWhiteSpace(String string, String fieldName) {
        // trim removes every leading and trailing character at or below the space code, so control
        // characters at either end also fail. A null string throws NullPointerException. Example:
        // " a" trims to "a", the lengths differ, and the check throws.
        String trimmedString = string.trim();
        if (trimmedString.length() != string.length()) {
            throw new TranslatableException("%s cannot have leading or trailing whitespace characters",
                fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1));
        }
    }

    /**
     * Checks a section of a domain name called a Label.
     *
     * @param value The label to check.
     * @param fieldName The fieldName to use in any exception messages.
     * @throws TranslatableException if the label is invalid.
     */
    public static void checkLabel(String value, String fieldName) {
        // The checks run in this order so that charAt(0) below is reached only for a non-null
        // value of 1 to 63 characters.
        checkStringLength(value, 1, 63, fieldName);
        checkAlphaNumericAndHyphens(value);
        // Example: "a-1" passes, "1a" fails the first-letter rule, and "ab-" fails the
        // trailing-hyphen rule.
        if (!isAlpha(value.charAt(0))) {
            throw new TranslatableException("%s must start with a letter.", fieldName);
        }
        else if (value.endsWith("-")) {
            throw new TranslatableException("%s must end end with a letter or digit.", fieldName);
        }
    }

    /**
     * Determines if a character is a letter in the A-Z,a-z range.
     * @param chr the character to check.
     * @return true if the character is a letter otherwise false.
     */
    public static boolean isAlpha(int chr) {
        // Tests raw code values: 97..122 is 'a'..'z' and 65..90 is 'A'..'Z', so accented and other
        // non-ASCII letters return false.
        return ((chr >= 97 && chr <= 122) || (chr >= 65 && chr <= 90));
    }

    /*
     * Helper method for the streams that check for acceptable chars.
     *
     * Returns true if the character is not a hyphen, letter or digit.
     */
    private static boolean nonAlphaNumHyphenChar(int c) {
        // 45 is '-' and 48..57 are the digits '0'..'9'.
        if (c == 45) {
            return false;
        }
        else if (isAlpha(c)) {
            return false;
        }
        else if (c >= 48 && c <= 57) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Check that there are no characters that aren't in the regex "[-0-9a-zA-Z]"
     *
     * @param value The value to check.
     * @throws TranslatableException if any characters outside the set are present.
     */
    public static void checkAlphaNumericAndHyphens(String value) {
        if (value != null) {
            // chars() yields UTF-16 code units as ints, so any non-ASCII character, including each
            // half of a surrogate pair, is refused.
            if (value.chars().anyMatch(Validate::nonAlphaNumHyphenChar)) {
                throw new TranslatableException("%s contains characters other than 0-9a-zA-Z or - which are not allowed.", value);
            }
        }
    }

    /**
     * Check if a string contains upper case letters.
     *
     * @param value Null values are allowed and will not throw exceptions.
     * @throws TranslatableException When upper case letters exist in the 'value'.
     */
    public static void checkLowerCase(String value) {
        if (value != null) {
            // Fails when toLowerCase changes anything. Digits, hyphens and other caseless
            // characters never cause a failure.
            if (value.equals(value.toLowerCase()) == false) {
                throw new TranslatableException("%s contains upper case letters which is not allowed", value);
            }
        }
    }
}
