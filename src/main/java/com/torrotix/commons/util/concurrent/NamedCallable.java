package com.torrotix.commons.util.concurrent;

import java.util.concurrent.Callable;

/**
 * A callable with a name, for logs and thread names.
 */
public interface NamedCallable<V> extends Callable<V> {

    String getName();
}
