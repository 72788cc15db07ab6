/*
 * Specializes TraceAnalyzer for plugin command steps: a faulted step counts as failed unless its
 * "allowFailure" property says true.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;

public class PluginCommandTraceAnalyzer extends TraceAnalyzer {
    public PluginCommandTraceAnalyzer(ActivityTrace trace) {
        super(trace);
    }

    @Override
    public boolean isFailed() {
        boolean result = false;

        if (ExecutionResult.FAULTED.equals(getTrace().getResult())) {
            String allowFailureValue = getTrace().getPropertyValue("allowFailure");
            // Boolean.valueOf gives true only for "true" in any case, so a null or other value
            // such as "yes" leaves a FAULTED step failed.
            Boolean failureAllowed = Boolean.valueOf(allowFailureValue);
            if (Boolean.FALSE.equals(failureAllowed)) {
                result = true;
            }
        }

        return result;
    }
}
