/*
 * Adapts NamedThreadFactory to ThreadFactory and creates daemon threads named from the given name,
 * so executors that use it never keep the JVM running.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    private final NamedThreadFactory delegate;

    public DaemonThreadFactory(String name) {
        this.delegate = new NamedThreadFactory(name, NamedThreadFactory.ThreadMode.DAEMON);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return delegate.newThread(runnable);
    }
}
