/*
 * Runs its child contexts one after another in the order they were created. execute creates a
 * context for each enabled child and starts the first; subclasses may instead create the contexts
 * themselves (for example one per version) and start the first. Each time a child closes, the next
 * one not yet started is run. A child that faulted stops the sequence: this activity moves to
 * FAULTING and closes. When none are left, it closes.
 */
package com.torrotix.air.workflow;

import java.util.List;
import java.util.UUID;

/**
 * A CompositeActivity that executes its children sequentially.
 */
public class SequenceActivity extends CompositeActivity {
    private static final long serialVersionUID = 0L;

    public SequenceActivity(UUID id) {
        super(id);
    }

    public SequenceActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext myContext) throws Exception {
        if (myContext == null) {
            throw new IllegalArgumentException("The parameter myContext must be non-null.");
        }

        ExecutionStatus result;
        List<Activity> children = getEnabledChildren();
        if (children.isEmpty()) {
            result = ExecutionStatus.CLOSED;
        }
        else {
            ExecutionContext first = null;
            for (Activity child : children) {
                ExecutionContext childContext = myContext.createChild(child);
                if (first == null) {
                    first = childContext;
                }
            }
            startChild(first);
            result = ExecutionStatus.EXECUTING;
        }
        return result;
    }

    @Override
    protected void childClosed(ExecutionContext myContext, ExecutionContext childExecutionContext) {
        ExecutionStatus myStatus = myContext.getExecutionStatus();
        if (myStatus == ExecutionStatus.CLOSED) {
            return;
        }
        if (myStatus == ExecutionStatus.CANCELING || myStatus == ExecutionStatus.FAULTING) {
            // cancel or fault handling is under way; close once every child has closed
            if (areAllChildrenClosed(myContext)) {
                myContext.closeActivity();
            }
            return;
        }

        if (childExecutionContext.getExecutionResult() == ExecutionResult.FAULTED) {
            myContext.setExecutionStatus(ExecutionStatus.FAULTING);
            myContext.closeActivity();
            return;
        }

        ExecutionContext next = getNextChild(myContext);
        if (next != null) {
            try {
                startChild(next);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to start the next activity of sequence " + getName(), e);
            }
        }
        else if (areAllChildrenClosed(myContext)) {
            myContext.closeActivity();
        }
    }

    /**
     * @return the first child context not yet started, or null
     */
    protected ExecutionContext getNextChild(ExecutionContext myContext) {
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.getExecutionStatus() == ExecutionStatus.INITIALIZED) {
                return childContext;
            }
        }
        return null;
    }

    private void startChild(ExecutionContext childContext) throws Exception {
        if (isAsynchronousChildExecution()) {
            childContext.executeActivityAsync();
        }
        else {
            childContext.executeActivity();
        }
    }
}
