/*
 * Decides whether a workflow is nested too deeply from its "workflowDepth" runtime property,
 * treating a missing property as depth 0.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.ds.subsys.system.SystemConfiguration;

public class NestedWorkflowHelper {
    /**
     * Read once, when the class loads.
     */
    public final static int MAX_DEPTH = SystemConfiguration.getInstance().getWorkflowMaxDepth();

    public static boolean isWorkflowNestedTooDeeply(ExecutionContextState context) {
        int depth = getDepth(context);

        // With a limit of 5, a depth of 5 already counts as too deep.
        return depth >= MAX_DEPTH;
    }

    public static int getDepth(ExecutionContextState context) {
        String depthString = getDepthString(context);

        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(depthString);
    }

    private static String getDepthString(ExecutionContextState context) {
        return context.getRuntimeProperty("workflowDepth", "0");
    }
}
