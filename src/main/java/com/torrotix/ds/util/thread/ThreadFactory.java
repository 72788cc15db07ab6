/*
 * Produces a ThreadWrapper around a given Runnable, so callers never construct a Thread
 * themselves.
 */
package com.torrotix.ds.util.thread;

public class ThreadFactory {
    
    public ThreadWrapper createThread(Runnable runnable) {
        return new ThreadWrapper(runnable);
    }
}
