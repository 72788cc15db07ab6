package com.torrotix.air.plugin_command;

import java.util.Objects;

/**
 * One argument of a plugin command line, from an {@code <arg>} element of plugin.xml. Its type
 * says how the value is turned into the real argument: a VALUE is only resolved for property
 * references, a FILE is made an absolute path under the plugin home, and a PATH is a list of
 * paths each made absolute.
 */
public class Arg {

    public enum Type {
        VALUE,
        FILE,
        PATH
    }

    private final Type type;
    private final String value;

    public Arg(Type type, String value) {
        if (type == null || value == null) {
            throw new NullPointerException();
        }
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Arg)) {
            return false;
        }
        Arg other = (Arg) obj;
        return type == other.type && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    /**
     * The raw value, as CommandLine.toString joins them.
     */
    @Override
    public String toString() {
        return value;
    }
}
