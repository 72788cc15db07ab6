/*
 * Queues work on the transaction manager from BaseFactory: one kind runs only after a successful
 * commit, and the other runs whether or not the transaction commits.
 */
package com.torrotix.security.persistence;

public class EventFactory extends BaseFactory {

    /**
     * Fires the given runnable after the transaction successfully commits. If
     * the transaction fails no run occurs.
     *
     * @param r Runnable to run.
     */
    public void fireEventOnCommit(Runnable r) {
        getTxManager().queuePostCommitWork(r);
    }

    /**
     * Perform work that must happen even if a transaction rolls back.
     */
    public void queueFinallyWork(Runnable r) {
        getTxManager().queueFinallyWork(r);
    }
}
