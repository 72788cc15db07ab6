/*
 * Analyzes the step that runs a component process on each resource of an environment. Besides
 * failing through a failed iteration, it fails when agents it needed were offline and the process
 * was set to fail in that case; its failure message then names those agents.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;

import org.apache.commons.lang3.StringUtils;

public class ComponentEnvironmentIteratorTraceAnalyzer extends TraceAnalyzer {

    /**
     * Runtime property listing the names of the offline agents, comma-separated.
     */
    public static final String OFFLINE_RESOURCES_PROPERTY = "offlineResources";

    public ComponentEnvironmentIteratorTraceAnalyzer(ActivityTrace trace) {
        super(trace);
    }

    @Override
    public String getFailureMessage() {
        String offline = getTrace().getPropertyValue(OFFLINE_RESOURCES_PROPERTY);
        if (ExecutionResult.FAULTED.equals(getTrace().getResult())
                && StringUtils.isNotBlank(offline)
                && StringUtils.isBlank(getTrace().getPropertyValue(ERROR_PROPERTY))) {
            String prefix = offline.contains(",")
                ? "The following agents were offline"
                : "The following agent was offline";
            return prefix + ": " + offline;
        }
        return super.getFailureMessage();
    }
}
