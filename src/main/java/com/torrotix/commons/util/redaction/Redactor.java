package com.torrotix.commons.util.redaction;

import java.util.Arrays;
import java.util.Set;

/**
 * Shared matching logic; array arguments must already be normalized to line feeds and sorted
 * longest first.
 */
class Redactor {

    /**
     * The string used to replace secure data.
     */
    public static final String REPLACEMENT = "****";

    /**
     * Obscures all occurrences of any security value.
     *
     * @param secureValues the values to replace
     * @param src          the text to process
     *
     * @return the redacted string
     */
    public String redact(Set<String> secureValues, String src) {
        // Sorting here lets callers pass an unordered set.
        String[] sortedSecureValues = secureValues.toArray(new String[0]);
        Arrays.sort(sortedSecureValues, new DescendingLengthComparator());
        return redact(sortedSecureValues, src);
    }

    /**
     * @param sortedSecureValues must be sorted in descending order by length a la {@link DescendingLengthComparator}
     */
    protected String redact(String[] sortedSecureValues, String src) {
        String redacted = src;
        if ((redacted != null) && (sortedSecureValues != null)) {
            // Each pass works on the previous pass's output, so longer values are replaced before
            // shorter ones inside them.
            for (String secure : sortedSecureValues) {
                if ((secure != null) && (secure.length() > 0)) {
                    redacted = replaceIgnoreEol(redacted, secure, REPLACEMENT);
                }
            }
        }
        return redacted;
    }

    protected String normalize(String str) {
        // CRLF is listed before CR so a CRLF pair becomes one line feed, not two.
        return str.replaceAll("\r\n|\r|\n", "\n"); // convert line separators to line-feed
    }

    /**
     * Computes the length of the longest prefix of buffer that does not place redactable values in risk of being
     * exposed.
     *
     * @return the safe prefix length, may be 0 if no portion of the buffer can be safely output
     */
    protected int safePrefixLength(String[] sortedSecureValues, StringBuilder buffer) {
        int safePrefixLen = buffer.length();

        // The smallest cut over all values wins, so a tail that could begin any value is held.
        for (String redact : sortedSecureValues) {
            safePrefixLen = Math.min(safePrefixLen, safePrefixLen0(buffer, redact));
        }

        return safePrefixLen;
    }

    /**
     * @return positive value less than or equal to buffer.length that does not risk leaking redact, or buffer.length
     * indicating there is no "unsafe" tail in buffer
     */
    private int safePrefixLen0(StringBuilder buffer, String redact) {
        int safe = buffer.length();

        // Scans tails from the end; each shorter tail that is a prefix of the value moves the cut
        // back to i. A tail equal to the value is complete and is not held for it.
        for (int i = buffer.length() - 1; i >= 0; i--) {
            String tail = normalize(buffer.substring(i)); // normalize line separators to line-feed
            if (tail.length() < redact.length()) {
                if (redact.startsWith(tail)) {
                    safe = i;
                }
            }
            else {
                if (tail.equals(redact)) {
                    safe = buffer.length();
                }
                break; // longer tails can no longer be a partial prefix of 'redact'
            }
        }

        return safe;
    }

    /**
     * A line feed in toReplace also matches CR or CRLF in source; each match, of whatever source
     * length, becomes one replacement. E.g. value "a\nb" turns "a\r\nb" into one "****".
     */
    private String replaceIgnoreEol(final String source, final String toReplace, final String replacment) {
        if (toReplace.length() > source.length()) {
            return source;
        }

        final StringBuilder result = new StringBuilder();

        int i = 0;
        while (i < source.length()) {
            boolean match = false;
            int matchStart = i;
            int matchEnd = i;

            for (int j = i, k = 0; j < source.length(); j++, k++) {
                char sourceChar = source.charAt(j);
                char toReplChar = toReplace.charAt(k);
                boolean charMatch = toReplChar == sourceChar;

                if (toReplChar == '\n' && sourceChar == '\r') {
                    charMatch = true;
                    if (sourceChar == '\r' && j + 1 < source.length() && source.charAt(j + 1) == '\n') {
                        ++j;
                    }
                }

                if (!charMatch) {
                    break;
                }

                if (k == toReplace.length() - 1) {
                    match = true;
                    matchEnd = j;
                    break;
                }
            }

            if (!match) {
                // On a miss matchEnd still equals i, so one char is copied and the scan moves on
                // by one.
                result.append(source.subSequence(matchStart, matchEnd + 1));
            }
            else {
                result.append(replacment);
            }

            // After a match the scan resumes past the consumed chars, so matches never overlap.
            i = matchEnd + 1;
        }
        return result.toString();
    }
}
