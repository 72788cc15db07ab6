/*
 * Reports whether an activity trace has closed and whether it failed. It counts the trace as
 * failed when its own result is FAULTED or when a TraceAnalyzer over it finds any failed children.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.trace.ActivityTrace;

public class DeployActivityTraceHelper {
    private ActivityTrace trace;

    public DeployActivityTraceHelper(ActivityTrace trace) {
        this.trace = trace;
    }

    public boolean isComplete() {
        return ExecutionStatus.CLOSED.equals(trace.getStatus());
    }

    public boolean isFailed() {
        if (trace.getResult().equals(ExecutionResult.FAULTED)) {
            return true;
        }
        else {
            // Only reached when the trace itself did not fault; any entry from getFailedChildren
            // is enough to count it as failed.
            return !new TraceAnalyzer(trace)
                .getFailedChildren()
                .isEmpty();
        }
    }
}
