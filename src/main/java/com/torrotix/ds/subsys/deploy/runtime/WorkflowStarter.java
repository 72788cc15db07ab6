/*
 * Pairs a post-commit action with a cleanup action, and the two share the started flag. The
 * Runnable from getPostCommitWork sets the flag and then starts the workflow. The one from
 * getFinallyWork calls abandonWorkflow only if the flag was never set. Subclasses supply both
 * actions.
 */
package com.torrotix.ds.subsys.deploy.runtime;

/**
 * The WorkflowStarter defines work to be performed after commit and upon any error that may
 * occur after commit, i.e. leaving a transaction in an uncommitted and detached state.
 */
abstract class WorkflowStarter {
    protected boolean started;

    /**
     * Defines work to be performed post-commit.
     */
    abstract void startWorkflow();

    /**
     * Define work in the event there's an error such that the transaction
     * cannot start a post-commit workflow.
     */
    abstract void abandonWorkflow();

    /**
     * Provides the job of marking the workflow as started and starting it.
     *
     * @return the Runnable which maintains state of executing subsequent to a commit
     */
    Runnable getPostCommitWork() {
        return () -> {
            // The flag is set before startWorkflow runs, so if starting throws, the finally work
            // still sees it set and does not abandon the workflow.
            started = true;
            startWorkflow();
        };
    }

    /**
     * Provides the job of cleanup in the event a post-commit workflow wanted to start a workflow but didn't.
     *
     * @return the Runnable which maintains state of executing subsequent to an exception on transaction commit.
     */
    Runnable getFinallyWork() {
        return () -> {
            if (!started) {
                abandonWorkflow();
            }
        };
    }
}
