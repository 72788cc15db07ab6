/*
 * How an activity's execution context ended (UNINITIALIZED for a result not yet recorded): NONE until it closes, then SUCCEEDED, FAULTED,
 * CANCELED or COMPENSATED according to the status it closed from. Stored by name.
 */
package com.torrotix.air.workflow;

public enum ExecutionResult {
    UNINITIALIZED,
    NONE,
    SUCCEEDED,
    FAULTED,
    CANCELED,
    COMPENSATED;
}
