/*
 * Translates an ant-style wildcard into a java.util.regex Pattern by walking it one character at a
 * time. '*' becomes '.*', '?' becomes '.', a backslash escapes the next character, and regex
 * metacharacters are quoted. In non-exact mode, '.*' is added at each end that does not already
 * have a star. For example "**" becomes ".*.*".
 */
package com.torrotix.ds.util;

import java.util.regex.Pattern;

/**
 * Convert an ant wildcard to a regex.
 */
public class WildcardToPattern
{
    /**
     * Compile an ant wildcard to a regex. The resulting regex will not be anchored.
     *
     * @param  wildcard The ant wildcard, or null.
     *
     * @param  flags The flags for compiling the regex.
     *
     * @return A regex equivalent of the wildcard, or null.
     */
    public static Pattern compile(String wildcard, int flags)
    {
        // Patterns from this overload get no implicit padding, so the wildcard's own first and
        // last characters decide what the ends must look like.
        final boolean exact = true;
        return compile(wildcard, exact, flags);
    }

    /**
     * Compile an ant wildcard to a regex. The resulting regex will not be anchored.
     *
     * @param  wildcard The ant wildcard, or null.
     *
     * @param  exact If true, the pattern will exactly match the beginning and end of a filename. If
     *         false, matches will occur in the middle of a filename (as if the pattern had asterisks
     *         anchors).
     *
     * @param  flags The flags for compiling the regex.
     *
     * @return A regex equivalent of the wildcard, or null.
     */
    public static Pattern compile(String wildcard, boolean exact, int flags)
    {
        if (wildcard == null)
        {
            return null;
        }

        final String WILDCARD_SPECIAL = "*?\\";
        final String PATTERN_SPECIAL = "\\.[]{}()<>*+-=!?^$|";

        StringBuilder sb = new StringBuilder();

        // Example: "log?" with exact false becomes ".*log..*". "*.txt" gets no leading pad and
        // ends up as ".*\.txt.*".
        if (!exact && !wildcard.startsWith("*"))
        {
            sb.append(".*");
        }

        boolean terminatingWildcard = false;
        boolean inEscape = false;

        for (char ch : wildcard.toCharArray())
        {
            // Reset on every character so that only a star in the final position counts as
            // terminating. An escaped star at the end does not count.
            terminatingWildcard = false;

            if (inEscape)
            {
                // This check runs only when assertions are enabled. The escaped character is
                // copied with a backslash either way.
                assert (WILDCARD_SPECIAL.indexOf(ch) != -1)
                    : "Pattern contains unrecognized escape sequence \\" + ch;

                sb.append("\\");
                sb.append(ch);
                inEscape = false;
            }
            else
            {
                switch (ch)
                {
                    case '*':
                        sb.append(".*");
                        terminatingWildcard = true;
                        break;

                    case '?':
                        sb.append(".");
                        break;

                    case '\\':
                        inEscape = true;
                        break;

                    default:
                        // In a Java regex a backslash may precede any non-alphabetic character, so
                        // quoting characters such as '-', '<' or '=' keeps them literal. For
                        // example "a.b" becomes "a\.b".
                        if (PATTERN_SPECIAL.indexOf(ch) != -1)
                        {
                            sb.append("\\");
                            sb.append(ch);
                        }
                        else
                        {
                            sb.append(ch);
                        }

                        break;
                }
            }
        }

        // With assertions disabled, a trailing lone backslash adds nothing to the regex.
        assert !inEscape : "Pattern ended with an incomplete escape sequence \\";

        if (!exact && !terminatingWildcard)
        {
            sb.append(".*");
        }

        String regex = sb.toString();
        return Pattern.compile(regex, flags);
    }
}
