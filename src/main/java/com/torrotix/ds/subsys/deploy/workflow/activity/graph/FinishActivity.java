/*
 * Terminal marker activity: executing it does nothing beyond optional trace logging and always
 * reports CLOSED. GraphActivity treats a FinishActivity child whose context SUCCEEDED as proof
 * that the graph ended normally, and its path checks use each instance as a path end.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * An activity that always quits with CLOSED.
 */
public class FinishActivity
        extends Activity {

    /**
     * Constants.
     */
    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger(FinishActivity.class);

    /**
     * Constructor.
     *
     * @param id       The UUID for this activity.
     */
    public FinishActivity(UUID id) {
        super(id);
    }

    public FinishActivity(String name) {
        super(name);
    }

    @Override
    synchronized public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("Executing finish activity " + this);
        }

        return ExecutionStatus.CLOSED;
    }
}
