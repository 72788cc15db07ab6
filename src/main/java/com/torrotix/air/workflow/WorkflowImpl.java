/*
 * Holds the serializable state of one workflow run: its id, root execution context, a map of other
 * contexts by id, a pause flag, completion listeners, a tick counter and a warning count.
 * Package-private methods let collaborators register contexts, tick the clock, queue transaction
 * work and signal completion, which then fans out to the listeners. The store and runtime are
 * transient, so after deserialization reinitTransients must be called before anything that uses
 * them. Pre-commit work is held until serialization and runs just before the fields are written.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WorkflowImpl
        implements Workflow, Serializable {

    private static final long serialVersionUID = 0;
    private static final Logger log = Logger.getLogger(WorkflowImpl.class);

    private UUID id;
    private ExecutionContext context;
    private boolean paused;
    private List<WorkflowEventListener> eventListeners;
    private Map<UUID, ExecutionContext> id2context;
    /**
     * Logical clock advanced by tick. It is not transient, so its value is serialized with the
     * workflow and numbering continues after a reload.
     */
    private long clock;
    private int warningCount = 0;
    
    
    /*
     * Transient data below.
     */
    private transient WorkflowRuntimeStore store;
    private transient WorkflowRuntime runtime;

    private transient List<Runnable> preWriteWork;

    public WorkflowImpl(Activity activity, Properties props, Map<String,Serializable> runtimeData, 
            WorkflowRuntimeStore store, WorkflowRuntime runtime) {
        this.id = IDGenerator.createID();
        // The map and the transients are set up before the root context is built, because the
        // ExecutionContext constructor is handed this partly built workflow.
        this.id2context = new HashMap<UUID, ExecutionContext>();
        reinitTransients(store, runtime);
        this.context = new ExecutionContext(this, null, activity);
        
        if(props != null) {
            // Push the properties into the context as runtime properties before it is initialized.
            for(Map.Entry<Object, Object> e:props.entrySet()) {
                String key = e.getKey().toString();
                String value = e.getValue().toString();
                
                context.setRuntimeProperty(key, value);
            }
        }
        
        if(runtimeData != null) {
            for(String name:runtimeData.keySet()) {
                context.setRuntimeDataEntry(name, runtimeData.get(name));
            }
        }
        
        this.context.initialize();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    @Override
    public void cancel() {
        if (log.isDebugEnabled()) {
            log.debug("Canceling root ExecutionContext " + this.context.getId());
        }
        // Cancels the root activity, then calls resume so that a paused workflow is unpaused.
        // Resume only clears the flag while the root result is still NONE.
        this.context.cancelActivity();
        resume();
    }

    @Override
    public ExecutionResult getExecutionResult() {
        return this.context.getExecutionResult();
    }

    @Override
    public ExecutionStatus getExecutionStatus() {
        return this.context.getExecutionStatus();
    }

    @Override
    public UUID getId() {
        return this.id;
    }
    
    @Override
    public UUID getTraceId() {
        // The trace id is the workflow id itself, so getId and getTraceId return the same UUID.
        return this.id;
    }

    @Override
    public boolean isCompleted() {
        return getExecutionStatus() == ExecutionStatus.CLOSED;
    }

    @Override
    public void pause() {
        // Pause and resume only change the flag while the root result is NONE. Once a result is
        // set, the flag keeps its last value.
        if (this.context.getExecutionResult().equals(ExecutionResult.NONE)) {
            this.paused = true;
        }
    }

    @Override
    public void resume() {
        if (this.context.getExecutionResult().equals(ExecutionResult.NONE)) {
            this.paused = false;
        }
    }

    @Override
    public void start() {
        if (log.isDebugEnabled()) {
            log.debug("Executing root ExecutionContext " + this.context.getId());
        }
        this.context.executeActivity();
        
    }

    @Override
    public void addWorkflowEventListener(WorkflowEventListener l) {
        if (this.eventListeners == null) {
            this.eventListeners = new ArrayList<WorkflowEventListener>();
        }
        this.eventListeners.add(l);
        l.setWorkflow(this);
    }

    long tick() {
        // Post-increment returns the current value and then advances it, so a fresh workflow
        // yields 0, then 1, then 2, and so on.
        return this.clock++;
    }

    /**
     * Notifies each listener in registration order with an EventObject whose source is this
     * workflow.
     */
    void completed() {
        if (log.isDebugEnabled()) {
            log.debug("Workflow " + this.id + " completed.");
        }

        EventObject e = new EventObject(this);

        if (this.eventListeners != null) {
            for (WorkflowEventListener it : this.eventListeners) {
                try {
                    it.onCompleted(e);
                }
                catch (Exception ex) {
                    // Be sane about logging, try and log something that the user would recognize.
                    TxManager txMan = UDTxManagerLookup.get();
                    // A failing listener does not stop the loop. Instead, a transaction is forced
                    // open only to look up the process request, so the error log can name it. If
                    // no request is found, the log falls back to a generic label.
                    txMan.forceBegin();
                    String identifier = "unknown process request";
                    try {
                        AbstractEntity<UUID> request = FactoryLookup.getWorkflowFactory().getWorkflowProcessRequest(getId());
                        if (request != null)
                            identifier = request.getClass().getSimpleName() + "#" + request.getId();
                        txMan.commit();
                    }
                    catch (Exception lookupEx) {
                        // The lookup failed, so the generic label is kept.
                        log.debug("Process request lookup failed for workflow " + getId(), lookupEx);
                    }
                    finally {
                        // forceEnd sits in finally so that the forced transaction is closed even
                        // when the lookup throws.
                        txMan.forceEnd();
                    }
                    log.error("Error encountered in a WorkflowEventListener execution for " + identifier, ex);
                }
            }
        }
    }

    void addContext(ExecutionContext c) {
        this.id2context.put(c.getId(), c);
    }

    void addDispatchedTask(DispatchedTask t) {
        // The store is read once into a local. When the transient store is absent, as after
        // deserialization and before reinitTransients, the task is not stored.
        WorkflowRuntimeStore store = this.store;
        if (store != null) {
            store.storeDispatchedTask(t);
        }
    }

    Activity getRootActivity() {
        return this.context.getActivity();
    }

    ExecutionContext lookupContext(UUID contextId) {
        // The root context is matched directly rather than through the map. An id that matches
        // neither the root nor the map yields null.
        if (this.context.getId().equals(contextId)) {
            return this.context;
        }
        return this.id2context.get(contextId);
    }

    @Override
    public boolean isPaused() {
        return this.paused;
    }
    
    @Override
    public ExecutionContext getRootExecutionContext() {
        return this.context;
    }

    void setRootExecutionContext(ExecutionContext rootExecutionContext) {
        this.context = rootExecutionContext;
    }

    List<WorkflowEventListener> getEventListeners() {
        return this.eventListeners;
    }

    WorkflowRuntime getRuntime() {
        return this.runtime;
    }

    void reinitTransients(WorkflowRuntimeStore store, WorkflowRuntime runtime) {
        // Must be called again after a WorkflowRecord deserializes this object, because both
        // fields are transient and come back null.
        this.store = store;
        this.runtime = runtime;
    }

    void queuePostCommitWork(Runnable r) {
        if (r != null) {
            // Null work is ignored. Otherwise the work goes to the store's transaction manager, so
            // the store must be set.
            this.store.getTransactionManager().queuePostCommitWork(r);
        }
    }
    
    void queuePreCommitWork(Runnable r) {
        if (preWriteWork == null) {
            preWriteWork = new ArrayList<Runnable>();
        }
        // The work is held in a transient list until the next serialization instead of being
        // handed to the transaction manager.
        preWriteWork.add(r);
    }
    
    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream os) throws IOException {
        write(os);
    }

    void write(ObjectOutputStream os) throws IOException {
        // Pending work runs before defaultWriteObject so that any field changes it makes end up in
        // the written bytes. The list is then cleared, so each Runnable runs only once.
        doPreWriteWork();
        os.defaultWriteObject();
    }
    
    private void doPreWriteWork() {
        if (preWriteWork != null) {
            preWriteWork.forEach(Runnable::run);
            preWriteWork.clear();
        }
    }

    void queueFinallyWork(Runnable r) {
        if (r != null) {
            this.store.getTransactionManager().queueFinallyWork(r);
        }
    }

    @Override
    public void incrementWarningCount() {
        warningCount++;
    }

    @Override
    public void incrementWarningCount(int count) {
        // Adds the given amount directly. A negative count lowers the total, and no overflow check
        // is made.
        warningCount += count;
    }

    @Override
    public int getWarningCount() {
        return warningCount;
    }
}
