package com.torrotix.air.agent;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class ShutdownSynchronizer {
    private final ReentrantLock lock;
    private final Condition shutdownCondition;
    private AgentShutdownReason reason;
    
    ShutdownSynchronizer() {
        this.lock = new ReentrantLock();
        this.shutdownCondition = lock.newCondition();
    }
    
    /**
     * Returns whether shutdown has been initiated.
     */
    boolean isShutdown() {
        this.lock.lock();
        try {
            return (this.reason != null);
        }
        finally {
            this.lock.unlock();
        }
    }
    
    /**
     * Returns the reason for the shutdown.
     * 
     * @throws IllegalStateException When shutdown has not been initiated.
     */
    AgentShutdownReason getReason() {
        this.lock.lock();
        try {
            if (this.reason == null) {
                throw new IllegalStateException();
            }
            return this.reason;
        }
        finally {
            this.lock.unlock();
        }
    }
    
    /**
     * Initiates shutdown for the specified reason unless shutdown has already been initiated.
     * 
     * @return Whether shutdown had already been initiated.
     */
    boolean getAndSetShutdown(final AgentShutdownReason reason) {
        Objects.requireNonNull(reason);
        
        this.lock.lock();
        try {
            if (this.reason != null) {
                return true;
            }
            else {
                this.reason = reason;
                this.shutdownCondition.signalAll();
                return false;
            }
        }
        finally {
            this.lock.unlock();
        }
    }
    
    /**
     * Causes the caller to wait until shutdown is initiated.
     */
    void awaitShutdown() {
        this.lock.lock();
        try {
            while (this.reason == null) {
                this.shutdownCondition.awaitUninterruptibly();
            }
        }
        finally {
            this.lock.unlock();
        }
    }
    
    /**
     * @return The number of threads waiting to be signalled for shutdown
     */
    int getShutdownWaitQueueLength() {
        this.lock.lock();
        try {
            return this.lock.getWaitQueueLength(this.shutdownCondition);
        }
        finally {
            this.lock.unlock();
        }
    }
}
