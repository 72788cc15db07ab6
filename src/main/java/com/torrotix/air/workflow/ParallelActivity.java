/*
 * Runs every enabled child activity side by side, each in its own child context, and closes itself
 * once all of them have closed. execute creates the child contexts and starts each either directly
 * or through a dispatched task; each child's closeActivity calls back into childClosed, which
 * decides when this context closes and whether it closes as faulted.
 */
package com.torrotix.air.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A CompositeActivity that manages the concurrency of an arbitrary number of child activities.
 * 
 *
 */
public class ParallelActivity extends CompositeActivity {

    private static final long serialVersionUID = 0L;

    /**
     * Constructor for a new parallel activity.
     * 
     * @param id The id of the new activity.
     */
    public ParallelActivity(UUID id) {
        super(id);
    }

    /**
     * Constructor for a new parallel activity.
     * 
     * @param name The name of the new activity.
     */
    public ParallelActivity(String name) {
        super(name);
    }

    /**
     * Handles the execution of a parallel activity. Creates a child activity context for each
     * enabled child activity of this composite. Then executes each child activity context, either
     * asynchronously or directly.
     * 
     * @param myContext The ExecutionContext that contains the state of this activity.
     */
    @Override
    public ExecutionStatus execute(ExecutionContext myContext) throws Exception {
        if (myContext == null) {
            throw new IllegalArgumentException(
                "The parameter myContext must be non-null.");
        }

        List<Activity> children = getEnabledChildren();

        ExecutionStatus result;

        if (!children.isEmpty()) {
            // All child contexts are created before any runs, so when a directly run child closes
            // and calls childClosed, the sibling list is already complete and this context cannot
            // close early.
            List<ExecutionContext> childContexts = new ArrayList<ExecutionContext>();

            for (Activity child : children) {
                ExecutionContext childContext = myContext.createChild(child);

                childContexts.add(childContext);
            }
            
            for (ExecutionContext childContext : childContexts) {
                if (isAsynchronousChildExecution()) {
                    childContext.executeActivityAsync();
                }
                else {
                    childContext.executeActivity();
                }
            }

            // EXECUTING is returned even if the direct children have already closed this context;
            // executeActivityMethod then skips its own close because the status is already CLOSED.
            result = ExecutionStatus.EXECUTING;
        }
        else {
            // With no enabled children, returning CLOSED makes executeActivityMethod close the
            // context right away, with result SUCCEEDED.
            result = ExecutionStatus.CLOSED;
        }

        return result;
    }

    /**
     * Closes this activity once all children are closed. If any child faulted, this activity
     * is moved to the FAULTING state before closing.
     * 
     * Make sure that the faulting doesn't happen again if the activity goes from the FAULTING state
     * to the CLOSED state.
     * 
     * @param myContext The execution context of the parallel activity.
     * @param childExecutionContext The execution context of the child whose closing we are being
     *        informed of.
     */
    @Override
    protected void childClosed(ExecutionContext myContext, ExecutionContext childExecutionContext) {
        // Acts only once all children are closed, and never for a context that is already CLOSED
        // or FAULTING, which keeps a second close from happening when a fault path has taken over.
        if (areAllChildrenClosed(myContext) && !myContext.getExecutionStatus().equals(ExecutionStatus.CLOSED) && !myContext.getExecutionStatus().equals(ExecutionStatus.FAULTING)) {
            for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
                // One faulted child is enough: with three children, two SUCCEEDED and one FAULTED,
                // the context moves to FAULTING and closeActivity records FAULTED.
                if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    
                    break;
                }
            }
            
            myContext.closeActivity();
        }
        else {
            return;
        }
    }


}
