package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * A factory to create named threads that start with a given name. Threads are
 * named as "$name-$id" where $name is the name given in the constructor and $id
 * is a number from 0.  Each new Thread has a managed NDC state applied
 * to it.
 * <p>
 * All threads created by a NamedThreadFactory are part of the same thread group.
 * This thread group logs uncaught exceptions using a Logger Object named
 * {@link NamedThreadFactory}+"["+name+"]".
 */
public class NamedThreadFactory
implements ThreadFactory {

    public enum ThreadMode {
        /** Sets new threads as daemon threads */
        DAEMON,
        /** Leaves new threads as non-daemon threads */
        NON_DAEMON
    }

    /**
     * This class marks the finalization of the thread by removing all NDC
     * associations with the thread.
     */
    private static final class NamedThread
    extends Thread {
        NamedThread(ThreadGroup group, Runnable target, String name) {
            super(group, target, name);
        }

        @Override
        public void run() {
            // NDC state is per thread. Removing it in finally clears it even when the target
            // throws.
            try {
                super.run();
            }
            finally {
                NDC.remove();
            }
        }
    }

    private static final class NamedThreadGroup
    extends ThreadGroup {
        
        private final Logger log;
        
        NamedThreadGroup(String name) {
            super(name);
            // For name "worker" the logger is
            // "com.torrotix.commons.util.concurrent.NamedThreadFactory[worker]".
            log = Logger.getLogger(NamedThreadFactory.class.getName() + "[" + name + "]");
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Threads with no handler of their own land here. This replaces the default
            // ThreadGroup behaviour, so the parent group and the global default handler are not
            // consulted.
            log.fatal(t + " terminated due to uncaught exception: " + e, e);
        }
        
    }
    
    private final AtomicInteger counter = new AtomicInteger();
    private final String name;
    private final ThreadGroup group;
    private final ThreadGroup finalizerGroup;
    private final boolean daemon;

    /**
     * Create a new NamedThreadFactory using the input name. Each thread will
     * have a numeric suffix to help distinguish individual threads with a given
     * pool.
     * 
     * @param name the name to prefix each thread to spawn
     * @param threadMode the mode each thread should be using.
     */
    public NamedThreadFactory(String name, ThreadMode threadMode) {
        this.name = name;
        this.daemon = (threadMode == ThreadMode.DAEMON);
        
        this.group = new NamedThreadGroup(name);
        // Makes the group destroy itself once its last thread or subgroup is gone. It does not
        // make the threads daemons; newThread sets that per thread.
        this.group.setDaemon(true);
        
        this.finalizerGroup = new ThreadGroup(this.group, name + "-FinalizerGroup");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = new NamedThread(group, runnable, nextThreadName());
        // Set for both modes, because a new thread otherwise inherits daemon status from the
        // thread creating it. The thread is returned unstarted, which setDaemon requires.
        thread.setDaemon(daemon);
        return thread;
    }

    /**
     * @return the name provided to the constructor
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return the group which is the parent group for all threads created by 
     *  this thread factory.
     */
    public ThreadGroup getGroup() {
        return this.group;
    }

    /**
     * @return the next ID to use in creating a new thread.
     */
    protected int nextId() {
        // Ids start at 0 and stay unique under concurrent calls. After Integer.MAX_VALUE they wrap
        // to negative.
        return counter.getAndIncrement();
    }

    /**
     * @return the next thread name to use.
     */
    protected String nextThreadName() {
        // For name "pool" this gives "pool-0", "pool-1" and so on.
        return getName() + '-' + nextId();
    }

    @Override
    protected void finalize()
    throws Throwable {
        try {
            // destroy throws IllegalThreadStateException if the group still has threads or is
            // already destroyed.
            finalizerGroup.destroy();
        }
        catch (IllegalThreadStateException ignored) {/* Some threads are still active. Must leave the group. */}
    }

}
