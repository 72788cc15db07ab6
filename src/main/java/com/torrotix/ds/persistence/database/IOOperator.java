/*
 * Runs blocking file work (opening, writing and closing agent log files) off the netty event loop
 * on a pool of daemon threads, and reports each operation's outcome through a netty Promise bound
 * to the caller's executor, the same way DBOperator does for transactions.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class IOOperator {
    private static final Logger log = Logger.getLogger(IOOperator.class);

    /**
     * One blocking I/O step. It may throw; the exception fails the returned future.
     */
    @FunctionalInterface
    public interface IOOperation {
        void run() throws Exception;
    }

    static class IOPromise extends DefaultPromise<Void> {
        IOPromise(EventExecutor executor) {
            super(executor);
        }

        @Override
        protected void checkDeadLock() {
            if (executor() != ImmediateEventExecutor.INSTANCE) {
                super.checkDeadLock();
            }
        }
    }

    private final ExecutorService executor;

    public IOOperator() {
        this(Executors.newCachedThreadPool(
                new NamedThreadFactory("io-operator", NamedThreadFactory.ThreadMode.DAEMON)));
    }

    IOOperator(ExecutorService executor) {
        this.executor = Objects.requireNonNull(executor);
    }

    /**
     * Runs the operation on an I/O thread.
     * @param resultExecutor the {@link EventExecutor} the returned future notifies its listeners
     *                       on; if null, listeners run on the thread that completes the future.
     * @param op the operation to run.
     * @return a future completed with the operation's outcome.
     */
    public Promise<Void> run(EventExecutor resultExecutor, IOOperation op) {
        Objects.requireNonNull(op);
        resultExecutor = (resultExecutor != null) ? resultExecutor : ImmediateEventExecutor.INSTANCE;
        final Promise<Void> promise = new IOPromise(resultExecutor);
        try {
            executor.execute(() -> {
                if (promise.isDone()) {
                    return;
                }
                try {
                    op.run();
                    promise.trySuccess(null);
                }
                catch (Throwable t) {
                    if (!promise.tryFailure(t)) {
                        log.error("Exception thrown after promise completed: success=" + promise.isSuccess(), t);
                    }
                }
            });
        }
        catch (Throwable t) {
            // rejected after shutdown
            promise.tryFailure(t);
        }
        return promise;
    }

    /**
     * Stops accepting operations; running ones finish.
     */
    public void stop() {
        executor.shutdown();
    }
}
