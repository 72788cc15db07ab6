/*
 * Hides the choice between java.util.regex and RE2/J behind a single matches method. The engine is
 * fixed from a system property read once, when the class loads. create(String) uses that setting,
 * and create(boolean, String) lets the caller choose. Each subclass compiles its pattern in the
 * constructor and tests the whole input against it.
 */
package com.torrotix.air.property.prop_def;

import java.util.regex.Pattern;

/**
 * Simple class for using either Java's built-in (JUR) regex engine or RE2 for
 * test pattern matching. Which regex engine is used depends on the value of the
 * {@code com.torrotix.air.property.prop_def.RegexMatcher.useJUR} system property. By
 * default RE2 is used over JUR unless the property is set to {@code true}.
 * <p>
 *
 * Instances are created using one of the static factory methods
 * {@link #create(String)} or {@link #create(boolean, String)}.
 *
 * @see #create(String)
 * @see #create(boolean, String)
 */
abstract class RegexMatcher {

    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
     * It is read once at class initialisation, so later changes to the property have no effect.
     */
    private static final boolean USE_JUR = Boolean.getBoolean("com.torrotix.air.property.prop_def.RegexMatcher.useJUR"); //$NON-NLS-1$

    /**
     * Create and answer a new {@link RegexMatcher} using either JUR or RE2 as
     * controlled by the {@code com.torrotix.air.property.prop_def.RegexMatcher.useJUR}
     * system property.
     *
     * @param regex
     *            The text of the regex to be matched against.
     * @return A new regex matcher.
     * @see #create(boolean, String)
     */
    static RegexMatcher create(String regex) {
        return create(USE_JUR, regex);
    }

    /**
     * Create and answer a new {@link RegexMatcher} using either JUR or RE2.
     *
     * @param useJUR
     *            Controls whether the created matcher will use JUR or RE2 to
     *            perform its matching.
     * @param regex
     *            The text of the regex to be matched against.
     * @return A new regex matcher.
     * @see #create(String)
     */
    static RegexMatcher create(boolean useJUR, String regex) {
        // An invalid regex fails here, when the chosen engine compiles it, not later in matches.
        if (useJUR) {
            return new JURMatcher(regex);
        }
        else {
            return new RE2Matcher(regex);
        }
    }

    /**
     * Determine whether the specified string matches this matcher.
     *
     * @param input
     *            The text to match
     * @return Whether there was a successful match.
     */
    abstract boolean matches(String input);

    /**
     * {@link RegexMatcher} implementation using the JUR regex engine.
     */
    private static final class JURMatcher extends RegexMatcher {

        private final Pattern pattern;

        /**
         * @param regex
         *            The regular expression to match against.
         */
        JURMatcher(String regex) {
            pattern = Pattern.compile(regex);
        }

        @Override
        boolean matches(String input) {
            // Matcher.matches requires the entire input to match. For example, "a+" matches "aaa"
            // but not "baaa".
            return pattern.matcher(input).matches();
        }
    }

    /**
     * {@link RegexMatcher} implementation using the RE2 (Google) regex engine.
     */
    private static final class RE2Matcher extends RegexMatcher {

        private final com.google.re2j.Pattern pattern;

        /**
         * @param regex
         *            The regular expression to match against.
         */
        RE2Matcher(String regex) {
            // RE2/J rejects some constructs that java.util.regex accepts, such as backreferences
            // and lookaround, so a pattern that compiles with JUR may fail here.
            pattern = com.google.re2j.Pattern.compile(regex);
        }

        @Override
        boolean matches(String input) {
            // This is a full-input match as well, so both engines agree on anchoring.
            return pattern.matcher(input).matches();
        }
    }
}
