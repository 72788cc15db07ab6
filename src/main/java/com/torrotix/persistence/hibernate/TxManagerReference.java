/*
 * Gives any holder of a TxManager the full transaction API by delegation: an implementer supplies
 * only getTxManager(), and every default method forwards to that instance, which keeps the
 * per-thread state. TxManager returns itself and overrides every method, so these defaults take
 * effect only in other implementers.
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;

public interface TxManagerReference {

    /**
     * Every default method calls through this result, so it has to be non-null.
     */
    public TxManager getTxManager();

    public default void forceBegin() {
        getTxManager().forceBegin();
    }

    public default void forceEnd() {
        getTxManager().forceEnd();
    }

    public default void removeThreadLocalState() {
        getTxManager().removeThreadLocalState();
    }

    public default void close() {
        getTxManager().close();
    }

    public default boolean isClosed() {
        return getTxManager().isClosed();
    }

    /**
     * Begins or nests a VM-local TX.
     */
    public default boolean begin() {
        // Returns true when this call opened the physical transaction, false when it only nested.
        return getTxManager().begin();
    }

    public default void commit() {
        // Commits physically only at the outermost level; end() must still follow.
        getTxManager().commit();
    }

    public default void end() {
        getTxManager().end();
    }

    /**
     * Returns the thread-local Hibernate session.
     */
    public default Session getSession() {
        return getTxManager().getSession();
    }

    public default SessionTimeout getSessionTimeout() {
        return getTxManager().getSessionTimeout();
    }

    public default boolean isActive() {
        return getTxManager().isActive();
    }

    public default void commitAndBegin() {
        // Commits the physical transaction even at nested depth and starts a new one on the same
        // session.
        getTxManager().commitAndBegin();
    }

    public default void queuePreCommitWork(Runnable r) {
        getTxManager().queuePreCommitWork(r);
    }

    public default void queuePostCommitWork(Runnable r) {
        getTxManager().queuePostCommitWork(r);
    }

    public default void queueFinallyWork(Runnable r) {
        getTxManager().queueFinallyWork(r);
    }

    public default Criteria getExecutableCriteria(DetachedCriteria detachedCriteria) {
        return getTxManager().getExecutableCriteria(detachedCriteria);
    }

    /**
     * Enables {@link TxManager#addBackCompatFetchProfile(String) back compat
     * fetch profiles} on the current thread's session.
     *
     * @see #disableBackCompatFetchProfiles()
     */
    public default void enableBackCompatFetchProfiles() {
        getTxManager().enableBackCompatFetchProfiles();
    }

    /**
     * Disables {@link TxManager#addBackCompatFetchProfile(String) back compat
     * fetch profiles} on the current thread's session.
     *
     * @see #enableBackCompatFetchProfiles()
     */
    public default void disableBackCompatFetchProfiles() {
        getTxManager().disableBackCompatFetchProfiles();
    }

}
