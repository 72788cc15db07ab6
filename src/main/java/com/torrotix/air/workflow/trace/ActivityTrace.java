/*
 * Holds a snapshot of one activity's execution and, through its children list, the whole subtree
 * below it. The static factory copies a live ExecutionContext tree recursively, linking each node
 * to its parent and to the shared WorkflowTrace. TraceJSONReader fills the same package-private
 * fields directly when loading from JSON. Lookups by id, name or activity class walk the tree
 * depth-first from this node, while getRootParent walks back up through the parent links.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ActivityTrace {
    UUID id;
    String name;
    String activityClassName;
    Date startDate;
    Date endDate;
    ExecutionStatus status;
    ExecutionResult result;
    String warningMessage;
    int warningCount;
    WorkflowTrace workflowTrace;
    ActivityTrace parent;
    
    /**
     * Recursion mirrors the context tree: each child is built with the new node as its parent, so
     * parent links and child lists always agree. Start and end times come from the context as
     * boxed milliseconds, and they stay null here when the context has none.
     */
    public static ActivityTrace fromExecutionContext(ExecutionContext context,
        WorkflowTrace workflowTrace, ActivityTrace parent) {
        ActivityTrace result = new ActivityTrace();
        Activity activity = context.getActivity();
        
        result.id = context.getTraceId();
        result.name = activity.getName();
        result.activityClassName = activity.getClass().getName();
        if (context.getStartedOn() != null) {
            result.startDate = new Date(context.getStartedOn().longValue());
        }
        if (context.getEndedOn() != null) {
            result.endDate = new Date(context.getEndedOn().longValue());
        }
        result.status = context.getExecutionStatus();
        result.result = context.getExecutionResult();
        result.warningMessage = context.getWarningMessage();
        result.warningCount = context.getWarningCount();
        result.workflowTrace = workflowTrace;
        result.parent = parent;
        
        for (ExecutionContext childContext : context.getChildExecutionContexts()) {
            result.children.add(fromExecutionContext(childContext, workflowTrace, result));
        }
        
        result.properties.putAll(activity.getPropertiesCopy());
        result.properties.putAll(context.getPropertiesCopy()); // this order allows the execution context properties to override the activity's

        return result;
    }
    
    /**
     * Both collections are initialized during construction, before the factory or TraceJSONReader
     * runs, so both can add to them without null checks.
     */
    List<ActivityTrace> children = new ArrayList<ActivityTrace>();
    Map<String, String> properties = new HashMap<String, String>();

    ActivityTrace() {
        // hide ctor
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return id;
    }

    public WorkflowTrace getWorkflowTrace() {
        return workflowTrace;
    }

    /**
     * Returns the activity with the given trace id, or
     * <code>null</code>. 
     */
    public ActivityTrace getActivityTraceById(UUID activityTraceId) {
        // Pre-order depth-first search: this node is checked first, then each child subtree in
        // list order, stopping at the first hit. A null id throws NullPointerException from
        // equals.
        ActivityTrace result = null;
        if (activityTraceId.equals(id)) {
            result = this;
        }
        else {
            for (ActivityTrace child : children) {
                result = child.getActivityTraceById(activityTraceId);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the activity with the given name, or
     * <code>null</code>. 
     */
    public ActivityTrace getActivityTraceByName(String activityTraceName) {
        // This is the same pre-order search as the lookup by id, so with duplicate names the first
        // match in that order wins. A null argument throws, while a node whose own name is null
        // never matches.
        ActivityTrace result = null;
        if (activityTraceName.equals(name)) {
            result = this;
        }
        else {
            for (ActivityTrace child : children) {
                result = child.getActivityTraceByName(activityTraceName);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }
    
    public String getName() {
        return name;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public ActivityTrace getParent() {
        return parent;
    }
    
    public ActivityTrace getRootParent() {
        // Follows parent links recursively until it reaches a node without a parent; called on the
        // root itself it returns this.
        return (parent == null ? this : parent.getRootParent());
    }

    public List<ActivityTrace> getChildren() {
        // This is a read-only view over the live list, so later additions show through but callers
        // cannot modify it.
        return Collections.unmodifiableList(children);
    }

    public Date getStartedOn() {
        return startDate;
    }

    public Date getEndedOn() {
        return endDate;
    }
    
    /**
     * Returns the elapsed time of the execution context in 
     * milliseconds since the start date.
     * 
     * @return Elapsed time in milliseconds.
     */
    public long getDurationInMillis() {
        // Open-ended traces are measured up to now. With no end date the current clock is used,
        // and a missing start date makes start equal end, so the result is 0. Example: started at
        // 1000 and ended at 4500 gives 3500; no start and no end gives 0.
        long durationInMillis = 0;
        long endTime = (getEndedOn() != null ? getEndedOn().getTime() : System.currentTimeMillis()); 
        long startTime = (getStartedOn() != null ? getStartedOn().getTime() : endTime);
        
        durationInMillis = endTime - startTime;
        
        return durationInMillis;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public Collection<String> getPropertyNames() {
        // Returns the map's live key set, not a copy.
        return properties.keySet();
    }

    public String getPropertyValue(String key) {
        return properties.get(key);
    }
    
    public List<ActivityTrace> getDescendantsWithClass(Class<?>... classes) {
        List<ActivityTrace> result = new ArrayList<ActivityTrace>();
        
        // Each requested class is tested against this node's recorded class name, so a node
        // matching several of them is added once per match. The class is loaded by name, and a
        // name that cannot be loaded is skipped rather than failing the walk.
        for (Class<?> clazz : classes) {
            try {
                Class<?> thisTraceClass = Class.forName(activityClassName);
                if (clazz.isAssignableFrom(thisTraceClass)) {
                    result.add(this);
                }
            }
            catch (ClassNotFoundException e) {
                // work with classes we know about only
            }
        }
        
        if (children != null) {
            // Descendants are appended after this node, so the result is in pre-order.
            for (ActivityTrace child : children) {
                result.addAll(child.getDescendantsWithClass(classes));
            }
        }
        
        return result;
    }
    
    /**
     * Returns the warning message.
     */
    public String getWarningMessage() {
        return warningMessage;
    }
    
    /**
     * Returns the value of the "ignore warnings" property.
     */
    public boolean isIgnoreChildWarnings() {
        // parseBoolean gives true only for the string true, ignoring case, so a missing property
        // reads as false.
        return Boolean.parseBoolean(this.getPropertyValue("isIgnoreChildWarnings"));
    }
}
