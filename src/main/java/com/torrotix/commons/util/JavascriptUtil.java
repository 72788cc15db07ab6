package com.torrotix.commons.util;

/**
 * A utility class that contains methods for dealing with javascript
 * 
 * javascript string parameter sanitization
 * displaying dynamic data in javascript section of page, for instance String values of java properties 
 * e.g., DeployService.getCurrentEnvironmentStatus(5950, {
            callback:function(data) {
                for(j in data){
                   var composite = data[j];
                   alert("composite name: " + composite.name);
                }
            }
        });
 * 1.  attacker gives composite name like: "' + (new Image()).src='http://attacker.example/evil.php?xss='+document.cookie + '"
 * 2.  when composite name returned as string, JS code injected into browser, and find user's session is bad
 * ****** solution ******
 * 3.  character escaping mechanism that encode output
 * e.g., \u0027 instead of '
 */
public class JavascriptUtil {

    /**
     * This method takes a string parameter and escapes any character that could terminate
     * the javascript string or otherwise carry special meaning.
     * e.g.,
     *   escapeJs("ahaha")   gives  [ahaha]
     *   escapeJs("aha\"ha") gives  [aha\u0022ha]
     *   escapeJs("aha'ha")  gives  [aha\u0027ha]
     *
     * @param s String
     * @return String
     */
    public static String escapeJs(String s) {
        if (s == null) {
            throw new IllegalArgumentException("The parameter s must be non-null.");
        }
        
        char[] chars = s.toCharArray();
        StringBuffer result = new StringBuffer(chars.length);
        
        for (char c : chars) {
            result.append(escapeChar(c));
        }
        return result.toString();
    }
    
    /**
     * If a character has special meaning it is ESCAPED, so that it is treated a literal.
         <pre>
         \0                                            - null byte (emitted as \\u0000)
         \b                                            - backspace
         \t                                            - tab
         \n                                            - newline
         \v                                            - vertical tab
         \f                                            - formfeed
         \r                                            - carriage return
         \\                                            - backslash
         
         Single quotes, double quotes, '<', '>', '(' and ')' are \\uXXXX-escaped.
         Other characters between 0x20 and 0x7f have no special meaning and are
         not escaped.

         All other characters are \\uXXXX-escaped and represented as six ASCII
         characters. The characters A-F in the four-digit hex code are upper
         case. For example, the character 0x7f is emitted as “\\u007F” and 0x12
         as “\\u0012”.
         </pre>
     * @param c char
     * @return char[]
     */
    public static char[] escapeChar(char c) {
        if (c == '\'' || c == '"' || c == '<' || c == '>'
            || c == '(' || c == ')') {
            String hex = Integer.toHexString((int) c).toUpperCase();
            while (hex.length() < 4) {
                hex = "0" + hex;
            }
            char[] result = new char[hex.length() + 2];
            result[0] = '\\';
            result[1] = 'u';
            hex.getChars(0, hex.length(), result, 2);
            return result;
        }
        else if (c == '\b') {
            return new char[]{'\\', 'b'};
        }
        else if (c == '\f') {
            return new char[]{'\\', 'f'};
        }
        else if (c == '\n') {
            return new char[]{'\\', 'n'};
        }
        else if (c == '\0') {
            return "\\u0000".toCharArray();  // '\0' would read as octal before a digit, so use the unicode form
        }
        else if (c == '\r') {
            return new char[]{'\\', 'r'};
        }
        else if (c == '\t') {
            return new char[]{'\\', 't'};
        }
        else if (c == 0x0B) {
            return new char[]{'\\', 'v'};
        }
        else if (c == '\\') {
            return new char[]{'\\', '\\'};
        }
        else if (c < 0x20 || c >= 0x7f) {
            String hex = Integer.toHexString((int) c).toUpperCase();
            while (hex.length() < 4) {
                hex = "0" + hex;
            }
            char[] result = new char[hex.length() + 2];
            result[0] = '\\';
            result[1] = 'u';
            hex.getChars(0, hex.length(), result, 2);
            return result;
        }
        else {
            return new char[]{c};
        }
    }
}
