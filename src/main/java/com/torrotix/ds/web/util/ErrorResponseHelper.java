/*
 * Per-thread flag that tells the request filter to roll the request's transaction back instead
 * of committing it. REST handling code that fails (or maps an exception to an error response)
 * enables it; HibernateSessionRequestFilter resets it when a request starts and reads it when the
 * request ends.
 */
package com.torrotix.ds.web.util;

public class ErrorResponseHelper {

    private static final ErrorResponseHelper INSTANCE = new ErrorResponseHelper();

    public static ErrorResponseHelper getInstance() {
        return INSTANCE;
    }

    private final ThreadLocal<Boolean> rollbackDB = ThreadLocal.withInitial(() -> Boolean.FALSE);

    protected ErrorResponseHelper() {
    }

    /**
     * Marks the current thread's transaction for rollback. Needed because an exception turned into
     * a response by an exception mapper never reaches the filter.
     */
    public void enableRollbackDB() {
        rollbackDB.set(Boolean.TRUE);
    }

    public boolean isRollbackDB() {
        return rollbackDB.get().booleanValue();
    }

    /**
     * Clears the flag of the current thread, which is reused for the next request.
     */
    public void resetRollbackDB() {
        rollbackDB.remove();
    }
}
