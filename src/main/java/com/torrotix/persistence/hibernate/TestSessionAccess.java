/*
 * Lets tests reach the Hibernate Session behind an implementing object and inspect how the session
 * sees individual objects. Tests get this through an Accessor returned by getTestSessionAccessor.
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * Test access to the underlying Hibernate session.
 */
public interface TestSessionAccess
{
    /**
     * Individual accessor.
     */
    public interface Accessor
    {
        /**
         * @return underlying Hibernate session.
         */
        Session getNativeSession();
        
        /**
         * Checks whether the object is dirty in the session.
         * 
         * @param object non-null object.
         */
        boolean isDirty(Object object);
        
        /**
         * Per-object boolean check, like isDirty. The interface fixes only the signature and
         * leaves null handling to each implementation.
         */
        boolean isProxy(Object object);
        
        /**
         * Per-object boolean check on the given object. As with the other accessor methods, its
         * behaviour comes from the implementation.
         */
        boolean isInitialized(Object object);

        /**
         * Lock mode of the object in the session.
         * 
         * @param object non-null object.
         * 
         * @return non-null lock mode.
         */
        LockMode getLockMode(Object object);
    }
    
    /**
     * @return an accessor for this instance.
     */
    Accessor getTestSessionAccessor();
}
