/*
 * Creates ActivityPropertyHelper instances through either of its constructors, so callers get
 * helpers from one replaceable object rather than calling the constructors directly.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

public class ActivityPropertyHelperFactory {
    
    public ActivityPropertyHelper create(
            PropertyContext context,
            ExecutionContextState executionContext) {
        return new ActivityPropertyHelper(context, executionContext);
    }
    public ActivityPropertyHelper create(ExecutionContextState executionContext) {
        return new ActivityPropertyHelper(executionContext);
    }

}
