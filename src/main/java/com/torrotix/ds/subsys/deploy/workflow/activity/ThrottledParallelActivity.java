/*
 * Runs the child execution contexts of a parallel activity either all at once or a limited number
 * at a time, and starts another child whenever one closes. The limit comes from the maxIteration
 * property, resolved against the process property context; -1 means no limit. When a child closes,
 * childClosed does one of three things: it closes this activity because all children are done, it
 * was canceled, or fail-fast applies; or it calls startNextIteration. startNextIteration uses two
 * runtime data entries on the parent context to turn re-entrant start requests into a counter that
 * the outermost call drains. startIterations0 is the shared worker that launches children and
 * counts how many it started.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class ThrottledParallelActivity extends ParallelActivity implements AgentResolvingActivity {
    private static final long serialVersionUID = 1L;

    /**
     * While this marker is present, iteration start requests cannot be executed
     * eagerly on call; they are deferred and run once the current start returns.
     * <p>
     * This keeps the {@link #startNextIteration(ExecutionContext)} call stack
     * from growing with each iteration that completes quickly.
     */
    static final String RECURRING = "ThrottledParallelActivity-recurring";

    /**
     * The number of iteration starts deferred while {@link #RECURRING} was set.
     */
    static final String START_ITERATIONS_CALL_COUNT = "ThrottledParallelActivity-startIterations-call-count";

    /**
     * Created lazily by getLog and transient, so it is not serialized with the activity; after
     * deserialization it is null until the next getLog call rebuilds it.
     */
    private transient Logger logger;

    public ThrottledParallelActivity(UUID id) {
        super(id);
    }

    public ThrottledParallelActivity(String name) {
        super(name);
    }

    /**
     * Returns -1 when maxIteration is unset or does not resolve to an integer, and callers read -1
     * as "start every child at once".
     */
    protected int getMaxIterations(ExecutionContext executionContext) {
        String propName = "maxIteration";
        return getIntegerPropertyFromContext(executionContext, propName);
    }

    protected Integer getIntegerPropertyFromContext(ExecutionContext executionContext, String propName) {
        return getIntegerPropertyFromContext(executionContext, propName, -1);
    }

    /**
     * The raw property value is resolved against the process property context before parsing, so a
     * value that resolves to "5" yields 5. An unset property returns defaultValue, while a value
     * that does not parse returns -1.
     */
    protected Integer getIntegerPropertyFromContext(ExecutionContext executionContext, String propName, int defaultValue) {
        String maxIterString = getProperty(propName);
        int maxIterations = defaultValue;
        if (maxIterString != null) {
            TxManager txman = UDTxManagerLookup.get();
            // The commit happens only after a successful parse, but end always runs in the finally
            // block, so the transaction is closed on every path.
            txman.begin();
            try {
                PropertyContext context = getPropertyContextHelper()
                    .getPropertyContext(executionContext);

                ActivityPropertyHelper helper = new ActivityPropertyHelper(context, executionContext);
                maxIterations = Integer.parseInt(helper.getResolvedProperty(maxIterString));
                txman.commit();
            }
            catch (NumberFormatException e) {
                maxIterations = -1;
            }
            finally {
                txman.end();
            }
        }
        return maxIterations;
    }

    /**
     * maxIterations is unboxed on the way to startIterations0, so it must not be null.
     */
    protected int startIterations(ExecutionContext myContext, List<ExecutionContext> contexts, Integer maxIterations) {
        return startIterations0(myContext, contexts, maxIterations);
    }

    /**
     * If a start is already in progress on this context, because a child closed during
     * executeActivity and re-entered childClosed, the request is only counted. Otherwise this call
     * becomes the outermost one: it sets the marker, starts at most one pending child, drains the
     * counter, then removes both entries. For example, two re-entrant closes during the first
     * start leave the counter at 2, and the drain loop then runs two more single starts.
     */
    protected void startNextIteration(ExecutionContext myContext) {
        if (isRecurring(myContext)) {
            deferIteration(myContext);
            return;
        }
        // Setup deferment for future iterations.
        setRecurrenceMarker(myContext);
        // The nested finally blocks drain deferred starts even if the first start throws, and
        // clear the marker even if draining throws, so later child closes are never left
        // permanently deferred.
        try {
            // Run first iteration if it is not already running.
            try {
                // (Re)run available children.
                startIterations0(myContext, myContext.getChildExecutionContexts(), 1);
            }
            finally {
                // Run any deferred iterations if present.
                runDeferredIterations(myContext);
            }
        }
        finally {
            // Stop deferring future iterations.
            clearRecurrenceMarker(myContext);
        }
    }

    /**
     * Only increments the counter stored on the context; the outermost startNextIteration call
     * performs the start later.
     */
    private void deferIteration(ExecutionContext myContext) {
        Logger log = getLog();
        int itr = getStartIterationsCallCount(myContext) + 1;
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Deferring iteration: wf=%s ctx=%s itr=%d",
                    myContext.getWorkflow().getId(),
                    myContext.getId(),
                    itr));
        }
        setStartIterationsCallCount(myContext, itr);
    }

    /**
     * The counter is decremented before each start, so a start that re-enters and defers again
     * adds to the same counter. For example, counter 1 becomes 0 and the start runs; if that start
     * defers one more, the counter is back to 1 and the loop runs once more.
     */
    private void runDeferredIterations(ExecutionContext myContext) {
        Logger log = getLog();
        int itr;
        while ((itr = getStartIterationsCallCount(myContext)) > 0) {
            setStartIterationsCallCount(myContext, itr - 1);
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Running deferred iteration: wf=%s ctx=%s itr=%d",
                        myContext.getWorkflow().getId(),
                        myContext.getId(),
                        itr));
            }
            startIterations0(myContext, myContext.getChildExecutionContexts(), 1);
        }
    }

    /**
     * Removes the count together with the flag, so a count left over after an exception in
     * draining is discarded rather than carried into the next call.
     */
    private void clearRecurrenceMarker(ExecutionContext myContext) {
        myContext.removeRuntimeDataEntry(RECURRING);
        myContext.removeRuntimeDataEntry(START_ITERATIONS_CALL_COUNT);
        Logger log = getLog();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Ended deferring recursive iteration starts: wf=%s ctx=%s",
                    myContext.getWorkflow().getId(),
                    myContext.getId()));
        }
    }

    private void setRecurrenceMarker(ExecutionContext myContext) {
        // Only the presence of the RECURRING entry matters, not its value; the counter is reset to
        // 0 each time the marker is set.
        myContext.setRuntimeDataEntry(RECURRING, RECURRING);
        // Initialize the counter after the simple flag, so the simple flag
        // will be sure to exist while the counter is present.
        myContext.setRuntimeDataEntry(START_ITERATIONS_CALL_COUNT, 0);
        Logger log = getLog();
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Started deferring recursive iteration starts: wf=%s ctx=%s",
                    myContext.getWorkflow().getId(),
                    myContext.getId()));
        }
    }

    private boolean isRecurring(ExecutionContext myContext) {
        return myContext.getRuntimeDataEntry(RECURRING, false) != null;
    }

    /**
     * A missing counter reads as 0, which ends the drain loop.
     */
    private int getStartIterationsCallCount(ExecutionContext myContext) {
        Integer v = (Integer) myContext.getRuntimeDataEntry(START_ITERATIONS_CALL_COUNT, false);
        return v != null ? v : 0;
    }

    private void setStartIterationsCallCount(
            ExecutionContext myContext,
            int startIterationsCallCount) {
        myContext.setRuntimeDataEntry(START_ITERATIONS_CALL_COUNT, startIterationsCallCount);
    }

    /**
     * A limit of 0 is rejected. A limit of -1 executes every child regardless of status and
     * returns the list size. Any other limit walks the children in order, executing only
     * UNINITIALIZED or INITIALIZED ones. A child that sets activity.not.needed during execution
     * does not count toward the limit, so the loop moves on. For example, with limit 2 and
     * children [closed, initialized but not needed, initialized, initialized], indexes 1, 2 and 3
     * are executed and the method returns 2.
     */
    protected int startIterations0(ExecutionContext myContext, List<ExecutionContext> contexts,
                                   int maxIterations) {
        if (maxIterations == 0) {
            throw new TranslatableException("Cannot have max iterations of size 0");
        }
        int numberOfConcurrentActivities = 0;
        if (maxIterations == -1) {
            for (ExecutionContext childContext : contexts) {
                childContext.executeActivity();
            }
            numberOfConcurrentActivities = contexts.size();
        }
        else {
            for (int i = 0; i < contexts.size() && numberOfConcurrentActivities < maxIterations; i++) {
                ExecutionContext childContext = contexts.get(i);

                ExecutionStatus status = childContext.getExecutionStatus();
                if (status == ExecutionStatus.UNINITIALIZED || status == ExecutionStatus.INITIALIZED) {
                    childContext.executeActivity();
                    boolean executedActivityWasNeeded = StringUtil.isEmpty(childContext.getRuntimeProperty("activity.not.needed"));
                    if (executedActivityWasNeeded) { // Checking for an activity that already ran and closed to avoid starting a blank activity that isnt needed
                        numberOfConcurrentActivities++;
                    }
                }
            }
        }
        return numberOfConcurrentActivities;
    }

    @Override
    protected void childClosed(ExecutionContext myContext,
            ExecutionContext childExecutionContext) {
        // Boolean.valueOf treats anything other than "true" (ignoring case) as false.
        String failFastString = getProperty("failFast");
        boolean failFast = false;
        if (failFastString != null) {
            failFast = Boolean.valueOf(failFastString);
        }

        // When the last child closes and this activity is neither closed nor already faulting, it
        // is closed, and first set to FAULTING if any child faulted.
        if (areAllChildrenClosed(myContext) && !myContext.getExecutionStatus()
                .equals(ExecutionStatus.CLOSED) && !myContext.getExecutionStatus()
                        .equals(ExecutionStatus.FAULTING)) {

            // if any of the tasks exited with a fault, then force the status to fault
            for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
                if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    myContext.setExecutionStatus(ExecutionStatus.FAULTING);

                    break;
                }
            }

            myContext.closeActivity();

            return;
        }

        // Under fail-fast, once this activity is faulting, each later child close checks whether
        // any sibling is still executing, and closes this activity only when none is.
        if (failFast && myContext.getExecutionStatus() == ExecutionStatus.FAULTING) {
            failIfNothingExecuting(myContext);
        }
        else if (failFast && childExecutionContext.getExecutionResult() == ExecutionResult.FAULTED) {
            myContext.setExecutionStatus(ExecutionStatus.FAULTING);

            failIfNothingExecuting(myContext);
        }
        else if (myContext.getExecutionStatus() == ExecutionStatus.CANCELING) { // Let activity finish closing if canceling action was invoked
            myContext.closeActivity();
        }
        else if (getMaxIterations(myContext) != -1 && myContext.getExecutionResult() != ExecutionResult.CANCELED) {
            boolean childActivityWasNeeded = StringUtil.isEmpty(childExecutionContext.getRuntimeProperty("activity.not.needed"));
            // A child marked activity.not.needed does not trigger another start, because
            // startIterations0 already stepped past it without counting it.
            if (childActivityWasNeeded) {
                // The resolver is installed only if none is set yet, before more children are
                // started.
                setResourceAgentResolverIfAbsent(myContext, new ResourceAgentResolver());
                startNextIteration(myContext);
            }
        }
    }

    /**
     * Closes this activity only if it is not already closed and no child is EXECUTING; otherwise
     * it waits for a later child close to call this again.
     */
    protected void failIfNothingExecuting(ExecutionContext myContext ){
        if(myContext.getExecutionStatus() != ExecutionStatus.CLOSED) {
            boolean somethingExecuting = false;
            for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
                if (childContext.getExecutionStatus() == ExecutionStatus.EXECUTING) {
                    somethingExecuting = true;
                    break;
                }
            }

            if (!somethingExecuting) {
                myContext.closeActivity();
            }
            else {
                return;
            }
        }
    }

    /**
     * Gets the helper that provides the property context.
     */
    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }

    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    protected Logger getLog() {
        Logger log = logger;
        if (log == null) {
            logger = log = Logger.getLogger(getClass());
        }
        return log;
    }
}
