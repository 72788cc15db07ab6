/*
 * Wraps a real execution context in a buffer and queues the buffer's flush as post-commit work on
 * the transaction, so buffered changes reach the real context after commit.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.ds.persistence.database.DBOperation;

public class BufferedExecutionContextFactory {
    public BufferedExecutionContext create(DBOperation.TxContext context, ExecutionContext realExecutionContext) {
        BufferedExecutionContext bufferedExecutionContext = new BufferedExecutionContext(realExecutionContext);
        context.queuePostCommitWork(bufferedExecutionContext::flush);
        return bufferedExecutionContext;
    }
}
