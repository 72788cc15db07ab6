/*
 * Reads one activity trace of a workflow: whether the step failed, why, and the analyzers of its
 * child steps, each built by the TraceAnalyzerRegistry for the child's activity class. The base
 * rule is that a step failed when its result is FAULTED; subclasses refine it for their kind of
 * step (for example steps whose failure is allowed) and may link children from other workflows.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TraceAnalyzer {

    /**
     * Runtime property in which a step records the message of its failure.
     */
    public static final String ERROR_PROPERTY = "error";

    private final ActivityTrace trace;

    public TraceAnalyzer(ActivityTrace trace) {
        this.trace = Objects.requireNonNull(trace, "trace");
    }

    public ActivityTrace getTrace() {
        return trace;
    }

    /**
     * @return whether this step failed
     */
    public boolean isFailed() {
        return ExecutionResult.FAULTED.equals(trace.getResult());
    }

    /**
     * @return the message of this step's failure, or null if it did not fail; a failed step that
     *         recorded no message gets a message naming it
     */
    public String getFailureMessage() {
        String result = null;
        if (isFailed()) {
            result = trace.getPropertyValue(ERROR_PROPERTY);
            if (StringUtils.isBlank(result)) {
                result = String.format("Step \"%s\" failed.", trace.getName());
            }
        }
        return result;
    }

    /**
     * The analyzers of the child steps, in trace order, in a new list.
     */
    public List<TraceAnalyzer> getChildren() {
        List<TraceAnalyzer> result = new ArrayList<>();
        List<ActivityTrace> children = trace.getChildren();
        if (children != null) {
            TraceAnalyzerRegistry registry = TraceAnalyzerRegistry.getInstance();
            for (ActivityTrace child : children) {
                result.add(registry.getAnalyzer(child));
            }
        }
        return result;
    }

    /**
     * The analyzers of all descendant steps that failed, depth first, in trace order.
     */
    public List<TraceAnalyzer> getFailedChildren() {
        List<TraceAnalyzer> result = new ArrayList<>();
        collectFailedDescendants(this, result);
        return result;
    }

    private static void collectFailedDescendants(TraceAnalyzer analyzer, List<TraceAnalyzer> result) {
        for (TraceAnalyzer child : analyzer.getChildren()) {
            if (child.isFailed()) {
                result.add(child);
            }
            collectFailedDescendants(child, result);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + trace.getName() + ", " + trace.getResult() + "}";
    }
}
