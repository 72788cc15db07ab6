/*
 * Holds a single SessionFactory per instance through an init, use, then close or reset lifecycle.
 * init refuses a second factory until reset clears the field. Every method synchronizes on the
 * instance, so the field is read and written under one lock.
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alternate HibernateUtil that uses an external SessionFactory.
 */
public class HibernateUtil2
{
    final private static Logger log = LoggerFactory.getLogger(HibernateUtil2.class);
    
    /**
     * This is a handle to the Hibernate Session Factory, set by init(SessionFactory).
     */
    private SessionFactory sessionFactory;
    
    /**
     * Sets the session factory.
     * 
     * @param factory non-null factory.
     */
    public synchronized void init(SessionFactory factory)
    {
        // Cannot initialize hibernate more than once!
        if (sessionFactory != null) {
            // The check makes a second init fail instead of silently replacing a factory that is
            // in use.
            throw new IllegalStateException("HibernateUtils has already been configured. Call reset() if required.");
        }
        
        sessionFactory = factory;
    }
    
    /**
     * Removes the configured session factory.
     */
    public synchronized void reset()
    {
        sessionFactory = null;
    }
    
    /**
     * Returns the initialized session factory.
     */
    public synchronized SessionFactory getSessionFactory()
    {
        if (sessionFactory == null) {
            // Fails with a Hibernate exception when init has not run or reset has cleared the
            // field.
            throw new HibernateException("Initialize HibernateUtil before getting the session factory");
        }
        
        return sessionFactory;
    }
    
    /**
     * Closes the session factory.
     */
    public synchronized void closeSessionFactory()
    {
        if (log.isDebugEnabled()) {
            log.debug("Closing hibernate session factory.");
        }
        
        if (sessionFactory != null) {
            if (!sessionFactory.isClosed()) {
                // Closing leaves the field set, so getSessionFactory still returns the closed
                // factory and init keeps refusing until reset.
                sessionFactory.close();
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("The hibernate session factory appears to have already been closed!");
                }
            }
        }
        
        // Also logged when no factory was set and nothing was closed.
        if (log.isDebugEnabled()) {
            log.debug("Successfully closed hibernate session factory.");
        }
    }

    /**
     * Gets the current session of the session factory.
     */
    public synchronized Session getCurrentSession()
    {
        // Not null-checked, so calling this before init throws
        // NullPointerException rather than the HibernateException that getSessionFactory raises.
        return sessionFactory.getCurrentSession();
    }
}
