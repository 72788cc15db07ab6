package com.torrotix.air.agent;

import java.util.Arrays;

class WinEscape {
    /**
     * Quote and escape a command argument for Windows.
     *
     * @param   arg the string to escape
     * @return  an escaped command argument
     */
    static String escape(String arg) {
        // An empty argument would disappear from the command line, so it becomes a pair of quotes.
        if (arg.length() == 0) {
            return "\"\"";
        }

        boolean hasWS = containsWhitespace(arg);
        // Without space, tab or quote the parser keeps the argument whole and takes its
        // backslashes literally, so it passes unchanged.
        if (!hasWS && !containsQuote(arg)) {
            return arg;
        }
        // Quotes are added only when whitespace would split the argument; an argument with a quote
        // but no whitespace is escaped but not wrapped.
        return escape(arg, hasWS);
    }

    private static boolean containsWhitespace(String s) {
        return s.indexOf(' ') != -1 || s.indexOf('\t') != -1;
    }
    private static boolean containsQuote(String s) {
        return s.indexOf('\"') != -1;
    }

    // Returns the specified string escaped so that the argument is correctly interpreted
    // by the MSVCRT library parser.
    // If addQuote is specified, a quote character (") is added to the beginning and end
    // of the resulting string.
    private static String escape(
            String str,
            boolean addQuote) {

        //The Windows command line parser (MSVCRT) divides command-line arguments at
        // spaces into an array of command-line arguments. In addition, special
        // processing of quotes it employed.

        //Due to the special processing, a command-line argument can include a quote
        // by enclosing the entire argument in quotes (") and preceding a quote
        // character in the argument with the backslash character (\). In
        // addition, backslashes are taken literally unless they are part of a sequence
        // of backslashes followed by a quote, namely (\").
        // If an even number of backslashes precedes the
        // quote, the backslashes are interpreted as a sequence of literal backslashes;
        // otherwise, the backslashes are interpreted as a sequence of literal
        // backslashes followed by a literal quote character (").
        StringBuilder sb = new StringBuilder();

        if (addQuote) {
            sb.append('"');
        }

        final int len = str.length();

        // count is the number of consecutive backslashes just before position i; it is reset after
        // every other character.
        for (int i = 0, count = 0; ; ) {
            while (i < len && str.charAt(i) == '\\') {
                ++i;
                ++count;
            }
            if (i == len) {
                // Handle trailing backslashes.
                // When the argument is surrounded by quotes, the trailing
                // backslashes precede the closing quote and must be doubled.
                // Without added quotes no quote follows them, so they are copied as they are.
                if (addQuote) {
                    // Example: `C:\my dir\` becomes `"C:\my dir\\"`, so the closing quote is not
                    // read as an escaped quote.
                    sb.append(backslashes(2 * count));
                } else {
                    sb.append(backslashes(count));
                }
                break;
            }

            // Backslashes will be doubled if they come before a double quote.
            char c = str.charAt(i);
            if (c == '"') {
                // Example: `a\"b` becomes `a\\\"b`: the one backslash becomes 3 (2*1+1), which the
                // parser reads as one literal backslash and a literal quote.
                sb.append(backslashes(2 * count + 1));
                sb.append(c);
            } else {
                // Backslashes not followed by a quote are taken literally, so they are copied as
                // they are.
                sb.append(backslashes(count));
                sb.append(c);
            }
            i++;
            count = 0;
        }

        if (addQuote) {
            sb.append('"');
        }
        return sb.toString();
    }

    private static char[] backslashes(int n) {
        char[] bs = new char[n];
        Arrays.fill(bs, '\\');
        return bs;
    }
}
