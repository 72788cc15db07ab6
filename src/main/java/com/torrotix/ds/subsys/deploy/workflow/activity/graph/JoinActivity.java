/*
 * An activity that does no work: execute closes it at once without reading or changing the
 * execution context. Because it closes immediately, edges leaving it are evaluated against a
 * closed source.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

public class JoinActivity 
        extends Activity {

    /** Default serial version UID */
    private static final long serialVersionUID = 0L;

    //---------------------------------------------------------------------------------------------
    // constructors
    
    public JoinActivity(String name) {
        super(name);
    }
    
    public JoinActivity(UUID id) {
        super(id);
    }
    
    //---------------------------------------------------------------------------------------------
    // instance methods

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        return ExecutionStatus.CLOSED;
    }
}
