/*
 * Declares a counter of references per key, with single-step and bulk updates, and listeners such
 * as FileDeletionReferenceListener that are told when an object's references are removed.
 */
package com.torrotix.vfs.util;

import java.util.Map;

/**
 * Keeps track of reference counts for keys
 */
public interface ReferenceCounter<T> {
    /**
     * @return The reference count for the key. 
     */
    public int get(T o);
    
    public void increment(T o);
    
    public void decrement(T o);

    /**
     * An update method that allows for more efficient handling of bulk reference count updates
     * 
     * @param map The values to update this reference counter with
     */
    public void update(Map<T, Integer> map);
    
    public void addReferenceListener(ReferenceListener refListener);
    
    public void removeReferenceListener(ReferenceListener refListener);
}
