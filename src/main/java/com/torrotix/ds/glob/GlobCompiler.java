/*
 * Translates a glob expression into an RE2/J regular expression in a single left-to-right pass:
 * '*' becomes '.*', '?' becomes '.', a backslash may escape only '*', '?' or another backslash,
 * and regex metacharacters are escaped so they match literally. translateToRegex writes into
 * whatever Appendable it is given and returns an error message, or null on success. compile
 * collects the output in a StringBuilder and throws GlobSyntaxException on error. isValidSyntax
 * runs the same pass into NoOpAppendable.INSTANCE, so only the returned error matters there.
 */
package com.torrotix.ds.glob;

import com.google.re2j.Pattern;

import java.io.IOException;
import java.util.Objects;

public class GlobCompiler {
    
    /**
     * Characters in neither set are copied unchanged; '*', '?' and backslash are left out here
     * because the switch handles them in their own cases.
     */
    private static final String REGEX_SPECIAL = ".^$+{}[]()|";
    private static final String GLOB_SPECIAL = "*?\\";
    
    public boolean isValidSyntax(String expr) {
        Objects.requireNonNull(expr);
        return translateToRegex(expr, NoOpAppendable.INSTANCE) == null;
    }
    
    public Glob compile(String expr) {
        Objects.requireNonNull(expr);
        
        StringBuilder sb = new StringBuilder();
        String error = translateToRegex(expr, sb);
        if (error != null) {
            throw new GlobSyntaxException(error);
        }
        
        Pattern pattern = Pattern.compile(sb.toString());
        return new Glob(pattern);
    }
    
    /**
     * For example, "a.b*" yields "a\.b.*", "x\y" fails with "character not escapable: y", and a
     * trailing lone backslash fails with the EOL message. An empty expression yields an empty
     * regex, which matches only the empty string.
     */
    private String translateToRegex(String expr, Appendable appendable) {
        try {
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);
                switch (c) {
                    case '\\':
                        if (i + 1 >= expr.length()) {
                            return "escape sequence started at EOL";
                        }
                        char next = expr.charAt(i + 1);
                        if (!isGlobSpecial(next)) {
                            return "character not escapable: " + next;
                        }
                        appendable.append("\\");
                        appendable.append(next);
                        // Skips the escaped character so it is not translated a second time as a
                        // wildcard.
                        i++;
                        break;
                    case '*':
                        appendable.append(".*");
                        break;
                    case '?':
                        appendable.append(".");
                        break;
                    default:
                        if (isRegexSpecial(c)) {
                            appendable.append("\\");
                        }
                        appendable.append(c);
                        break;
                }
            }
            return null;
        }
        catch (IOException impossible) {
            throw new RuntimeException(impossible);
        }
    }
    
    private boolean isRegexSpecial(char c) {
        return REGEX_SPECIAL.indexOf(c) != -1;
    }
    
    private boolean isGlobSpecial(char c) {
        return GLOB_SPECIAL.indexOf(c) != -1;
    }
    
}
