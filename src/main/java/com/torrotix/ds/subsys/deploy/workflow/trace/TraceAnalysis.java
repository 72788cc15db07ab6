/*
 * Holds one node of an analyzed trace tree: the activity trace and the failure message taken from
 * its analyzer at construction, plus child nodes that the tree builder adds. It can also read a
 * property of the component process request that the trace refers to through
 * "activity.comp.request.id".
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraceAnalysis {
    private List<TraceAnalysis> children = new ArrayList<TraceAnalysis>();
    private String failureMessage;
    private ActivityTrace activityTrace;
    private final DeployRuntimeFactory deployRuntimeFactory;

    public TraceAnalysis(TraceAnalyzer analyzer) {
        // The message is captured once here, so later changes seen by the analyzer do not reach
        // this node.
        this.failureMessage = analyzer.getFailureMessage();
        this.activityTrace = analyzer.getTrace();
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public ActivityTrace getTrace() {
        return activityTrace;

    }

    /**
     * Returns null when the trace has no request id or no request matches it; otherwise it reads
     * the named property from the request context's property sheet.
     */
    public String getComponentRequestProperty(String name) {
        String result = null;

        String reqIdString = getTrace().getPropertyValue("activity.comp.request.id");
        if (reqIdString != null) {
            ComponentProcessRequest req = deployRuntimeFactory.getComponentProcessRequest(UUIDUtil.fromString(reqIdString));
            if (req != null) {
                PropertyContext context = req.getContext();
                result = context.getPropSheet().getPropValue(name);
            }
        }

        return result;
    }

    public void addChild(TraceAnalysis analysis) {
        this.children.add(analysis);
    }

    public List<TraceAnalysis> getChildren() {
        // Callers get a read-only view; only addChild can change the list.
        return Collections.unmodifiableList(this.children );
    }
}
