/*
 * Told by a ReferenceCounter when the last reference to an object is removed.
 */
package com.torrotix.vfs.util;

/**
 * Listener for objects whose reference count dropped to zero.
 */
public interface ReferenceListener {

    /**
     * Called once the reference count of the object has dropped to zero.
     *
     * @param obj the object (the key of the counter) that has no references left
     */
    public void referencesRemoved(Object obj);
}
