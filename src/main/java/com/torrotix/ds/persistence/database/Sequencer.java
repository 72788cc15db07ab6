/*
 * Runs commands on a shared Executor while keeping those that share a key in submission order, one
 * at a time. execute(key, command) appends to that key's queue in id2op and, only if the key is
 * not yet in active, submits a KeyRunnable. Each KeyRunnable takes and runs one command, then
 * complete either submits another KeyRunnable for the same key or clears the key from active. At
 * most one KeyRunnable per key is pending or running, which is what keeps the order, and all
 * access to id2op and active happens under the Sequencer's monitor.
 */
package com.torrotix.ds.persistence.database;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * A sequencer for keeping operations ordered and separate on a more granular level. This class
 * allows for operations to be conceptually grouped by keys and the operations are put on queues
 * used by keys. Operations that use a specific key are processed in the order they were sent.
 * Operations that use different keys may be processed in parallel or can be very unordered.
 *
 * @param <K> The key type
 */
public class Sequencer<K> implements Executor {
    /**
     * Inner runnable class for dealing with keys
     */
    class KeyRunnable implements Runnable {
        /**
         * The key being used
         */
        private final K key;

        /**
         * Create a new instance using key
         *
         * @param key The key for the instance
         */
        KeyRunnable(K key) {
            // getClass() throws NullPointerException for a null key before the field is set.
            key.getClass(); // Nullcheck

            this.key = key;
        }

        /**
         * Get the current key
         *
         * @return The key
         */
        K getKey() {
            return key;
        }

        /*
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // The command runs outside the lock, because only take and complete are synchronized,
            // so other keys and new submissions can proceed while it runs.
            try {
                // Run the next command in the queue for the key
                Runnable r = take(key);
                if (r != null) {
                    // If the command throws, the finally block still runs complete before the
                    // exception reaches the executor, so queued commands for this key are not
                    // stranded.
                    r.run();
                }
            }
            finally {
                // Check to be done
                complete(key);
            }
        }
    }

    /**
     * The underlying executor
     */
    private final Executor executor;

    /**
     * Map of IDs to operations queues for the IDs
     */
    private final Map<K, Queue<Runnable>> id2op;

    /**
     * Set of active IDs. Used for knowing when all the operations for the set of operations for an
     * ID has been run.
     */
    private final Set<K> active;

    /**
     * Create a new instance using executor
     *
     * @param executor The executor to run the operations against
     */
    public Sequencer(Executor executor) {
        this.executor = executor;

        id2op = new HashMap<>();
        active = new HashSet<>();
    }

    /*
     * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
     */
    @Override
    public void execute(Runnable command) {
        // Plain commands go straight to the underlying executor with no key, so they get no
        // ordering relative to keyed commands.
        command.getClass(); // Nullcheck
        executor.execute(command);
    }

    /**
     * Queue the command for running in a sequence on a specific key
     *
     * @param key The key to queue the command for
     * @param command The command to queue
     */
    public synchronized void execute(K key, Runnable command) {
        // Both null checks run before any state changes, so a null argument leaves the queues and
        // the active set untouched.
        key.getClass(); // Nullcheck
        command.getClass(); // Nullcheck

        // Queueing before activating ensures the submitted KeyRunnable finds the command, and
        // holding the lock for both keeps complete from clearing the key in between.
        queue(key, command);
        activate(key);
    }

    /**
     * Stop executing any more operations
     */
    public void stop() {
        // With a plain Executor, stop does nothing; with an ExecutorService it interrupts running
        // tasks, and commands still waiting in id2op are never run.
        if (executor instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) executor;
            es.shutdownNow();
        }
    }

    // Queue the command to the operations queue in id2op for the given key
    private void queue(K key, Runnable command) {
        assert Thread.holdsLock(this);

        // A new queue starts with capacity 1 and grows as more commands pile up for the key.
        id2op.computeIfAbsent(key, k -> new ArrayDeque<>(1)).add(command);
    }

    // Make sure that the key has been marked active
    private void activate(K key) {
        assert Thread.holdsLock(this);

        // add returns false when the key is already active; the KeyRunnable chain already under
        // way will pick the new command up through complete.
        if (active.add(key)) {
            // Was not active.. activate now
            try {
                executor.execute(new KeyRunnable(key));
            }
            catch (Throwable t) {
                // Remove the active flag on failure
                active.remove(key);
                throw t;
            }
        }
    }

    // Clean up the given key if possible
    private synchronized void complete(K key) {
        // Example: with command a queued, take removes a and the emptied queue, so complete sees
        // null and deactivates; if b was queued while a ran, complete sees [b] and submits another
        // KeyRunnable.
        Queue<Runnable> q = id2op.get(key);
        if (q == null || q.isEmpty()) {
            // No more operations or never will be any
            if (q != null) {
                id2op.remove(key);
            }

            // Now it's safe to be inactive
            active.remove(key);
        }
        else {
            // Still operations left
            executor.execute(new KeyRunnable(key));
        }
    }

    // Take the next operation for the given key
    private synchronized Runnable take(K key) {
        Queue<Runnable> q = id2op.get(key);
        if (q == null) {
            return null;
        }

        Runnable r = q.poll();
        // Dropping an emptied queue right away keeps id2op from holding entries for idle keys.
        if (q.isEmpty()) {
            id2op.remove(key);
        }
        return r;
    }
}
