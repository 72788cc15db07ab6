/*
 * An activity that runs only when its precondition script, a JavaScript expression over the
 * step's resolved properties, evaluates to true. A step without a script always runs.
 */
package com.torrotix.ds.subsys.deploy.workflow.precondition;

import java.util.Map;

public interface WithPrecondition {

    /**
     * @return the precondition script, or null if the step has none
     */
    String getPreconditionScript();

    /**
     * Evaluate the precondition with the given properties.
     *
     * @return whether the step should run
     */
    boolean isNeeded(Map<String, String> properties);
}
