package com.torrotix.process.unix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the output of the Unix {@code env} command: one {@code NAME=value} per line. A line that
 * does not start with a valid variable name and '=' continues the value of the previous variable
 * (values may hold newlines); such lines before the first variable are ignored.
 */
public class EnvParser {

    private static final Pattern VARIABLE = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.]*)=(.*)$", Pattern.DOTALL);

    private final Reader reader;
    private Map<String, String> environment;

    public EnvParser(Reader reader) {
        if (reader == null) {
            throw new NullPointerException("reader");
        }
        this.reader = reader;
    }

    /**
     * Reads the whole listing on the first call.
     *
     * @return the variables in the order listed; a later definition of a name replaces an earlier one.
     * @throws IOException on read failure.
     */
    public synchronized Map<String, String> getEnvironment() throws IOException {
        if (environment == null) {
            environment = parse();
        }
        return environment;
    }

    private Map<String, String> parse() throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        BufferedReader in = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);

        String name = null;
        StringBuilder value = null;
        String line;
        while ((line = in.readLine()) != null) {
            Matcher m = VARIABLE.matcher(line);
            if (m.matches()) {
                if (name != null) {
                    result.put(name, value.toString());
                }
                name = m.group(1);
                value = new StringBuilder(m.group(2));
            }
            else if (name != null) {
                value.append('\n').append(line);
            }
        }
        if (name != null) {
            result.put(name, value.toString());
        }
        return result;
    }
}
