/*
 * Named locks and values shared by all servers through the ds_sync table (ProcessSync rows). A
 * row is created on first use of a name, unlocked and with the value "0". acquireLock and
 * releaseLock flip the locked flag under a row lock in their own transaction (or nested in the
 * caller's), so at most one caller at a time holds a name; acquireRowLock only takes the database
 * row lock inside the caller's transaction, serializing those transactions until they end.
 */
package com.torrotix.ds.subsys.synchronization;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.function.Function;

import org.apache.log4j.Logger;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;

public class ProcessSyncFactory {
    private static final Logger log = Logger.getLogger(ProcessSyncFactory.class);

    /**
     * Value of a newly created row.
     */
    static final String INITIAL_VALUE = "0";

    private static final ProcessSyncFactory instance = new ProcessSyncFactory();

    public static ProcessSyncFactory getInstance() {
        return instance;
    }

    protected ProcessSyncFactory() {
    }

    /**
     * Take the lock of this name if nobody holds it.
     *
     * @return true if the caller now holds the lock, false if it was already held
     */
    public boolean acquireLock(String name) {
        return inTransaction(session -> {
            ProcessSync sync = getLockedRow(session, name);
            if (sync.getLocked()) {
                return false;
            }
            sync.setLocked(true);
            return true;
        });
    }

    /**
     * Give the lock of this name back.
     *
     * @return true if it was held, false if it was free already
     */
    public boolean releaseLock(String name) {
        return inTransaction(session -> {
            ProcessSync sync = getLockedRow(session, name);
            boolean wasLocked = sync.getLocked();
            sync.setLocked(false);
            return wasLocked;
        });
    }

    /**
     * Remove the row of this name altogether, lock and value.
     *
     * @return true if there was a row
     */
    public boolean deleteSynchronize(String name) {
        return inTransaction(session -> {
            ProcessSync sync = session.get(ProcessSync.class, name, LockMode.PESSIMISTIC_WRITE);
            if (sync == null) {
                return false;
            }
            session.delete(sync);
            return true;
        });
    }

    public String getLockValue(String name) {
        return inTransaction(session -> getLockedRow(session, name).getValue());
    }

    public void setLockValue(String name, String value) {
        inTransaction(session -> {
            getLockedRow(session, name).setValue(value);
            return null;
        });
    }

    /**
     * Take the database row lock of this name in the current transaction. It is held until that
     * transaction ends; other transactions asking for it wait.
     */
    public void acquireRowLock(String name) {
        Session session = UDTxManagerLookup.get().getSession();
        getLockedRow(session, name);
    }

    /**
     * The row of this name, locked for update, created if missing.
     */
    private ProcessSync getLockedRow(Session session, String name) {
        ProcessSync sync = session.get(ProcessSync.class, name, LockMode.PESSIMISTIC_WRITE);
        if (sync == null) {
            if (log.isDebugEnabled()) {
                log.debug("Creating sync row " + name);
            }
            sync = new ProcessSync(name, false, INITIAL_VALUE);
            session.save(sync);
            session.flush();
            session.buildLockRequest(new LockOptions(LockMode.PESSIMISTIC_WRITE)).lock(sync);
        }
        return sync;
    }

    private <T> T inTransaction(Function<Session, T> work) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            T result = work.apply(txman.getSession());
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
}
