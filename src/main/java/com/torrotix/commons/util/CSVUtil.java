package com.torrotix.commons.util;

import org.apache.commons.lang3.StringUtils;

public class CSVUtil {
    
    static final String PADDING_CHAR = "'";
    static final String[] FORMULA_CHARS = {"=", "+", "-", "@"};

    /**
     * Pad formula characters that are at the beginning of a value. If not done this could lead to arbitrary
     * code execution in spreadsheet applications.
     * 
     * @param field
     * @return String field if the value doesn't start with a formula character; String PADDING_CHAR + field, if the
     *         value starts with a formula character
     */
    static String padFormulaChars(String field) {
        // StringUtils.startsWithAny returns false for null, so a null field comes back unchanged
        // instead of being padded.
        if (isFormula(field)) {
            return PADDING_CHAR + field;
        }
        return field;
    }

    /**
     * Checks if a CSV value starts with any formula character.
     * 
     * @param field
     * @return true if the value starts with a formula character; otherwise, false
     */
    static boolean isFormula(String field) {
        return StringUtils.startsWithAny(field, FORMULA_CHARS);
    }

    /**
     * Escapes a single CSV value: formula characters are padded, double quotes are doubled, and the value is
     * quoted if it contains quotes, spaces, commas, line breaks or tabs. Null or empty values yield "".
     */
    public static String escapeValue(String value) {
        String escapedValue = "";
        if (value != null && value.length() > 0) {
            // Padding runs before the quote checks, so the apostrophe ends up inside any quotes,
            // e.g. "-a b" becomes "'-a b" in quotes.
            escapedValue = CSVUtil.padFormulaChars(value);
                
            boolean addQuotes = false;
            if (escapedValue.indexOf("\"") >= 0) {
                addQuotes = true;
                // Doubles each quote, e.g. a"b becomes a""b, then gets wrapped as "a""b".
                escapedValue = escapedValue.replaceAll("\"", "\"\"");
            }
            // Any of these characters forces quoting even when no quote was present.
            if (escapedValue.indexOf(' ') >= 0 || escapedValue.indexOf(',') >= 0
                    || escapedValue.indexOf('\n') >= 0 || escapedValue.indexOf('\r') >= 0 
                    || escapedValue.indexOf('\t') >= 0) {
                addQuotes = true;
            } 
            
            if (addQuotes) {
                escapedValue = "\"" + escapedValue + "\"";
            }
        } 
        
        return escapedValue;
    }
}
