/*
 * Resolves property references (such as ${p:name}) in a value taken from a graph edge, against
 * the properties of the running workflow.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.ExecutionContext;

public interface GraphActivityPropertyResolver {

    /**
     * @param executionContext the context of the running graph activity
     * @param value the text to resolve
     * @return the text with its property references resolved
     */
    String resolve(ExecutionContext executionContext, String value);
}
