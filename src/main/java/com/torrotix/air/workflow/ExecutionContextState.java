/*
 * Declares the state an activity sees through its execution context: identity, the activity and
 * workflow, status, warnings, and inherited runtime properties and data. ExecutionContext
 * implements it, and getUUIDRuntimeProperty is built only on getRuntimeProperty, so it inherits
 * whatever ancestor lookup the implementation does.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.UUIDUtil;

import java.io.Serializable;
import java.util.UUID;

public interface ExecutionContextState {

    /**
     * @return The UUID of the execution context. Will not be null.
     */
    public UUID getId();
    
    /**
     * Identifier for tracing/correlation of messages.
     * 
     * @return An identifier.
     */
    public UUID getTraceId();
    
    /**
     * Runtime properties are a way for an activity to store state and access state set by parent
     * activities. Runtime properties
     * set on an activity's execution context will be available to all of its descendent contexts.
     * Runtime properties set in a descendent will override those
     * set in its ancestors.
     */
    public String getRuntimeProperty(String name);
    
    public Activity getActivity();
    
    public Workflow getWorkflow();
    
    public ExecutionContextState getRootExecutionContext();
    
    /**
     * @see #getRuntimeProperty(String)
     */
    public String getRuntimeProperty(String name, String defaultValue);
    
    /**
     * Runtime data entries are a way for an activity to store state and access state set by parent
     * activities. Runtime data entries set on an activity's
     * execution context will be available to all of its descendent contexts. Runtime data entries
     * set in a descendent will override those
     * set in its ancestors.
     */
    public Serializable getRuntimeDataEntry(String name);

    public void setRuntimeProperty(String name, String value);
    
    public void setRuntimeDataEntry(String name, Serializable value);
    
    public ExecutionStatus getExecutionStatus();
    
    public void setExecutionStatus(ExecutionStatus status);

    public String getWarningMessage();
    
    public void setWarningMessage(String warningMessage);

    /**
     * Trims the property text; a missing or blank value gives null instead of a parse attempt, and
     * other text goes to UUIDUtil.fromString. Example: a value of three spaces yields null.
     */
    public default UUID getUUIDRuntimeProperty(String key) {
        String val = getRuntimeProperty(key);
        if (val != null && (val = val.trim()).length() > 0) {
            return UUIDUtil.fromString(val);
        }
        else {
            return null;
        }
    }

    public int getWarningCount();
    
    /**
     * In ExecutionContext a nonzero amount also adds to the workflow's count, and zero is ignored.
     */
    public void incrementWarningCount(int addCount);
    
}
