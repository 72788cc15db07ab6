package com.torrotix.winapi;

/**
 * An int passed by reference to a WinApi call, which stores its result in {@link #value}.
 */
public class RefInt extends Number {
    private static final long serialVersionUID = 1L;

    public int value;

    public RefInt() {
        this(0);
    }

    public RefInt(int value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
