package com.torrotix.commons.util;

import java.util.regex.Pattern;

/**
 * Class used for translating file includes/excludes to regular expressions
 * against which paths can be matched.
 */
public class FileFilterToRegex {
    
    /**
     * Test if the supplied file filter is equivalent to one that matches
     * everything. Patterns that simplify to {@code "**"+}{@literal /}{@code "*"}
     * are equivalent.
     * 
     * @param input File matching pattern to normalize
     * 
     * @return {@code true} if it is all pass
     */
    public static boolean isMatchAll(String input) {
        return "**/*".equals(normalize(input));
    }
    
    /**
     * Converts a file matching patter to a regular expression.
     * 
     * @param input File matching patter to normalize
     * 
     * @return Compiled regular expression
     */
    public static Pattern convert(String input) {
        return convert(input, 0);
    }
    
    /**
     * Converts a file matching patter to a regular expression.
     * 
     * @param input File matching patter to normalize
     * @param flags Regex flags per {@link Pattern}
     * 
     * @return Compiled regular expression
     */
    public static Pattern convert(String input, int flags) {
        input = normalize(input);

        StringBuilder result = new StringBuilder();
        StringBuilder tail = new StringBuilder();
        // Match-all short-circuits everything else and adds no tail.
        if ("**/*".equals(input)) {
            // Pass through everything.
            result.append(".*");

            // Clear it to skip processing.
            input = "";
        }
        if (input.endsWith("/**/*")) {
            // Special case for trailing match.
            input = input.substring(0, input.length() - 5);
            if (input.startsWith("**/")) {
                // Do not require this as a match path.
                tail.append("([\\\\/].*)?$");
            }
            else {
                tail.append("([\\\\/].*)$");
            }
        }

        int index = 0;
        if (input.indexOf("**/") != -1) {
            // Special matching for any depth of directories.
            while ((index = input.indexOf("**/")) != -1) {
                for (int i = 0; i < index; i++) {
                    result.append(interpetCharacter(input.charAt(i)));
                }
                
                // Replace any sequence of zero or more child directories with
                // the equivalent regex of nondirectory characters followed by
                // one occurrence of a single directory separator.
                result.append("([^\\\\/]*[\\\\/])*");
                input = input.substring(index + 3);
            }
            for (int i = 0; i < input.length(); i++) {
                result.append(interpetCharacter(input.charAt(i)));
            }
        }
        else {
            for (int i = 0; i < input.length(); i++) {
                result.append(interpetCharacter(input.charAt(i)));
            }
        }

        // Add any tail trailing regex expression.
        result.append(tail);
        
        // An empty input gives an empty pattern, which matches only the empty path.
        return Pattern.compile(result.toString(), flags);
    }
    
    /**
     * For a given character from an input file pattern, give the translation
     * to be used when building the regular expression.
     * 
     * @param c Character to interpret
     * 
     * @return String
     */
    private static String interpetCharacter(char c) {
        String result = null;
        if (c == '*') {
            // '*' and '?' never cross a separator, so they stay within one path segment.
            result = "[^\\\\/]*";
        }
        else if (c == '?') {
            result = "[^\\\\/]";
        }
        else if (c == '\\' || c == '/') {
            // Either separator matches, and "+" lets repeated separators match too.
            result = "[\\\\/]+";
        }
        else if (c == '{' || c == '}' || c == '(' || c == ')' || c == '['
                                                                      || c == ']' || c == '|' || c == '+' 
                                                                                  || c == '-' || c == '^'
                                                                                  || c == '&'
                                                                                  || c == '.'
                                                                                  || c == '$') {
            // Regex metacharacters are escaped so they match literally.
            result = "\\" + c;
        }
        else {
            result = c + "";
        }
        return result;
    }
    
    /**
     * Clean up the file pattern to ensure is consistently recognized and handled.
     * 
     * @param input File pattern
     * 
     * @return String
     */
    private static String normalize(String input) {
        if (input == null || input.trim().length() == 0) {
            return "";
        }
        
        // Backslashes become '/' so the checks below only need to handle one separator form.
        String result = input.trim().replace('\\', '/');

        result = result.replaceAll("/+$", "");
        result = result.replaceAll("^/+", "");
        if (result.equals("**") || result.endsWith("/**")) {
            result += "/*";
        }
        
        return result;
    }
}
