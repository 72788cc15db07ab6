/*
 * Analyzes a step that runs another process. It links to the called workflow's root trace through
 * the "childWorkflowTraceId" property and the shared TraceAnalyzerRegistry, and exposes that
 * root's analyzer as its single child. Unlike the component variant, it has no "allowFailure"
 * exception.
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

public class RunProcessTraceAnalyzer extends TraceAnalyzer {
    private TraceAnalyzer referencedAnalyzer;

    public RunProcessTraceAnalyzer(ActivityTrace trace) {
        super(trace);

        // Without this property the step has no child.
        String referencedWorkflowTraceIdString = trace.getPropertyValue("childWorkflowTraceId");
        if (referencedWorkflowTraceIdString != null) {
            UUID referencedWorkflowTraceId = UUIDUtil.fromString(referencedWorkflowTraceIdString);
            WorkflowTrace referencedWorkflow = getWorkflowFactory().getWorkflowTraceById(referencedWorkflowTraceId);
            ActivityTrace referencedTrace = referencedWorkflow.getRoot();
            this.referencedAnalyzer = TraceAnalyzerRegistry.getInstance().getAnalyzer(referencedTrace);

        }
    }

    @Override
    public boolean isFailed() {
        // Any FAULTED result counts as failed; failures inside the referenced child are not
        // considered here.
        return ExecutionResult.FAULTED.equals(getTrace().getResult());
    }

    @Override
    public List<TraceAnalyzer> getChildren() {
        // Empty when no child id was recorded; a fresh list is built on each call.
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
