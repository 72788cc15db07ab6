package com.torrotix.air.agent.install.ssh;

/**
 * Joins path parts with a separator, with exactly one separator between two parts however the
 * parts end or start: "/tmp/" and "x" give "/tmp/x", as do "/tmp" and "/x". The first part keeps
 * its leading separator and the last its trailing one. Empty and null parts are skipped.
 */
public class StringJoiner {
    private final String separator;
    private final StringBuilder builder = new StringBuilder();

    public StringJoiner(String separator) {
        if (separator == null || separator.isEmpty()) {
            throw new IllegalArgumentException("separator must not be empty");
        }
        this.separator = separator;
    }

    public StringJoiner append(String part) {
        if (part == null || part.isEmpty()) {
            return this;
        }
        if (builder.length() == 0) {
            builder.append(part);
            return this;
        }
        String next = part;
        while (next.startsWith(separator)) {
            next = next.substring(separator.length());
        }
        while (builder.length() >= separator.length()
                && builder.substring(builder.length() - separator.length()).equals(separator)) {
            builder.setLength(builder.length() - separator.length());
        }
        builder.append(separator).append(next);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
