/*
 * Builds a regular expression from a wildcard by quoting each run of ordinary characters and
 * putting '.*' or '.' between the runs. convert compiles that text with DOTALL.
 */
package com.torrotix.commons.util;

import java.util.regex.Pattern;

/**
 * Turns simple wildcards into regular expressions: '*' matches any run of characters, '?' one
 * character, everything else itself. The pattern is meant for {@link java.util.regex.Matcher#matches()}.
 */
public final class WildcardToRegex {

    private WildcardToRegex() {
    }

    public static Pattern convert(String wildcard) {
        // DOTALL lets '*' and '?' also match line terminators.
        return Pattern.compile(toRegex(wildcard), Pattern.DOTALL);
    }

    public static String toRegex(String wildcard) {
        if (wildcard == null) {
            throw new IllegalArgumentException("wildcard must not be null");
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            // The pending literal run is flushed before each wildcard so its characters stay
            // quoted. For example, "a*.txt" gives \Qa\E.*\Q.txt\E, and its dot matches only a dot.
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            }
            else {
                literal.append(c);
            }
        }
        // Flushes the trailing literal. An empty wildcard yields an empty regex, which matches
        // only the empty string.
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }
}
