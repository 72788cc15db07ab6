package com.torrotix.commons.util.concurrent;

/**
 * Base for callables that carry a name given at construction.
 */
public abstract class AbstractNamedCallable<V> implements NamedCallable<V> {

    private final String name;

    protected AbstractNamedCallable(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }
}
