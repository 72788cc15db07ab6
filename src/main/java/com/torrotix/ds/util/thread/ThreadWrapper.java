/*
 * Holds one unstarted Thread built from a Runnable, and lets a caller name that thread and start
 * it.
 */
package com.torrotix.ds.util.thread;

public class ThreadWrapper {
    private Thread thread;
    
    public ThreadWrapper(Runnable runnable) {
        thread = new Thread(runnable);
    }
    
    public void setName(String name) {
        thread.setName(name);
    }
    
    public void start() {
        thread.start();
    }
}
