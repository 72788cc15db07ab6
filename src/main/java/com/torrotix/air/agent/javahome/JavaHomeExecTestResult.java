/*
 * Outcome of one exec test: holds either the child's decoded output or the failure, never both,
 * and parses the vendor and version lines out of that output on demand.
 */
package com.torrotix.air.agent.javahome;

import java.util.Optional;

public class JavaHomeExecTestResult implements JavaHomeTestResult {
    private final String output;
    private final BadJavaHomeException failure;

    public JavaHomeExecTestResult(String output) {
        this.output = output;
        output.getClass();
        this.failure = null;
    }

    public JavaHomeExecTestResult(BadJavaHomeException failure) {
        this.output = null;
        this.failure = failure;
        failure.getClass();
    }

    /**
     * Validity depends only on which constructor ran, since the output constructor leaves failure
     * null.
     */
    @Override
    public boolean isValid() {
        return failure == null;
    }

    @Override
    public Optional<String> getVendor() {
        if (isValid()) {
            return extractVendor(getOutput());
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getVersion() {
        if (isValid()) {
            return extractVersion(getOutput());
        }
        return Optional.empty();
    }

    /**
     * Only failed results have a failure, so calling this on a valid one throws
     * IllegalStateException, as getOutput does the other way round.
     */
    @Override
    public BadJavaHomeException getFailure() {
        if (isValid()) {
            throw new IllegalStateException();
        }
        return failure;
    }

    public String getOutput() {
        if (!isValid()) {
            throw new IllegalStateException();
        }
        return output;
    }

    private Optional<String> extractVendor(String output) {
        return extractOutputField(output, "\nvendor=", "\n");
    }

    private Optional<String> extractVersion(String output) {
        return extractOutputField(output, "\nversion=", "\n");
    }

    /**
     * The field must follow a newline and end with another, so a value on the first line or on an
     * unterminated last line is not found; for "...\nversion= 17.0.2 \n" the trimmed result is
     * 17.0.2, and a blank value gives empty.
     */
    private Optional<String> extractOutputField(String output, String prefix, String suffix) {
        int start = output.indexOf(prefix);
        if (start < 0) {
            return Optional.empty();
        }
        int end = output.indexOf(suffix, start + prefix.length());
        if (end < 0) {
            return Optional.empty();
        }
        String value = output.substring(start + prefix.length(), end).trim();
        if (value.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(decodeTestProperty(value));
    }

    private String decodeTestProperty(String value) { // unescapes newlines and backslashes
        // "\\n" and "\\\\" are decoded left to right in one pass, so an escaped backslash is never
        // re-read as the start of another escape.
        StringBuilder decoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash followed by anything other than n or another backslash, or one at the
            // very end, is kept as it is, so a\x stays a\x.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n') {
                    decoded.append('\n');
                    i++;
                    continue;
                }
                if (next == '\\') {
                    decoded.append('\\');
                    i++;
                    continue;
                }
            }
            decoded.append(c);
        }
        return decoded.toString();
    }
}
