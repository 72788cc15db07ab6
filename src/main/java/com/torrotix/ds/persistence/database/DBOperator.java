/*
 * Runs DBOperations inside Hibernate transactions, retries failed attempts with randomized
 * backoff, and reports the outcome through a Netty promise. run0 creates the promise bound to a
 * result executor and wraps the operation in a TxRunner. It then either submits the runner to the
 * Sequencer, keyed when a concurrency key is given, or runs it in the caller's thread.
 * runOperationInTx loops through begin, context reset, transaction, commit and end; on a failure
 * it asks the operation whether to retry, up to a try limit. stop cancels every outstanding
 * promise, which also cancels any pending backoff, and a closed transaction manager is remembered
 * so later attempts fail at once.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.persistence.hibernate.TxManagerClosedException;
import com.torrotix.persistence.hibernate.TxManagerReference;

import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;

import org.apache.log4j.Logger;
import org.hibernate.PessimisticLockException;
import org.hibernate.StaleStateException;
import org.hibernate.exception.LockAcquisitionException;

public class DBOperator {
    private static final Logger log = Logger.getLogger(DBOperator.class);
    
    /**
     * Read once at class load; applies to operations whose getMaxTries returns zero or less. For
     * example, setting the property to 3 allows at most three attempts.
     */
    static final int maxTries = Integer.parseInt(System.getProperty(DBOperator.class.getName() + ".maxTries", "10").trim());
    /**
     * When true, every operation's first attempt throws RetryTransactionException after
     * transaction runs but before commit, which forces the retry path.
     */
    static final boolean simulateTxFailure = Boolean.parseBoolean(System.getProperty(DBOperator.class.getName() + ".simulateTxFailure", "false").trim());
    
    /**
     * Lets the first TxManagerClosedException be recorded through compareAndSet, without locking
     * the operator.
     */
    private static final AtomicReferenceFieldUpdater<DBOperator, TxManagerClosedException> closeExceptionUpdater =
            AtomicReferenceFieldUpdater.newUpdater(DBOperator.class, TxManagerClosedException.class, "closeException");
    
    static class PromiseFactory {
        Promise<Void> create(EventExecutor executor) {
            return new DBPromise(executor);
        }
    }

    static class TxContextFactory {
        final TxManagerReference txman;
        
        TxContextFactory() {
            txman = UDTxManagerReference.INSTANCE;
        }
        
        DBOperation.TxContext create(Promise<Void> promise) {
            return new DBOperation.TxContext(txman, promise);
        }
    }
    
    static class SleeperFactory {
        DBOperatorSleeper create() {
        	return new DBOperatorSleeper();
        }
    }
    
    /**
     * ImmediateEventExecutor reports every thread as its event loop, so the inherited check would
     * reject any blocking wait on a promise bound to it; the override keeps the check only for
     * other executors.
     */
    static class DBPromise extends DefaultPromise<Void> {
        DBPromise(EventExecutor executor) {
            super(executor);
        }
        
        @Override
        protected void checkDeadLock() {
            if (executor() != ImmediateEventExecutor.INSTANCE) {
                super.checkDeadLock();
            }
        }
    }
    
    private final TxManagerReference txman;
    private final Sequencer<Object> executor;
    private final SleeperFactory sleeperFactory;
    private final PromiseFactory promiseFactory;
    private final TxContextFactory txContextFactory;
    private final DatabaseUtil databaseUtil;
    
    /**
     * Holds the promises that are still outstanding so stop can cancel them. TxRunner adds a
     * promise when it is built and removes it on completion, from different threads, hence the
     * concurrent backing map.
     */
    private final Set<Promise<?>> promises;
    
    /**
     * Non-null once the transaction manager has reported closure; every attempt reads it before
     * beginning a transaction.
     */
    private volatile TxManagerClosedException closeException;
    
    public DBOperator(TxManagerReference txman) {
        // The pool holds twice as many daemon threads as there are processors, for example 16
        // threads on 8 processors.
        this(
            txman,
            new Sequencer<Object>(Executors.newFixedThreadPool(
                2 * Runtime.getRuntime().availableProcessors(), 
                new NamedThreadFactory("db-operator", NamedThreadFactory.ThreadMode.DAEMON))),
            new SleeperFactory(),
            new PromiseFactory(),
            new TxContextFactory(),
            new DatabaseUtil());
    }
    
    DBOperator(TxManagerReference txman, 
               Sequencer<Object> executor,
               SleeperFactory sleeperFactory,
               PromiseFactory promiseFactory,
               TxContextFactory txContextFactory,
               DatabaseUtil databaseUtil) {
        this.txman = Objects.requireNonNull(txman);
        this.executor = Objects.requireNonNull(executor);
        this.sleeperFactory = Objects.requireNonNull(sleeperFactory);
        this.promiseFactory = Objects.requireNonNull(promiseFactory);
        this.txContextFactory = Objects.requireNonNull(txContextFactory);
        this.databaseUtil = Objects.requireNonNull(databaseUtil);
        this.promises = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }
    
    /**
     * Starts a transaction asynchronously.
     * @param resultExecutor Specifies the {@link EventExecutor} to which the returned
     *                       future is bound.  If null, then an execution context that 
     *                       avoids queuing (to its own thread) is used.
     * @param op The {@link DBOperation} to run.
     * @return The {@link Future} returned from the transaction.
     */
    public Promise<Void> run(EventExecutor resultExecutor, DBOperation op) {
        return run0(null, resultExecutor, op, true);
    }
    
    /**
     * Starts a transaction asynchronously, but transactions associated with
     * the same concurrencyKey will not be run concurrently.
     * @param concurrencyKey
     * @param resultExecutor Specifies the {@link EventExecutor} to which the returned
     *                       future is bound.  If null, then an execution context that 
     *                       avoids queuing (to its own thread) is used.
     * @param op The {@link DBOperation} to run.
     * @return The {@link Future} returned from the transaction.
     */
    public Promise<Void> runWithConcurrencyConstraint(
            Object concurrencyKey, EventExecutor resultExecutor, DBOperation op) {
        Objects.requireNonNull(concurrencyKey);
        return run0(concurrencyKey, resultExecutor, op, true);
    }
    
    /**
     * Starts a transaction synchronously.
     * @param resultExecutor Specifies the {@link EventExecutor} to which the returned
     *                       future is bound.
     * @param op The {@link DBOperation} to run.
     * @return The {@link Future} returned from the transaction.
     */
    public Promise<Void> runSync(EventExecutor resultExecutor, DBOperation op) {
        return run0(null, resultExecutor, op, false);
    }
    
    public void stop() {
        // cancel(false) does not interrupt running threads. Instead, the listener in
        // runOperationInTx cancels the sleeper, so a retry loop stops at its next check, and the
        // operation and context get their failure callbacks with the cancellation cause.
        executor.stop();
        for (Promise<?> p : promises) {
            p.cancel(false);
        }
    }
    
    private Promise<Void> run0(
            Object concurrencyKey, EventExecutor resultExecutor, DBOperation op, boolean async) {
        Objects.requireNonNull(op);
        // With no executor given, ImmediateEventExecutor is used, so listeners run in whichever
        // thread completes the promise.
        resultExecutor = (resultExecutor != null) ? resultExecutor : ImmediateEventExecutor.INSTANCE;
        
        Promise<Void> promise = promiseFactory.create(resultExecutor);
        // Anything thrown while building or submitting the runner, or while running it
        // synchronously, fails the promise instead of reaching the caller.
        try {
            TxRunner runner = new TxRunner(op, promise);
            if (async) {
                if (concurrencyKey != null) {
                    executor.execute(concurrencyKey, runner);
                }
                else {
                    executor.execute(runner);
                }
            }
            else {
                // On this synchronous path the whole retry loop, including backoff sleeps, blocks
                // the calling thread.
                runner.run();
            }
        }
        catch (Throwable t) {
            setPromiseFailure(promise, t);
        }
        return promise;
    }
    
    private void runOperationInTx(DBOperation op, Promise<Void> promise) {
        // A new sleeper per run means each operation's backoff starts again from the initial seed.
        DBOperatorSleeper sleeper = sleeperFactory.create();
        // Registered before any attempt, so the outcome callbacks fire however the promise
        // completes, including cancellation from stop. If transactionSuccess throws,
        // transactionFailure receives that exception, while the promise itself stays successful.
        promise.addListener(future -> {
            if (future.isSuccess()) {
                try {
                    op.transactionSuccess();
                }
                catch (Throwable t) {
                    op.transactionFailure(t);
                }
            }
            else {
                if (future.isCancelled()) {
                    sleeper.cancel();
                }
                op.transactionFailure(future.cause());
            }
        });
        
        Throwable lastCause = null;
        // One context serves all attempts: prepareForTx clears its lists before each try, and it
        // stays attached to the same promise.
        DBOperation.TxContext txContext = txContextFactory.create(promise);
        // The loop ends when the sleeper is canceled, on a successful commit, on a failure that is
        // not retried, or when the transaction manager is found closed.
        for (int i = 1; !sleeper.canceled(); ++i) {
            if (i > 1) {
                if (lastCause != null) {
                    log.info(String.format("TX attempt %d: cause=%s msg={%s}",
                        i, lastCause.getClass().getName(), lastCause.getMessage()));
                }
                else {
                    log.info("TX attempt " + i);
                }
            }

            // Fail the promise if this DBOperator is closed
            TxManagerClosedException ce = closeException;
            // Checking the remembered closure first lets later attempts and runners fail without
            // calling forceBegin again.
            if (ce != null) {
                setPromiseFailure(promise, ce);
                break;
            }
            
            // Always reset to null at the start of each try
            lastCause = null;
            
            try {
                try {
                    txman.forceBegin();
                }
                catch (TxManagerClosedException tme) {
                    // Only the first closure exception is kept; later ones leave the stored value
                    // alone.
                    closeExceptionUpdater.compareAndSet(this, null, tme);
                    setPromiseFailure(promise, tme);
                    break;
                }

                try {
                    // tx context must cleanup prior to each tx attempt
                    txContext.prepareForTx();
                    
                    // perform the tx operation
                    op.transaction(txContext);
                    
                    // simulate tx failure for first attempt of operation
                    if (simulateTxFailure && (i == 1)) {
                        throw new RetryTransactionException("SIMULATED TX FAILURE");
                    }

                    // no problem: perform the tx commit
                    txman.commit();
                }
                finally {
                    // forceEnd runs whether commit completed or something threw, so every attempt
                    // ends its transaction before a retry or before the promise is failed.
                    txman.forceEnd();
                }
                
                // tx complete
                if (!promise.trySuccess(null) && log.isDebugEnabled()) {
                    log.debug("Cannot set success on completed promise: success=" + promise.isSuccess());
                }
                return;
            }
            catch (Throwable cause) {
                // will this attempt be retried?
                lastCause = cause;
                // Example: if the operation returns 0 and the default is 10, failures on attempts
                // 1 through 9 may be retried, while a failure on attempt 10 fails the promise.
                int maxTries = op.getMaxTries();
                if (maxTries <= 0) {
                    maxTries = DBOperator.maxTries;
                }
                // The operation receives the default predicate, so it can widen, narrow or simply
                // delegate to the built-in retry rule.
                if ((i < maxTries) && op.retryOnFailure(this::defaultRetryPredicate, cause)) {
                    sleeper.sleep();
                }
                else {
                    // nope, no more attempts
                    setPromiseFailure(promise, cause);
                    return;
                }
            }
        }
    }
    
    /**
     * A promise that is already complete, typically cancelled, cannot take the failure, so the
     * cause is only logged.
     */
    private void setPromiseFailure(Promise<Void> promise, Throwable cause) {
        if (!promise.tryFailure(cause)) {
            log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), cause);
        }
    }

    /**
     * Accepts only the explicit retry exception, stale-state, lock-acquisition, lock-timeout and
     * pessimistic or optimistic lock exceptions, plus transient DB2 errors when DB2 is in use. It
     * tests the thrown exception itself, not its cause chain, and every other exception fails
     * immediately.
     */
    private boolean defaultRetryPredicate(Throwable cause) {
        if (cause instanceof RetryTransactionException) {
            return true;
        }
        
        if (cause instanceof StaleStateException) {
            return true;
        }
        
        if (cause instanceof LockAcquisitionException) {
            return true;
        }
        
        if (cause instanceof PessimisticLockException) {
            return true;
        }
        
        if (cause instanceof OptimisticLockException) {
            return true;
        }
        
        if (cause instanceof javax.persistence.PessimisticLockException) {
            return true;
        }
        
        if (cause instanceof LockTimeoutException) {
            return true;
        }
        
        if (databaseUtil.isUsingDB2() && databaseUtil.isTransientDB2Error(cause)) {
            return true;
        }
        
        return false;
    }

    /**
     * The Runnable handed to the executor. It also listens to its own promise so it can drop its
     * references once the promise completes.
     */
    class TxRunner implements Runnable, GenericFutureListener<Future<Void>> {
        volatile DBOperation op;
        volatile Promise<Void> promise;
        
        public TxRunner(DBOperation op, Promise<Void> promise) {
            this.op = Objects.requireNonNull(op);
            this.promise = Objects.requireNonNull(promise);
            promises.add(promise);
            promise.addListener(this);
        }
        
        @Override
        public void run() {
            DBOperation localOp = op;
            Promise<Void> localPromise = promise;
            // Both fields are null if the promise completed, for example through cancellation by
            // stop, before this task ran; in that case the operation never runs.
            if ((localOp != null) && (localPromise != null)) {
                runOperationInTx(localOp, localPromise);
            }
        }
        
        @Override
        public void operationComplete(Future<Void> future) {
            // clear promise and op to break any reference cycles w/ the Future listeners
            promises.remove(promise);
            op = null;
            promise = null;
        }
    }

}
