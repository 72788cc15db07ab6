package com.torrotix.air.devilfish.agentcomm.api;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Simple job cancellation token. */
public class CancelToken {
    /**
     * Set to null on cancellation. A null list is how the cancelled state is recorded.
     */
    private List<WeakReference<Runnable>> callbacks = new ArrayList<>();

    public CancelToken() {
    }

    /**
     * Cancel the job.  This method has no effect if the job was already cancelled, and callbacks
     * are invoked only on the first cancellation.
     */
    public void cancel() {
        List<WeakReference<Runnable>> refs = null;
        // The list is swapped out under the lock, so only one caller ever gets it, and the
        // callbacks then run once.
        synchronized (this) {
            if(!isCancelled()) {
                refs = this.callbacks;
                this.callbacks = null;
            }
        }
        // Callbacks run outside the lock, so a slow or blocking callback does not hold this
        // token's lock.
        if(refs != null) {
            for(WeakReference<Runnable> ref : refs) {
                Runnable r = ref.get();
                if(r != null) {
                    r.run();
                }
            }
        }
    }

    /**
     * Add a callback.  The callback is executed in the cancelling thread, or in the current thread
     * if this token was already cancelled.  Only a weak reference to the callback is kept.
     */
    public void addCallback(Runnable callback) {
        callback.getClass();
        boolean runNow;
        synchronized (this) {
            runNow = isCancelled();
            if(!runNow) {
                // Only a weak reference is kept. A callback with no other strong reference may be
                // collected and then never run.
                this.callbacks.add(new WeakReference<>(callback));
            }
        }
        if(runNow) {
            callback.run();
        }
    }

    public void removeCallback(Runnable callback) {
        callback.getClass();
        synchronized (this) {
            if(!isCancelled()) {
                // this check avoids racing a cancellation which takes the list
                // reference out of the callbacks variable and sets callbacks to null.

                for(Iterator<WeakReference<Runnable>> iterator = this.callbacks.iterator();
                    iterator.hasNext();
                ) {
                    WeakReference<Runnable> ref = iterator.next();
                    Runnable r = ref.get();
                    // Matches by identity, not equals, and also prunes references already cleared.
                    // After cancellation this method does nothing.
                    if(r == null || r == callback) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns whether the {@link #cancel()} method has been called on this token.
     */
    private boolean isCancelled() {
        // the two states: the callbacks list may or may not be null.  If it is null, the cancel
        // method has run.  So, return the nullity of the list.  This avoids a separate boolean
        // field.
        return this.callbacks == null;
    }
}
