/*
 * Life-cycle state of an activity's execution context. A context is created UNINITIALIZED, becomes
 * INITIALIZED when created under its parent, EXECUTING when started, may pass through CANCELING,
 * FAULTING or COMPENSATING, and ends CLOSED; the ExecutionResult then tells how it ended. Stored by
 * name.
 */
package com.torrotix.air.workflow;

public enum ExecutionStatus {
    UNINITIALIZED,
    INITIALIZED,
    EXECUTING,
    CANCELING,
    FAULTING,
    COMPENSATING,
    CLOSED;
}
