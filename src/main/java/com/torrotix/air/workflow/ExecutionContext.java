/*
 * Tracks one run of an activity inside a workflow as a node in a tree of contexts: each node holds
 * its status and result, timing, warning counts and two maps of values that descendants inherit.
 * createChild builds, registers and initializes a child; executeActivity or executeActivityAsync
 * then move it from INITIALIZED to EXECUTING and call the activity's methods by reflection. When
 * an activity method returns CLOSED, or closeActivity is called, the status becomes CLOSED with a
 * result derived from the prior status, and the parent's activity is told through childClosed.
 * Deferred work goes through continueAt, which queues a DispatchedTask on the workflow.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ExecutionContext implements Serializable, ExecutionContextState {
    
    private static final long serialVersionUID = 0L;
    
    private static final Logger log = Logger.getLogger(ExecutionContext.class);
    
    /**
     * Generated at construction; DispatchedTask stores it and later finds this context again
     * through the workflow's lookupContext.
     */
    private UUID              id = IDGenerator.createID();
    private WorkflowImpl      workflow;
    private ExecutionContext  parent;
    /**
     * Stays null until the first addChild; the getters turn null into an empty result.
     */
    private List<ExecutionContext> children;
    private Activity          activity;
    private ExecutionResult   result;
    private ExecutionStatus   status;
    /**
     * Both maps are created on the first non-null set and hold only this context's own entries;
     * lookups fall back to ancestors.
     */
    private Map<String, String> props;
    private Map<String, Serializable> runtimeData;
    private String warningMessage;
    /**
     * Epoch milliseconds set by preExecute and closeActivity; null until those points are reached.
     */
    private Long startedOn;
    private Long endedOn;
    
    private int warningCount;
    
    /**
     * Does not link itself into the parent's children or the workflow; createChild does that.
     */
    ExecutionContext(WorkflowImpl workflow, ExecutionContext parent, Activity activity) {
        this.workflow = workflow;
        this.parent = parent;
        this.activity = activity;
        this.status = ExecutionStatus.UNINITIALIZED;
        this.result = ExecutionResult.NONE;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    @Override
    public UUID getTraceId() {
        return this.id;
    }
    
    @Override
    public Workflow getWorkflow() {
        return workflow;
    }
    
    public ExecutionResult getExecutionResult() {
        return result;
    }
    
    @Override
    public ExecutionStatus getExecutionStatus() {
        return status;
    }

    @Override
    public void setExecutionStatus(ExecutionStatus status) {
        this.status = status;
    }

    @Override
    public ExecutionContext getRootExecutionContext() {
        return workflow.getRootExecutionContext();
    }

    public ExecutionContext getParentExecutionContext() {
        return parent;
    }
    
    @Override
    public Activity getActivity() {
        return activity;
    }
    
    /**
     * Returns a read-only view, not a copy, so children added later show up in it.
     */
    public List<ExecutionContext> getChildExecutionContexts() {
        List<ExecutionContext> result;
        
        if (children == null) {
            result = Collections.emptyList();
        }
        else {
            result = Collections.unmodifiableList(children);
        }
        
        return result;
    }
    
    public void removeRuntimeProperty(String key) {
        if (props != null) {
            props.remove(key);
        }
    }
    
    /**
     * Checks this context first, then recurses up the parent chain, so the nearest definition
     * wins. Example: a parent sets "dir" to "/a" and one child sets "dir" to "/b"; that child
     * reads "/b" while its sibling reads "/a".
     */
    @Override
    public String getRuntimeProperty(String key) {
        String result = null;
        if (props != null) {
            result = props.get(key);
        }
        
        if (result == null && parent != null) {
            result = parent.getRuntimeProperty(key);
        }
        
        return result;
    }
    
    @Override
    public String getRuntimeProperty(String key, String defaultValue) {
        String result = getRuntimeProperty(key);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }
    
    /**
     * A null value removes only the local entry, which makes an ancestor's value for the key
     * visible again rather than hiding it.
     */
    @Override
    public void setRuntimeProperty(String key, String value) {
        if (value != null) {
            if (props == null) {
                props = new HashMap<String, String>();
            }
            props.put(key, value);
        } 
        else {
            removeRuntimeProperty(key);
        }
    }
    
    /**
     * Names of local properties only, copied so the caller may change the set; inherited names are
     * not included.
     */
    public Set<String> getRuntimePropertyNames() {
        Set<String> result;
        if (props == null) {
            result = Collections.emptySet();
        }
        else {
            result = new HashSet<String>(props.keySet());
        }
        
        return result;
    }
    
    public void removeRuntimeDataEntry(String key) {
        if (runtimeData != null) {
            runtimeData.remove(key);
        }
    }
    
    @Override
    public Serializable getRuntimeDataEntry(String key) {
        return getRuntimeDataEntry(key, true);
    }
    
    /**
     * With checkParents false only this context's map is consulted; the walk up the tree always
     * passes true.
     */
    public Serializable getRuntimeDataEntry(String key, boolean checkParents) {
        Serializable result = null;
        
        if (runtimeData != null) {
            result = runtimeData.get(key);
        }
        if (result == null && parent != null && checkParents) {
            result = parent.getRuntimeDataEntry(key, true);
        }
        
        return result;
    }
    
    @Override
    public void setRuntimeDataEntry(String key, Serializable value) {
        if (value != null) {
            if (runtimeData == null) {
                runtimeData = new HashMap<String, Serializable>();
            }
            runtimeData.put(key, value);
        }
        else {
            removeRuntimeDataEntry(key);
        }
    }
    
    public Set<String> getRuntimeDataEntryNames() {
        Set<String> result;
        
        if (runtimeData == null) {
            result = Collections.emptySet();
        }
        else {
            result = new HashSet<String>(runtimeData.keySet());
        }
        
        return result;
    }
    
    /**
     * The task is bound to this context and the method name and is registered with the workflow at
     * once; the returned continuation only identifies it, and running it later goes through
     * DispatchedTask.execute.
     */
    public Continuation continueAt(String methodName) {
        DispatchedTask task = new DispatchedTask(this, methodName, DispatchedTask.NORMAL_PRIORITY);
        workflow.addDispatchedTask(task);
        return new Continuation(workflow.getId(), task.getId());
    }
    
    /**
     * Compares activities with equals; one activity can appear in several child contexts, so more
     * than one may be returned.
     */
    public List<ExecutionContext> getContextsFor(Activity child) {
        if (child == null) {
            throw new IllegalArgumentException("The parameter child must be non-null.");
        }
        
        List<ExecutionContext> result = new ArrayList<ExecutionContext>();
        
        for (ExecutionContext activityExecutionContext : getChildExecutionContexts()) {
            if (child.equals(activityExecutionContext.getActivity())) {
                result.add(activityExecutionContext);
            }
        }
        
        return result;
    }
    
    /**
     * Order matters: the child is added to this context's list and registered with the workflow
     * before initialize runs, so it can already be found by id when the activity's initialize is
     * called.
     */
    public ExecutionContext createChild(Activity activity) {
        ExecutionContext result;
        
        result = new ExecutionContext(workflow, this, activity);
        addChild(result);
        workflow.addContext(result);
        result.initialize();
        
        return result;
    }
    
    public void closeActivity() {
        // Closing twice is rejected, so callers such as executeActivityMethod check the status
        // first.
        if (status == ExecutionStatus.CLOSED) {
            throw new IllegalStateException("Activity: " + 
                getActivity().getName() + 
                " attempting to CLOSE when it is already CLOSED.");
        }
        
        ExecutionResult result;
        // The result follows the status being left: FAULTING gives FAULTED, CANCELING gives
        // CANCELED, and an INITIALIZED context that never executed still counts as SUCCEEDED.
        switch (status) {
            case EXECUTING:
            case INITIALIZED: {
                result = ExecutionResult.SUCCEEDED;
                
                break;
            }
            case CANCELING: {
                result = ExecutionResult.CANCELED;
                
                break;
            }
            case FAULTING: {
                result = ExecutionResult.FAULTED;
                
                break;
            }
            case COMPENSATING: {
                result = ExecutionResult.COMPENSATED;
                
                break;
            }
            default: {
                // Any other status, such as UNINITIALIZED, is logged with a fresh exception only
                // to capture the calling stack, and then treated as success.
                Exception e = new Exception();
                log.warn("Moving activity to the closed state from an illegal starting point, probably an error!");
                log.warn("Current Status = '" + status + "'.", e);
                result = ExecutionResult.SUCCEEDED;
                break;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Closing with result %s for status %s in ExecutionContext %s",
                result,
                status,
                getId()));

        }
        
        this.endedOn = System.currentTimeMillis();
        
        this.result = result;
        // Status is CLOSED before the parent is told, so the parent's activity sees this child as
        // closed with its final result when it checks its children.
        this.status = ExecutionStatus.CLOSED;
        
        if (parent != null) {
            parent.childClosed(this);
        }
    }
    
    protected void childClosed(ExecutionContext childExecutionContext) {
        activity.childClosed(this, childExecutionContext);
    }

    /**
     * Only INITIALIZED moves to EXECUTING, so a second call keeps the first start time.
     */
    private void preExecute() {
        if (ExecutionStatus.INITIALIZED == getExecutionStatus()) {
            startedOn = System.currentTimeMillis();
            this.status = ExecutionStatus.EXECUTING;
        }
    }

    public void executeActivity() {
        preExecute();
        
        executeActivityMethodByName("execute");
    }
    
    /**
     * Marks the context EXECUTING now but runs execute later: continueAt registers a dispatched
     * task immediately, while the runtime is told to continue it only through post-commit work.
     */
    public void executeActivityAsync() throws Exception {
        preExecute();
        
        final Continuation continuation = continueAt("execute");
        
        queuePostCommitWork(new Runnable() {
            @Override
            public void run() {
                // Hand off the continuation to the WorkflowRuntime once the transaction has committed.
                workflow.getRuntime().continueWorkflow(continuation);
            }
        });
    }
    
    public void cancelActivity() {
        executeActivityMethodByName("cancel");
    }
    
    public void executeActivityMethodByName(String methodName) {
        executeActivityMethod(methodName, null);
    }
    
    /**
     * A non-null argument selects the activity method overload that takes (ExecutionContext,
     * Object).
     */
    public void executeActivityMethodByName(String methodName, Object argument) {
        executeActivityMethod(methodName, null, argument);
    }
    
    /**
     * Copy of local properties only; inherited values are not merged in.
     */
    public Map<String, String> getPropertiesCopy() {
        if (this.props != null) {
            return new HashMap<String, String>(props);
        }
        
        return new HashMap<String, String>();
    }
    
    /**
     * Null runnables are dropped; others go to the workflow's queue, shared by all contexts of
     * that workflow.
     */
    public void queuePostCommitWork(Runnable r) {
        if (r != null) {
            workflow.queuePostCommitWork(r);
        }
    }
    
    public void queuePreCommitWork(Runnable r) {
        if (r != null) {
            this.workflow.queuePreCommitWork(r);
        }
    }
    
    public void queueFinallyWork(Runnable r) {
        if (r != null) {
            workflow.queueFinallyWork(r);
        }
    }
    
    public WorkflowRuntime getRuntime() {
        return workflow.getRuntime();
    }

    /**
     * Picks one of four parameter lists from which of exception and argument are present. Example:
     * exception null and argument "x" gives {ExecutionContext, Object}. findMethod matches
     * declared types exactly, so the activity method must declare Object or Exception, not a
     * narrower type.
     */
    Class<?>[] getMethodArgumentTypes(Exception exception, Object argument) {

        Class<?>[] finalArgumentTypes;

        if (exception == null && argument == null) {
            finalArgumentTypes = new Class[1];
            finalArgumentTypes[0] = ExecutionContext.class;
        } else if (exception == null && argument != null) {
            finalArgumentTypes = new Class[2];
            finalArgumentTypes[0] = ExecutionContext.class;
            finalArgumentTypes[1] = Object.class;
        } else if (exception != null && argument == null) {
            finalArgumentTypes = new Class[2];
            finalArgumentTypes[0] = ExecutionContext.class;
            finalArgumentTypes[1] = Exception.class;
        } else {
            finalArgumentTypes = new Class[3];
            finalArgumentTypes[0] = ExecutionContext.class;
            finalArgumentTypes[1] = Exception.class;
            finalArgumentTypes[2] = Object.class;
        }

        return finalArgumentTypes;
    }

    /**
     * Builds the values in the same four cases and positions as getMethodArgumentTypes, so each
     * value lines up with its declared type.
     */
    Object[] getMethodArguments(Exception exception, Object argument) {

        Object[] finalArguments;

        if (exception == null && argument == null) {
            finalArguments = new Object[1];
            finalArguments[0] = this;
        } else if (exception == null && argument != null) {
            finalArguments = new Object[2];
            finalArguments[0] = this;
            finalArguments[1] = argument;
        } else if (exception != null && argument == null) {
            finalArguments = new Object[2];
            finalArguments[0] = this;
            finalArguments[1] = exception;
        } else {
            finalArguments = new Object[3];
            finalArguments[0] = this;
            finalArguments[1] = exception;
            finalArguments[2] = argument;
        }

        return finalArguments;
    }


    void executeActivityMethod(String methodName, Exception exception) {
        executeActivityMethod(methodName, exception, null);
    }


    void executeActivityMethod(String methodName, Exception exception, Object argument) {
        // Calls on a closed context are ignored, which also keeps dispatched tasks that run after
        // closing from reaching the activity.
        if (getExecutionStatus() == ExecutionStatus.CLOSED) {
            return;
        }

        ExecutionStatus status = null;
        Activity target = getActivity();
        try {
            Class<?> activityClass = target.getClass();
            Class<?>[] finalArgumentTypes = getMethodArgumentTypes(exception, argument);
            Object[] finalArguments = getMethodArguments(exception, argument);
            Method method = null;
            method = findMethod(activityClass, methodName, finalArgumentTypes);

            if (method == null) {
                throw new Exception(String.format(
                    "Method %s.%s() not found",
                    activityClass.getName(),
                    methodName));
            }

            ExecutionStatus oldStatus = getExecutionStatus();
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Invoking %s() on %s",
                    methodName,
                    target));
            }
            // setAccessible lets private or protected activity methods found by findMethod be
            // invoked.
            if (!method.canAccess(target)) {
                method.setAccessible(true);
            }
            // The activity method must return an ExecutionStatus; any other return type fails the
            // cast and takes the fault path below.
            status = (ExecutionStatus) method.invoke(target, finalArguments);
            // Closes only when the method reported CLOSED as a change and has not already closed
            // the context itself, since a second closeActivity would throw. Example: execute
            // returns CLOSED from EXECUTING, so the context closes as SUCCEEDED.
            if (oldStatus != status && status == ExecutionStatus.CLOSED && getExecutionStatus() != ExecutionStatus.CLOSED) {
                closeActivity();
            }
        }
        catch (Exception e) {
            Throwable cause = e;
            
            // Reflection wraps the activity's own exception; unwrapping it passes the real cause
            // on to handleFault and the logs.
            if (e instanceof InvocationTargetException) {
                cause = e.getCause();
            }
            
            if (exception == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Faulted invoking '" + methodName + "' in ExecutionContext " + getId());
                    log.debug("Fault cause: " + cause, cause);
                }
                // An Exception moves the context to FAULTING and calls
                // handleFault(ExecutionContext, Exception), dropping any argument. Any other
                // Throwable closes at once, with the result taken from the current status.
                if (cause instanceof Exception) {
                    setExecutionStatus(ExecutionStatus.FAULTING);
                    // Passing a non-null exception means a failure inside handleFault, including
                    // handleFault not being found, lands in the double-fault branch, so recursion
                    // goes at most one level deep; there the status is FAULTING and the close
                    // records FAULTED.
                    executeActivityMethod("handleFault", (Exception)cause);
                }
                else {
                    log.error("Error invoking " + methodName + " on " + target.getClass(), e);
                    closeActivity();
                }
            }
            else {
                // A fault occurred while already handling a fault.
                // Just log it and close it out.
                log.error("Double fault: " + cause, cause);
                closeActivity();
            }
        }
    }
    
    /**
     * No duplicate check; the same context added twice appears twice.
     */
    void addChild(ExecutionContext context) {
        if (children == null) {
            children = new ArrayList<ExecutionContext>();
        }
        children.add(context);
    }
    
    /**
     * activity.initialize runs first; if it throws, the status stays UNINITIALIZED.
     */
    void initialize() {
        activity.initialize();
        status = ExecutionStatus.INITIALIZED;
    }

    public Long getStartedOn() {
        return startedOn;
    }

    public Long getEndedOn() {
        return endedOn;
    }
    
    /**
     * getDeclaredMethod also finds non-public methods, and the walk goes up superclasses only, so
     * a subclass declaration shadows its parent's and methods declared only on interfaces are
     * never found. Returns null when no class in the chain matches.
     */
    private Method findMethod(Class<?> clazz, String name, Class<?>... argumentTypes) {
        Method result = null;
        
        try {
            result = clazz.getDeclaredMethod(name, argumentTypes);
        }
        catch (NoSuchMethodException | SecurityException e) {
            // result will remain null, recursively try the super
        }
        
        if (result == null) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) {
                result = findMethod(superClass, name, argumentTypes);
            }
        }
        
        return result;
    }

    @Override
    public String getWarningMessage() {
        return this.warningMessage;
    }
    
    @Override
    public void setWarningMessage(String warningMessage) {
        // Null or empty messages are ignored without counting; each other call replaces the stored
        // message and adds one warning.
        if (StringUtil.isEmpty(warningMessage)) {
            return;
        }
        
        this.warningMessage = warningMessage;
        incrementWarningCount(1);
    }

    @Override
    public int getWarningCount() {
        return this.warningCount;
    }
    
    @Override
    public void incrementWarningCount(int addCount) {
        // Zero is ignored; other amounts, negative ones included, change this count and are passed
        // to the workflow so its count reflects them too.
        if (addCount == 0) {
            return;
        }

        this.warningCount += addCount;
        
        getWorkflow().incrementWarningCount(addCount);
    }
}
