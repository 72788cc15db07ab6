/*
 * Immutable logger name, validated when constructed, that compares, hashes and orders by its exact
 * string, so case matters and "Foo" and "foo" are different names.
 */
package com.torrotix.ds.subsys.deploy.logging;

import java.util.Objects;

/**
 * Logger names.
 * <p>
 * A valid name is either <code>"*"</code> (the root logger) or 1 to 255
 * characters made of Java identifier parts and dots.
 */
public final class LoggerName implements Comparable<LoggerName> {

    private final String name;

    public static boolean isValid(String name) {
        if (name == null) {
            return false;
        }

        // Length counts UTF-16 chars, so a character outside the basic plane uses two of the 255.
        var length = name.length();
        if (length < 1 || length > 255) {
            return false;
        }

        // Checked before the character test because "*" is not a Java identifier part.
        if (name.equals("*")) {
            return true;
        }

        return name.codePoints().allMatch(
                (c) -> {
                    // Ignorable characters are rejected even though isJavaIdentifierPart would
                    // accept them.
                    if (Character.isIdentifierIgnorable(c)) {
                        return false;
                    }

                    // Dots may appear anywhere, so ".a" and "a..b" both pass.
                    return (c == '.') || Character.isJavaIdentifierPart(c);
                }
        );
    }

    /**
     * Constructs a new instance.
     *
     * @param name
     */
    public LoggerName(String name) {
        // A null name throws NullPointerException before validation; an invalid one throws
        // IllegalArgumentException without a message.
        this.name = Objects.requireNonNull(name);

        if (!isValid(name)) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof LoggerName) {
            var rhs = (LoggerName) obj;
            return this.name.equals(rhs.name);
        }

        return false;
    }

    @Override
    public int compareTo(LoggerName o) {
        return this.name.compareTo(o.name);
    }
}
