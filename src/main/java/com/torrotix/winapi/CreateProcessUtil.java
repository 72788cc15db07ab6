package com.torrotix.winapi;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the string arguments of CreateProcess from Java values. Pure string work, usable on any
 * platform.
 */
public final class CreateProcessUtil {

    private CreateProcessUtil() {
    }

    /**
     * Joins arguments into one command line that the Microsoft C runtime (CommandLineToArgvW)
     * splits back into the same arguments: an argument that is empty or holds a space, tab or
     * double quote is quoted, quotes inside are escaped with a backslash, and backslashes are
     * doubled where they precede a quote.
     *
     * @param args non-null, non-empty list of arguments, program first.
     */
    public static String createCommandLine(List<String> args) {
        if (args == null) {
            throw new NullPointerException("args");
        }
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (arg == null) {
                throw new NullPointerException("null argument");
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            appendQuoted(sb, arg);
        }
        return sb.toString();
    }

    private static void appendQuoted(StringBuilder sb, String arg) {
        boolean needsQuotes = arg.isEmpty();
        for (int i = 0; i < arg.length() && !needsQuotes; i++) {
            char c = arg.charAt(i);
            needsQuotes = (c == ' ' || c == '\t' || c == '\n' || c == '\u000b' || c == '"');
        }
        if (!needsQuotes) {
            sb.append(arg);
            return;
        }

        sb.append('"');
        int backslashes = 0;
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (c == '\\') {
                backslashes++;
            }
            else if (c == '"') {
                // the backslashes before a quote and the quote itself are escaped
                appendBackslashes(sb, backslashes * 2 + 1);
                sb.append('"');
                backslashes = 0;
            }
            else {
                appendBackslashes(sb, backslashes);
                sb.append(c);
                backslashes = 0;
            }
        }
        // backslashes before the closing quote are doubled
        appendBackslashes(sb, backslashes * 2);
        sb.append('"');
    }

    private static void appendBackslashes(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++) {
            sb.append('\\');
        }
    }

    /**
     * Builds a Unicode environment block: "name=value" entries sorted by name ignoring case, each
     * ended by NUL, and the block ended by one more NUL.
     *
     * @param environment the variables, or null to inherit the environment of this process.
     * @return the block, or null when environment is null.
     */
    public static String createEnvironment(Map<String, String> environment) {
        if (environment == null) {
            return null;
        }
        Map<String, String> sorted = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : environment.entrySet()) {
            String name = e.getKey();
            if (name == null || name.isEmpty() || name.indexOf('=', 1) >= 0 || name.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Invalid environment variable name: " + name);
            }
            String value = (e.getValue() == null) ? "" : e.getValue();
            if (value.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Invalid environment variable value for " + name);
            }
            sorted.put(name, value);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\0');
        }
        if (sorted.isEmpty()) {
            // an empty block still needs its two terminating NULs
            sb.append('\0');
        }
        sb.append('\0');
        return sb.toString();
    }
}
