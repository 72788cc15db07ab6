/*
 * Holds one value per open Hibernate session of a TxManager, the way a ThreadLocal holds one per
 * thread. Values live in the calling thread's transaction state and are dropped together with
 * the session when the outermost transaction ends, so the next session starts again from
 * initialValue(). get() and set() need an open session (isActive()); outside one they throw.
 */
package com.torrotix.persistence.hibernate;

import java.util.Map;

/**
 * Session-scoped variable.
 *
 * @param <T> value type.
 */
public class SessionLocal<T>
{
    /**
     * Stands for a null value in the map, so a stored null is told apart from no value.
     */
    private static final Object NULL = new Object();

    private final TxManagerReference txManagerReference;

    /**
     * @param txManagerReference non-null reference to the transaction manager owning the sessions.
     */
    public SessionLocal(TxManagerReference txManagerReference)
    {
        if (txManagerReference == null) {
            throw new NullPointerException("txManagerReference");
        }
        this.txManagerReference = txManagerReference;
    }

    /**
     * @return the transaction manager owning the sessions.
     */
    protected TxManager getTxManager()
    {
        return txManagerReference.getTxManager();
    }

    /**
     * Value of a session before set() is called in it.  Called at most once per session, on the
     * first get().
     *
     * @return null unless overridden.
     */
    protected T initialValue()
    {
        return null;
    }

    /**
     * @return true when the calling thread has an open session, so get() and set() may be called.
     */
    public boolean isActive()
    {
        return getTxManager().getTxState().isSessionLocalStorageActive();
    }

    /**
     * @return this session's value, from initialValue() on first access.
     *
     * @throws IllegalStateException when no session is open.
     */
    @SuppressWarnings("unchecked")
    public T get()
    {
        TxManager.TxState ts = getActiveState();
        Map<SessionLocal<?>, Object> map = ts.initSessionLocalMap();
        Object value = map.get(this);
        if (value == null) {
            T initial = initialValue();
            // initialValue() may itself have used the session and its locals; take the map anew.
            map = ts.initSessionLocalMap();
            Object raced = map.get(this);
            if (raced != null) {
                value = raced;
            }
            else {
                value = (initial == null) ? NULL : initial;
                map.put(this, value);
            }
        }
        return (value == NULL) ? null : (T) value;
    }

    /**
     * Sets this session's value.
     *
     * @throws IllegalStateException when no session is open.
     */
    public void set(T value)
    {
        TxManager.TxState ts = getActiveState();
        ts.initSessionLocalMap().put(this, (value == null) ? NULL : value);
    }

    /**
     * Forgets this session's value, so the next get() calls initialValue() again.
     */
    public void remove()
    {
        TxManager.TxState ts = getActiveState();
        Map<SessionLocal<?>, Object> map = ts.getSessionLocalMap();
        if (map != null) {
            map.remove(this);
        }
    }

    private TxManager.TxState getActiveState()
    {
        TxManager.TxState ts = getTxManager().getTxState();
        if (!ts.isSessionLocalStorageActive()) {
            throw new IllegalStateException("No session is open");
        }
        return ts;
    }
}
