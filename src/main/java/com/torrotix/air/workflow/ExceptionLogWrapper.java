/*
 * Wraps a Callable so that any throwable from it is logged with a fixed message and then rethrown,
 * with an optional trace line before each call.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.assertionerrors.CallDoesNotReturnError;

import java.util.concurrent.Callable;

class ExceptionLogWrapper<T> implements Callable<T> {

    final Callable<T> action;
    final String msg;

    ExceptionLogWrapper(Callable<T> action, String msg) {
        this.action = action;
        this.msg = msg;
    }

    @Override
    public T call() throws Exception {
        try {
            if (WorkflowRuntime.log.isTraceEnabled()) {
                WorkflowRuntime.log.trace("Calling " + this);
            }
            return action.call();
        }
        catch (Throwable t) {
            // Logging here matters because a FutureTask running this wrapper stores the failure
            // instead of throwing it, so it would go unseen unless someone calls get().
            WorkflowRuntime.log.error(msg, t);
            Exceptions.throwIt(t);
            // This will be unreachable code....
            throw new CallDoesNotReturnError();
        }
    }
}
