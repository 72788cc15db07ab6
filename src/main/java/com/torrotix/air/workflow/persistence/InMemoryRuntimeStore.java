/*
 * Implements the workflow runtime store entirely in memory, and everything is lost on exit.
 * Workflow records and traces share one concurrent map keyed by UUID. Dispatched tasks live in
 * DTStore, which indexes them both by task id and by workflow id. The lock-failure checks always
 * return false. The transaction manager's begin does nothing, commit runs queued post-commit work
 * and end runs queued finally work, using per-thread queues. Writes reach the maps as soon as they
 * are made rather than at commit.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WorkflowRuntimeStore that keeps all the data in memory, lost on exit.
 */
public class InMemoryRuntimeStore extends WorkflowRuntimeStore {
    
    /**
     * Holds both WorkflowRecord and WorkflowTrace values. The loaders check the type with
     * instanceof and return null on a mismatch, so passing a trace id to loadWorkflowRecord yields
     * null.
     */
    protected Map<UUID, Object> store = new ConcurrentHashMap<UUID, Object>();
    protected DTStore dtstore = new DTStore();

    /**
     * Keeps two indexes that must agree: w2dt maps a workflow id to its tasks in insertion order,
     * and id2task maps a task id to its task. The DTStore monitor guards both maps, and each list
     * has its own monitor, so count, next and remove can work on a list after the store lock is
     * released.
     */
    static class DTStore {
        Map<UUID, List<DispatchedTask>> w2dt = new HashMap<UUID, List<DispatchedTask>>();
        Map<UUID, DispatchedTask> id2task = new HashMap<UUID, DispatchedTask>();
        
        /**
         * The first task stored for a workflow creates that workflow's list. The list is changed
         * under its own lock because count, next and remove touch it without holding the store
         * lock.
         */
        synchronized void put(DispatchedTask task) {
            UUID wfid = task.getWorkflowId();
            List<DispatchedTask> list = w2dt.get(wfid);
            if (list == null) {
                list = new ArrayList<DispatchedTask>();
                w2dt.put(wfid, list);
            }
            synchronized (list) {
                list.add(task);
            }
            id2task.put(task.getId(), task);
        }
        
        synchronized DispatchedTask get(UUID tid) {
            return id2task.get(tid);
        }
        
        private synchronized DispatchedTask lookupRemove(UUID tid) {
            return id2task.remove(tid);
        }

        private synchronized List<DispatchedTask> lookupRemoveList(UUID wfid) {
            return w2dt.remove(wfid);
        }
        
        private synchronized List<DispatchedTask> lookupList(UUID wfid) {
            return w2dt.get(wfid);
        }
        
        private synchronized void removeEmptyList(UUID wfid) {
            List<DispatchedTask> list = w2dt.get(wfid);
            if (list != null) {
                synchronized (list) {
                    if (list.isEmpty()) {
                        w2dt.remove(wfid);   
                    }
                }
            }            
        }

        /**
         * Takes the store lock in short separate steps rather than for the whole call: unlink the
         * task from id2task, fetch the list, remove the task under the list's lock, then drop the
         * list if it is empty. An unknown task id does nothing.
         */
        void remove(UUID tid) {
            DispatchedTask task = lookupRemove(tid);
            if (task != null) {
                UUID wfid = task.getWorkflowId();
                List<DispatchedTask> list = lookupList(wfid);
                if (list == null) {
                    return;
                }
                boolean remove = false;
                synchronized (list) {
                    list.remove(task);
                    remove = list.isEmpty();
                }
                // removeEmptyList checks emptiness again under both locks, because another thread
                // may add a task between the removal above and this call.
                if (remove) {
                    removeEmptyList(wfid);
                }
            }
        }
        
        /**
         * Detaches the whole list first, then clears each of its tasks from id2task, all under the
         * store lock. An unknown workflow id does nothing.
         */
        synchronized void removeAll(UUID wfid) {
            List<DispatchedTask> list = lookupRemoveList(wfid);
            if (list != null) {
                for (DispatchedTask t : list) {
                    id2task.remove(t.getId());
                }
            }
        }
        
        /**
         * A workflow with no list counts as 0 tasks.
         */
        int count(UUID wfid) {
            List<DispatchedTask> list = lookupList(wfid);
            if (list != null) {
                synchronized (list) {
                    return list.size();
                }
            }
            return 0;
        }
        
        /**
         * Returns the first task in insertion order whose isDispatched is true, or null if there
         * is none. Unlike the database query in WorkflowRuntimeStore, it applies no priority
         * ordering.
         */
        DispatchedTask next(UUID wfid) {
            List<DispatchedTask> list = lookupList(wfid);
            if (list != null) {
                synchronized (list) {
                    for (DispatchedTask task : list) {
                        if (task.isDispatched()) {
                            return task;
                        }
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Per-thread queues filled through InMemoryTransactionManager. Each is created on first use
     * and reset to null by commit or end. Because they are ThreadLocal, work queued on one thread
     * runs only when that same thread calls commit or end.
     */
    protected ThreadLocal<List<Runnable>> postCommitWork = new ThreadLocal<List<Runnable>>();
    protected ThreadLocal<List<Runnable>> finallyWork = new ThreadLocal<List<Runnable>>();
    
    
    public InMemoryRuntimeStore(TxManagerReference txman) {
        super(txman);
    }
    
    
    @Override
    public boolean isCausedByConcurrentModification(Throwable t) {
        return false;
    }


    @Override
    public boolean isDatabaseLockFailure(Throwable t) {
        return false;
    }


    @Override
    public void stop() {
    }


    /**
     * Every call returns a new manager, but all of them share this store's thread-local queues.
     * Work queued through one manager therefore runs when another manager commits on the same
     * thread.
     */
    @Override
    public TransactionManager getTransactionManager() {
        return new InMemoryTransactionManager();
    }
    
    
    @Override
    public WorkflowRecord loadWorkflowRecord(UUID workflowId) {
        Object result = store.get(workflowId);
        if (!(result instanceof WorkflowRecord)) {
            result = null;
        }
        return (WorkflowRecord) result;
    }
    
    
    @Override
    public WorkflowMetadata loadWorkflowMetadata(UUID id) {
        // Metadata is never kept in memory, so this is always null.
        return null;
    }

    
    @Override
    public void storeWorkflowRecord(WorkflowRecord record) {
        store.put(record.getId(), record);
    }

    
    @Override
    public void deleteWorkflowRecord(WorkflowRecord record) {
        store.remove(record.getId());
    }
    
    
    @Override
    public void deleteWorkflowRecordAndWriteTrace(UUID workflowId) {
        // An unknown id does nothing. The trace is put into the same map under trace.getId(),
        // where loadWorkflowTrace and loadExecutingWorkflowTraces can find it.
        WorkflowRecord workflowRecord = (WorkflowRecord) store.get(workflowId);
        if (workflowRecord != null) {
            deleteWorkflowRecord(workflowRecord);
            // The record is already deleted at this point, so an IOException while building the
            // trace is rethrown unchecked after the deletion has taken effect.
            try {
                WorkflowTrace trace = WorkflowTrace.fromWorkflow(workflowRecord.getWorkflow());
                store.put(trace.getId(), trace);
            }
            catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    
    @Override
    public DispatchedTask loadDispatchedTask(UUID taskId) {
        return dtstore.get(taskId);
    }
    
    
    @Override
    public void storeDispatchedTask(DispatchedTask task) {
        dtstore.put(task);
    }
    

    @Override
    public void deleteDispatchedTask(UUID taskId) {
        dtstore.remove(taskId);
    }
    
    
    @Override
    public void deleteAllDispatchedTasks(UUID workflowId) {
        dtstore.removeAll(workflowId);
    }
    
    
    @Override
    public DispatchedTask loadNextDispatchedTask(UUID workflowId) {
        return dtstore.next(workflowId);
    }
    
    
    @Override
    public int loadDispatchedTaskCount(UUID workflowId) {
        return dtstore.count(workflowId);
    }
    
    
    @Override
    public WorkflowTrace loadWorkflowTrace(UUID traceId) {
        Object result = store.get(traceId);
        if (!(result instanceof WorkflowTrace)) {
            result = null;
        }
        return (WorkflowTrace) result;
    }
    
    
    @Override
    public List<WorkflowTrace> loadExecutingWorkflowTraces() {
        List<WorkflowTrace> result = new ArrayList<WorkflowTrace>();
        // Iterating a ConcurrentHashMap key set tolerates concurrent changes; an entry removed
        // mid-scan comes back from get as null and fails the instanceof check. A trace counts as
        // executing when its getResult is null, and workflow records are never included because
        // they are not traces.
        for (UUID key : store.keySet()) {
            Object object = store.get(key);
            if (object instanceof WorkflowTrace) {
                WorkflowTrace trace = (WorkflowTrace) object;
                if (trace.getResult() == null) {
                    result.add(trace);
                }
            }
        }
        return result;
    }
    
    
    @Override
    public List<TraceLoadResult> loadWorkflowTraces(List<UUID> traceIds) {
        List<TraceLoadResult> result = new ArrayList<TraceLoadResult>();
        for (UUID traceId : traceIds) {
            // Missing ids produce notFound results, and this store never produces unloadable
            // results. An empty list gives an empty result.
            WorkflowTrace trace = loadWorkflowTrace(traceId);
            if (trace != null) {
                result.add(TraceLoadResult.found(traceId, trace));
            }
            else {
                result.add(TraceLoadResult.notFound(traceId));
            }
        }
        return result;
    }
    
    
    // ---------------------------------------------------------------------------------
    // TX Manager
    private class InMemoryTransactionManager extends WorkflowRuntimeStore.TransactionManager {
        
        @Override
        public void begin() {
        }

        
        @Override
        public void end() {
            // Takes the finally work, then clears both queues before running it. Post-commit work
            // that was queued but never committed is discarded. A Runnable that queues more work
            // starts a fresh list instead of changing the list being iterated.
            List<Runnable> work = finallyWork.get();
            postCommitWork.set(null);
            finallyWork.set(null);
            if (work != null) {
                for (Runnable r : work) {
                    r.run();
                }
            }
        }

        
        @Override
        public void commit() {
            // Clears the queue before running it, so work queued by a Runnable waits for a later
            // commit. An exception from one Runnable stops the ones after it. Finally work stays
            // queued until end.
            List<Runnable> work = postCommitWork.get();
            postCommitWork.set(null);
            if (work != null) {
                for (Runnable r : work) {
                    r.run();
                }
            }
        }
        
        
        @Override
        public void queuePostCommitWork(Runnable r) {
            // The list is created lazily, so a thread that never queues anything leaves the
            // ThreadLocal null.
            List<Runnable> work = postCommitWork.get();
            if (work == null) {
                work = new ArrayList<Runnable>(); 
                postCommitWork.set(work);
            }
            work.add(r);
        }

        
        @Override
        public void queueFinallyWork(Runnable r) {
            List<Runnable> work = finallyWork.get();
            if (work == null) {
                work = new ArrayList<Runnable>(); 
                finallyWork.set(work);
            }
            work.add(r);
        }
            
    }
}
