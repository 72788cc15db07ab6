/*
 * Runs one scheduled cleanup pass under a named lock, so that only the server that wins the lock
 * does the work. run creates the lock given by the subclass's getLockId and tries it. If it gets
 * the lock, it runs the subclass's cleanup in its own transaction as the system user. Afterwards,
 * even if cleanup throws, it asks the subclass's scheduler to book the next event in a second
 * transaction. Subclasses supply the event type, lock id, cleanup body and scheduler, and reach
 * the shared factories through the protected getters.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.cli.rest.deploy.TaskAPIHelper;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Abstract version of a scheduled cleanup event.
 */
public abstract class AbstractCleanupEvent
    implements Runnable {

    private final static Logger log = Logger.getLogger(AbstractCleanupEvent.class);

    protected CalendarFactory calendarFactory;
    private TaskAPIHelper taskApiHelper;
    private TaskFactory taskFactory;
    private UserLookupWrapper userLookupWrapper;
    private HALockManager lockManager;
    private TxManager txman;


    public AbstractCleanupEvent(CalendarFactory calendarFactory,
        TaskFactory taskFactory, TaskAPIHelper taskApiHelper,
        UserLookupWrapper userLookupWrapper, HALockManager lockManager,
        TxManager txman) {

        this.calendarFactory = Objects.requireNonNull(calendarFactory);
        this.taskFactory = Objects.requireNonNull(taskFactory);
        this.taskApiHelper = Objects.requireNonNull(taskApiHelper);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.lockManager = Objects.requireNonNull(lockManager);
        this.txman = Objects.requireNonNull(txman);
    }

    @Override
    public final void run() {
        // The lock is created and then tried; if tryLock fails, this server returns at once and
        // neither cleans up nor schedules the next event.
        lockManager.createLock(getLockId());

        if (!lockManager.tryLock(getLockId())) {
            log.debug("Cannot run " + getEventType()
                + ". Another server may already be handling this event");
            return;
        }

        try {
            try {
                txman.forceBegin();
                // Cleanup runs as the system user; the outer finally sets the user back to null so
                // it is not left set after run.
                userLookupWrapper.setUser(userLookupWrapper.getSystemUser());

                try {
                    cleanup();
                    // Commit happens only if cleanup returns normally; on an exception, forceEnd
                    // closes the transaction without this commit, and the exception still
                    // propagates once rescheduling has run.
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }
            }
            finally {
                // Rescheduling sits in a finally with a fresh transaction, so a failed or throwing
                // cleanup still books the next occurrence.
                txman.forceBegin();
                try {
                    getScheduler().scheduleNextEvent();
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
        finally {
            try {
                userLookupWrapper.setUser(null);
            }
            finally {
                // Unlocking is in its own finally, so the lock is released even if clearing the
                // user throws.
                lockManager.unlock(getLockId());
            }
        }
    }

    public abstract String getEventType();

    /**
     * run calls this three times (create, try, unlock), so it must return the same id on every
     * call.
     */
    public abstract UUID getLockId();

    /**
     * This method should be overridden to do the actual cleanup
     */
    public abstract void cleanup();

    /**
     * Used after every run that got the lock, whether cleanup succeeded or not.
     */
    protected abstract CleanupScheduler getScheduler();

    protected TaskAPIHelper getTaskApiHelper() {
        return taskApiHelper;
    }

    protected TaskFactory getTaskFactory() {
        return taskFactory;
    }

    protected UserLookupWrapper getUserLookupWrapper() {
        return userLookupWrapper;
    }
}
