/*
 * An activity that records a configured SUCCESS or FAILURE outcome. The choice is stored as the
 * enum name in the "configuredStatus" property. execute reads it back, copies it into the parent
 * execution context's "SetStatusActivity.finalStatus" runtime property, and then closes.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.Check;

import java.util.UUID;

public class SetStatusActivity
        extends Activity {

    /** Default version UID. */
    private static final long serialVersionUID = 0L;

    //---------------------------------------------------------------------------------------------
    // public static variables

    public static final String STATUS_PROPERTY_NAME = "configuredStatus";
    public static final String FINAL_STATUS_PROPERTY_NAME = "SetStatusActivity.finalStatus";

    //---------------------------------------------------------------------------------------------
    // public static enums

    public static enum SetStatusType {
        SUCCESS,
        FAILURE
    }

    //---------------------------------------------------------------------------------------------
    // constructors

    public SetStatusActivity(UUID id) {
        super(id);
    }

    public SetStatusActivity(String name, SetStatusType status) {
        super(name);

        setStatus(status);
    }

    //---------------------------------------------------------------------------------------------
    // instance methods

    public void setStatus(SetStatusType status) {
        // Null is rejected, so after this setter runs getStatus always finds a valid enum name.
        Check.nonNull(status);

        setProperty(STATUS_PROPERTY_NAME, status.toString());
    }

    public SetStatusType getStatus() {
        // With the id-only constructor and no property set, the value is null and valueOf throws.
        // Text that is not an enum name throws IllegalArgumentException.
        String statusString = getProperty(STATUS_PROPERTY_NAME);

        return SetStatusType.valueOf(statusString);
    }

    //---------------------------------------------------------------------------------------------
    // overrides

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        // Writing to the parent context makes the status visible beyond this activity. When
        // several such activities run, the last one to execute overwrites the value.
        executionContext.getParentExecutionContext().setRuntimeProperty(FINAL_STATUS_PROPERTY_NAME,
                getStatus().toString());

        return ExecutionStatus.CLOSED;
    }
}
