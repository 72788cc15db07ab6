/*
 * Defines a unit of database work that the operator runs inside a transaction, possibly several
 * times, and then reports on through callbacks. The operator calls transaction with the same
 * TxContext on every attempt. Once the shared promise completes, it calls transactionSuccess or
 * transactionFailure. TxContext collects callbacks for the current attempt, throws them away
 * before each new attempt, and runs the kept ones when the promise it is attached to completes.
 * Proxy forwards every call to a wrapped operation, so a subclass can override only the hooks it
 * changes.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.persistence.hibernate.TxManagerReference;

import io.netty.util.concurrent.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.hibernate.Session;

/**
 * An operation that should be performed within a database transaction
 */
public interface DBOperation {
    /**
     * Forwards all five callbacks unchanged to the wrapped operation, which the constructor
     * requires to be non-null; a subclass overrides just the hooks it needs to alter.
     */
    static abstract class Proxy implements DBOperation {
        protected final DBOperation operation;
        
        protected Proxy(DBOperation operation) {
            this.operation = Objects.requireNonNull(operation);
        }
        
        public DBOperation getOperation() {
            return operation;
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            operation.transaction(context);
        }

        @Override
        public void transactionFailure(Throwable cause) {
            operation.transactionFailure(cause);
        }

        @Override
        public void transactionSuccess() throws Exception {
            operation.transactionSuccess();
        }
        
        @Override
        public int getMaxTries() {
            return operation.getMaxTries();
        }
        
        @Override
        public boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate, Throwable cause) {
            return operation.retryOnFailure(defaultRetryPredicate, cause);
        }
    }
    
    /**
     * Provides operation context to a transaction. 
     * This object is only valid during the transaction.
     */
    class TxContext {
        private final TxManagerReference txman;
        /**
         * Both lists are created lazily on the first queue call, so an attempt that queues nothing
         * allocates nothing; null and empty both mean there is no work to run.
         */
        private List<Runnable> successWork;
        private List<Consumer<Throwable>> failWork;
        
        /**
         * The promise listener is registered at construction, so each context is tied to exactly
         * one promise and its queued work runs when that promise completes.
         */
        TxContext(TxManagerReference txman, Promise<Void> promise) {
            this.txman = Objects.requireNonNull(txman);
            attachToPromise(promise);
        }
        
        /**
         * Queue work to be done if the transaction terminates successfully
         * @param r code to run upon transaction success.
         */
        public void queueSuccessWork(Runnable r) {
            if (successWork == null) {
                successWork = new ArrayList<>();
            }
            successWork.add(r);
        }
        
        /**
         * Queue work to be done if the transaction terminates unsuccessfully
         * @param r code to run upon transaction failure.
         */
        public void queueFailWork(Consumer<Throwable> r) {
            if (failWork == null) {
                failWork = new ArrayList<>();
            }
            failWork.add(r);
        }
        
        public Session getSession() {
            return getTxManager().getSession();
        }
        
        /**
         * Unlike queueSuccessWork, this passes the callback to the transaction manager instead of
         * holding it for the promise listener.
         */
        public void queuePostCommitWork(Runnable r) {
            getTxManager().queuePostCommitWork(r);
        }
        
        public void flush() {
            getSession().flush();
        }
        
        protected void attachToPromise(Promise<Void> promise) {
            // Success runs the success list; any other completion, including cancellation, runs
            // the fail list with the promise's cause.
            promise.addListener(future -> {
                if (future.isSuccess()) {
                    doSuccessWork();
                }
                else {
                    doFailWork(future.cause());
                }
            });
        }
        
        protected TxManagerReference getTxManager() {
            return txman;
        }
        
        /**
         * Called before every attempt so that callbacks queued by a failed attempt never run after
         * a later attempt succeeds: if attempt 1 queues A and fails, and attempt 2 queues B and
         * commits, only B runs.
         */
        protected void prepareForTx() {
            // clear out any queued work
            if (successWork != null) {
                successWork.clear();
            }
            
            if (failWork != null) {
                failWork.clear();
            }
        }
        
        protected void doSuccessWork() {
            List<Runnable> sw = successWork;
            if (sw != null) {
                // The field is nulled before the callbacks run, so a second call finds nothing and
                // the work runs at most once. A callback queued while these run goes into a fresh
                // list that this call never runs. If one callback throws, forEach skips the ones
                // after it.
                successWork = null;
                sw.forEach(Runnable::run);
            }
        }
        
        protected void doFailWork(Throwable cause) {
            List<Consumer<Throwable>> fw = failWork;
            if (fw != null) {
                // Same detach-then-run order as doSuccessWork, so failure work also runs at most
                // once and an exception stops the remaining consumers.
                failWork = null;
                fw.forEach(r -> r.accept(cause));
            }
        }
    }

    /**
     * Runs within a Hibernate transaction. This method must be stateless
     * and will be called every time the transaction is attempted.
     * @param context Current {@link TxContext}.
     * @throws Exception Unhandled exception terminates transaction.
     */
    void transaction(TxContext context) throws Exception;
    
    /**
     * Runs in the operator's thread after the transaction terminates successfully.
     * @throws Exception If transactionFailure should be called.
     */
    default void transactionSuccess() throws Exception { }
    
    /** 
     * Runs in the operator's thread after the transaction terminates unsuccessfully.
     * This method must be stateless and will only be called once.
     * @param cause Reason for failure.
     */
    default void transactionFailure(Throwable cause) { }
    
    /**
     * Determines if the transaction should be retried on failure 
     * @param defaultRetryPredicate The system default predicate.
     * @param cause The cause of the transaction failure.
     * @return True, if the transaction should be retried; false, otherwise.
     */
    default boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate, Throwable cause) {
        // By default, retries exactly when the operator's built-in predicate accepts the cause.
        return defaultRetryPredicate.test(cause);
    }
    
    /**
     * A value of zero or less tells the operator to use its own maxTries setting, which is 10
     * unless overridden.
     */
    default int getMaxTries() {
        return 0;
    }
}
