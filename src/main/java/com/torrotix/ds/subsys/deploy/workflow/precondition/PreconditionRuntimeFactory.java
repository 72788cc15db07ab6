/*
 * Builds a PreconditionRuntime from a script and a property map, with no added logic.
 */
package com.torrotix.ds.subsys.deploy.workflow.precondition;

import java.util.Map;

public class PreconditionRuntimeFactory {
    public PreconditionRuntime create(String script, Map<String, String> properties) {
        return new PreconditionRuntime(script, properties);
    }
}
