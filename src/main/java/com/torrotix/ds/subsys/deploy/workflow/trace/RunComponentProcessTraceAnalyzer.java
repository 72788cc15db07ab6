/*
 * Analyzes a step that runs a component process. At construction it follows the step's
 * "childWorkflowTraceId" property to the referenced workflow trace, fetches it through the
 * workflow factory, and asks the shared TraceAnalyzerRegistry for an analyzer of its root. That
 * analyzer becomes this node's only child, which links the called process into the caller's tree.
 * Failure is judged from the step's own result and its "allowFailure" property.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RunComponentProcessTraceAnalyzer extends TraceAnalyzer {
    private TraceAnalyzer referencedAnalyzer;

    public RunComponentProcessTraceAnalyzer(ActivityTrace trace) {
        super(trace);

        // Without this property no lookup is made and getChildren returns an empty list.
        String referencedWorkflowTraceIdString = trace.getPropertyValue("childWorkflowTraceId");
        if (referencedWorkflowTraceIdString != null) {
            UUID referencedWorkflowTraceId = UUIDUtil.fromString(referencedWorkflowTraceIdString);
            // The lookup runs in the constructor, so creating this analyzer already queries the
            // workflow factory.
            WorkflowTrace referencedWorkflow = getWorkflowFactory().getWorkflowTraceById(referencedWorkflowTraceId);
            ActivityTrace referencedTrace = referencedWorkflow.getRoot();
            // The registry picks the analyzer class from the root's activity class name, falling
            // back to a plain TraceAnalyzer.
            this.referencedAnalyzer = TraceAnalyzerRegistry.getInstance().getAnalyzer(referencedTrace);

        }
    }

    @Override
    public boolean isFailed() {
        boolean result = false;

        if (ExecutionResult.FAULTED.equals(getTrace().getResult())) {
            String allowFailureValue = getTrace().getPropertyValue("allowFailure");
            // Same rule as for plugin commands: only "true", in any case, excuses a FAULTED step.
            Boolean failureAllowed = Boolean.valueOf(allowFailureValue);
            if (Boolean.FALSE.equals(failureAllowed)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public List<TraceAnalyzer> getChildren() {
        // A new list is built on each call, so callers may change it without touching this
        // analyzer.
        List<TraceAnalyzer> result = new ArrayList<>();

        if (this.referencedAnalyzer != null) {
            result.add(this.referencedAnalyzer);
        }

        return result;
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
