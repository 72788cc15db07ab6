package com.torrotix.commons.util.windows;

import java.util.List;

/**
 * Escape and quote command parameters, as needed for Windows cmd.
 */
public class CmdUtil {
    private static final String WS = " \t";
    private static final String CMDWS = ";=,";
    /**
     * Any of these characters makes quoteArg wrap the argument in quotes. cmd metacharacters such
     * as '&' do not, and pass through unescaped unless quoteCmdChars is set.
     */
    private static final String SPECIAL = WS + CMDWS + "\"";
    /**
     * Each of these gets a '^' prefix from quoteCmd.
     */
    private static final String CMDSPECIAL = "()%!^<>&|";

    public static String buildCommand(List<String> command) {
        return buildCommand(false, command);
    }

    public static String buildCommand(boolean quoteCmdChars, List<String> command) {
        return buildCommand(quoteCmdChars, command.toArray(new String[command.size()]));
    }

    public static String buildCommand(boolean quoteCmdChars, String... command) {
        String result = "";
        // Rejected here because join reads the first element unconditionally.
        if (command.length == 0) {
            throw new IllegalArgumentException("command is empty");
        }

        // Copied so the caller's array is not rewritten by the quoting below.
        command = command.clone();
        for (int i = 0; i < command.length; i++) {
            if (quoteCmdChars) {
                command[i] = quoteCmd(command[i]);
            }
            command[i] = quoteArg(command[i]);
        }

        result = join(command);

        // With more than one element the whole line gets one extra pair of quotes, e.g. {"a b",
        // "c"} becomes ""a b" c".
        if (command.length > 1) {
            result = '"' + result + '"';
        }

        return result;
    }

    /**
     * Quote command argument, e.g., "\path\to\Program Files", according to the escaping rules of
     * the command CRT.
     *
     * @param arg argument to quote
     *
     * @return quoted version if it contains special characters, otherwise the original string
     *
     */
    private static String quoteArg(String arg) {
        String result;
        if (arg.length() == 0) {
            // empty strings still need to be quoted
            result = "\"\"";
        }
        else if (contains(arg, SPECIAL)) {
            // quote the string
            // escape quotes and double the backslashes that preceed them
            StringBuilder sb = new StringBuilder();
            sb.append('"');
            char [] cs = arg.toCharArray();
            // Backslashes escape only when followed by a quote, so a run is doubled only before a
            // quote or the closing quote. For example, C:\My Dir\ becomes "C:\My Dir\\" and a\"b
            // becomes "a\\\"b".
            for (int i = 0, nbs = 0; ; ) {
                while (i < cs.length && cs[i] == '\\') {
                    i++;
                    nbs++;
                }

                if (!(i < cs.length)) {
                    // string ends in zero or more backslashes
                    // double them to prevent escaping the closing quote
                    for (int j = 0; j < nbs; j++) {
                        sb.append("\\\\");
                    }
                    break;
                }

                if (cs[i] == '"') {
                    // double the backslashes which are to be escaped
                    // escape the quote with a backslash
                    for (int j = 0; j < nbs; j++) {
                        sb.append("\\\\");
                    }
                    sb.append('\\');
                    sb.append(cs[i]);
                }
                else {
                    // ignore the backslashes, they look ok from here
                    for (int j = 0; j < nbs; j++) {
                        sb.append('\\');
                    }
                    sb.append(cs[i]);
                }

                nbs = 0;
                i++;
            }
            sb.append('"');
            result = sb.toString();
        }
        else {
            // return the arg as-is since no characters needed quoting
            result = arg;
        }
        return result;
    }

    /**
     * Quote command argument, e.g., if ^ is in your command, prepend ^ to it, according to the
     * rules of the cmd.exe command parser.
     *
     * @param arg argument to quote
     *
     * @return version with each cmd special character prefixed by ^
     *
     */
    private static String quoteCmd(String arg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            // For example, 50% becomes 50^%.
            if (CMDSPECIAL.indexOf(c) < 0) {
                sb.append(c);
            }
            else {
                sb.append("^");
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String join(String... xs) {
        StringBuilder sb = new StringBuilder();
        sb.append(xs[0]);
        for (int i = 1; i < xs.length; i ++) {
            sb.append(' ').append(xs[i]);
        }
        return sb.toString();
    }

    /**
     * Does the string contain any of the characters?
     *
     * @param s main string
     * @param chars list of characters, any of which make this return true
     *
     * @return whether the string contains any of the characters
     *
     */
    private static boolean contains(String s, String chars) {
        boolean result = false;
        for (char c : chars.toCharArray()) {
            if (s.indexOf(c) != -1) {
                result = true;
                break;
            }
        }
        return result;
    }

    private CmdUtil() {
        throw new UnsupportedOperationException();
    }

}
