/*
 * Holds the outcome of loading one workflow trace by id, in one of three states built by the
 * static factories. A found result carries a non-null trace, an unloadable result carries a
 * non-null cause, and a notFound result carries neither. getTrace throws IllegalStateException
 * unless the result is found, and getCause throws unless it is unloadable, so callers test
 * isFound, isNotFound or isUnloadable first.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.trace.WorkflowTrace;

import java.util.Objects;
import java.util.UUID;

public class TraceLoadResult {

    private final UUID id;
    private final WorkflowTrace trace;
    private final Throwable cause;
    
    public static TraceLoadResult found(UUID id, WorkflowTrace trace) {
        Objects.requireNonNull(trace);
        return new TraceLoadResult(id, trace, null);
    }
    
    
    public static TraceLoadResult notFound(UUID id) {
        return new TraceLoadResult(id, null, null);
    }
    
    
    public static TraceLoadResult unloadable(UUID id, Throwable cause) {
        Objects.requireNonNull(cause);
        return new TraceLoadResult(id, null, cause);
    }
    
    
    /** internal constructor. prefer to use static constructor methods */
    private TraceLoadResult(UUID id, WorkflowTrace trace, Throwable cause) {
        this.id = id;
        // Every factory goes through here, so a null id throws NullPointerException whichever
        // state is requested.
        Objects.requireNonNull(id);
        this.trace = trace;
        this.cause = cause;
    }
    
    public UUID getId() {
        return id;
    }
    
    public WorkflowTrace getTrace() {
        if (isNotFound()) {
            throw new IllegalStateException("workflow trace not found: "+getId());
        }
        else if (isUnloadable()) {
            throw new IllegalStateException("workflow trace not loadable: "+getId());
        }
        return trace;
    }
    
    public Throwable getCause() {
        if (!isUnloadable()) {
            throw new IllegalStateException("no workflow trace error: "+getId());
        }
        return cause;
    }
    
    public boolean isUnloadable() {
        return cause != null;
    }
    
    public boolean isFound() {
        return trace != null;
    }

    public boolean isNotFound() {
        // A result is not found only when it holds neither a trace nor a cause; the factories make
        // these three states mutually exclusive.
        return !isFound() && !isUnloadable();
    }
}
