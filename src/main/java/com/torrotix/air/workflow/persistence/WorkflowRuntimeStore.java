/*
 * Persists workflow runtime state through Hibernate: workflow records, workflow metadata,
 * dispatched tasks and stored workflow traces. All of it goes through the Session taken from the
 * TxManagerReference. Most methods work in whatever transaction is current, while the three trace
 * loaders begin, commit and end their own. The record and metadata loads take an upgrade lock.
 * isCausedByConcurrentModification and isDatabaseLockFailure classify failures thrown from this
 * work. InMemoryRuntimeStore overrides these methods with a map-based version.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowImpl;
import com.torrotix.air.workflow.WorkflowPerfTracer;
import com.torrotix.air.workflow.WorkflowPerfTracerLookup;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.TraceJSONReader;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.air.workflow.trace.WorkflowTraceRecord;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.PessimisticLockException;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.query.Query;

public class WorkflowRuntimeStore {
    
    private final TxManagerReference txman;
    private final TraceJSONReader traceJsonReader;
    
    
    public WorkflowRuntimeStore(TxManagerReference txman) {
        this(txman, new TraceJSONReader());
    }
    
    
    WorkflowRuntimeStore(TxManagerReference txman, TraceJSONReader traceJsonReader) {
        this.txman = txman;
        // Both dependencies are required, and a null for either throws NullPointerException from
        // the constructor.
        Objects.requireNonNull(txman);
        this.traceJsonReader = traceJsonReader;
        Objects.requireNonNull(traceJsonReader);
    }

    
    /** Returns true if the throwable is a stale-state (concurrent modification) failure. */
    public boolean isCausedByConcurrentModification(Throwable t) {
        // Hibernate raises StaleStateException when a version check fails or an update or delete
        // finds no matching row. Only t itself is tested, not its causes.
        return t instanceof StaleStateException;
    }
    
    
    public void stop() {
        txman.close();
    }
    
    
    /**
     * Returns true if the throwable is some DB lock exception, or was caused by a transient DB2 error
     */
    public boolean isDatabaseLockFailure(Throwable t) {
        // The two Hibernate lock exceptions are matched only on t itself, while the DB2 check
        // below walks the whole cause chain.
        if (t instanceof LockAcquisitionException) {
            return true;
        }
        else if (t instanceof PessimisticLockException) {
            return true;
        }
        else if (isTransientDb2Error(t)) {
            return true;
        }
        return false;
    }
    
    
    private boolean isTransientDb2Error(Throwable t) {
        // Walks from t through getCause, and the first SQLException found decides the result. Any
        // other error code returns false at once, without looking at deeper SQLExceptions. For
        // example, a wrapper whose cause has code -911 gives true, but one whose cause has code 0
        // gives false even if that cause wraps code -913.
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x instanceof SQLException) {
                SQLException sx = (SQLException) x;
                int code = sx.getErrorCode();
                switch (code) {
                case -913: // 57033 - 913 - Java Embedded SQL - RDBMS failed unit of work due to deadlock
                    return true;
                case -911: // 40001 - 911 - Java Embedded SQL - current unit of work rolled back due to deadlock or timeout
                    return true;
                case -904: // 57011 - Java Embedded SQL - Resource unavailable
                    return true;
                default:
                    return false;
                }
            }
        }
        return false;
    }
    
    
    // TX Manager
    public class TransactionManager {
        
        public void begin() {
            txman.begin();
        }
        
        public void end() {
            txman.end();
        }
        
        public void commit() {
            txman.commit();
        }
        
        public void queuePostCommitWork(Runnable r) {
            txman.queuePostCommitWork(r);
        }

        public void queueFinallyWork(Runnable r) {
            txman.queueFinallyWork(r);
        }
    }
    
    
    /**
     * A new instance per call, holding no state of its own.
     */
    public TransactionManager getTransactionManager() {
        return new TransactionManager();
    }


    public WorkflowRecord loadWorkflowRecord(UUID id) {
        WorkflowPerfTracer tracer = WorkflowPerfTracerLookup.get();
        tracer.willLoadWorkflow(id);
        // LockOptions.UPGRADE asks for a pessimistic row lock held until the transaction ends. The
        // result is null for an unknown id. If get throws, didLoadWorkflow is never called.
        WorkflowRecord record = getSession().get(
                WorkflowRecord.class, 
                id,
                LockOptions.UPGRADE);
        tracer.didLoadWorkflow(id);
        return record;
    }
    
    
    public WorkflowMetadata loadWorkflowMetadata(UUID id) {
        // Same upgrade lock as loadWorkflowRecord but without tracer calls; null for an unknown
        // id.
        WorkflowMetadata record = getSession().get(
                WorkflowMetadata.class, 
                id,
                LockOptions.UPGRADE);
        return record;
    }

    
    public void storeWorkflowRecord(WorkflowRecord record) {
        storeWorkflowRecordWithSession(getSession(), record);
    }


    /**
     * Lets a caller supply its own session; storeWorkflowRecord passes the current one.
     */
    public void storeWorkflowRecordWithSession(Session session, WorkflowRecord record) {
        session.persist(record);
    }


    public void deleteWorkflowRecord(WorkflowRecord record) {
        Session session = getSession();
        session.delete(record);
    }
    
    
    public void deleteWorkflowRecordAndWriteTrace(UUID id) {
        Session session = getSession();
        // Going through loadWorkflowRecord takes the upgrade lock and reports to the perf tracer.
        // An unknown id does nothing.
        WorkflowRecord record = loadWorkflowRecord(id);
        if (record != null) {
            try {
                WorkflowTrace trace = WorkflowTrace.fromWorkflow(record.getWorkflow());
                // The trace record is persisted before the workflow record is deleted. flush then
                // sends both statements now, so database errors surface inside this call rather
                // than at commit.
                session.persist(new WorkflowTraceRecord(trace));
                session.delete(record);
                session.flush();
            }
            catch (IOException e) {
                throw new RuntimeException("Failed to delete workflow record or write trace", e);
            }
        }
    }


    public DispatchedTask loadDispatchedTask(UUID taskId) {
        // A plain get with no lock, unlike the workflow record load.
        return getSession().get(DispatchedTask.class, taskId);
    }


    public void storeDispatchedTask(DispatchedTask task) {
        getSession().persist(task);
    }


    public void deleteDispatchedTask(UUID id) {
        // Loads the task first, so an unknown id is a no-op instead of an error.
        DispatchedTask record = loadDispatchedTask(id);
        if (record != null) {
            getSession().delete(record);
        }
    }
    
    
    public void deleteAllDispatchedTasks(UUID workflowId) {
        // A bulk HQL delete runs directly against the database and does not update task objects
        // already loaded into the session.
        Query<?> query = getSession().createQuery("delete DispatchedTask where workflowId = :workflowId");
        query.setParameter("workflowId", workflowId);
        query.executeUpdate();
    }
    
    
    public DispatchedTask loadNextDispatchedTask(UUID workflowId) {
        // Selects dispatched tasks of this workflow, highest priority first, limited to one row.
        // Among equal priorities the row chosen is up to the database. The result is null when
        // none match.
        Criteria criteria = getSession().createCriteria(DispatchedTask.class);
        criteria.add(Restrictions.eq("dispatched", true));
        criteria.add(Restrictions.eq("workflowId", workflowId));
        criteria.addOrder(Order.desc("priority"));
        criteria.setMaxResults(1);
        return (DispatchedTask) criteria.uniqueResult();
    }
    
    
    public int loadDispatchedTaskCount(UUID workflowId) {
        Criteria criteria = getSession().createCriteria(DispatchedTask.class);
        criteria.add(Restrictions.eq("dispatched", true));
        criteria.add(Restrictions.eq("workflowId", workflowId));
        criteria.setProjection(Projections.rowCount());
        // A row-count projection returns a Number (a Long in Hibernate), narrowed here to int.
        return ((Number) criteria.uniqueResult()).intValue();
    }
    
    
    /** 
     * Returns a workflow trace by loading the workflow or its (previously) stored workflow trace.
     * @param id the corresponding workflow id
     * @return the trace, or null if neither the workflow nor a stored trace exists.
     */
    public WorkflowTrace loadWorkflowTrace(UUID id) {
        WorkflowTrace result = null;
        // Opens its own transaction. commit sits inside the try, so an exception skips commit
        // while end still runs.
        txman.begin();
        try {
            // The live workflow record is tried first, without a lock. Only when it is absent is a
            // stored trace record read under the same id.
            WorkflowRecord record = getSession().get(WorkflowRecord.class, id);
            if (record != null) {
                try {
                    // attempt to build the trace from the actual workflow. may throw if hydration fails.
                    result = WorkflowTrace.fromWorkflow(record.getWorkflow());
                }
                catch (IOException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            else {
                WorkflowTraceRecord traceRecord = getSession().get(WorkflowTraceRecord.class, id);
                if (traceRecord != null) {
                    result = traceRecord.getWorkflowTrace(traceJsonReader);
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }
    
    
    public List<WorkflowTrace> loadExecutingWorkflowTraces() {
        List<WorkflowTrace> result = new ArrayList<WorkflowTrace>();
        txman.begin();
        try {
            Criteria criteria = getSession().createCriteria(WorkflowRecord.class);
            // Loads and deserializes every workflow record, so the cost grows with the table. One
            // IOException aborts the whole call, and only workflows whose status is EXECUTING
            // produce traces.
            for (Object o : criteria.list()) {
                WorkflowRecord record = (WorkflowRecord) o;
                WorkflowImpl workflow = null;
                try {
                    workflow = record.getWorkflow();
                }
                catch (IOException e) {
                    throw new RuntimeException("Failed to restore a workflow", e);
                }
                if (workflow.getExecutionStatus() == ExecutionStatus.EXECUTING) {
                    WorkflowTrace trace = WorkflowTrace.fromWorkflow(workflow);
                    result.add(trace);
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }
    

    public List<TraceLoadResult> loadWorkflowTraces(List<UUID> traceIds) {
        List<TraceLoadResult> results = new ArrayList<TraceLoadResult>();
        // An empty input returns at once, without starting a transaction.
        if (traceIds.isEmpty()) {
            return results;
        }
        txman.begin();
        try {
            Set<UUID> found = new HashSet<UUID>();
            // One query is reused for every chunk, with its parameter rebound each time. Results
            // are grouped per chunk: loaded ids come first in query order, then not-found ids in
            // input order. For example, chunk [a, b, c] with only b stored gives found b, notFound
            // a, notFound c.
            Query<WorkflowTraceRecord> q = getSession().createQuery(
                    "from WorkflowTraceRecord where id in (:chunk)", 
                    WorkflowTraceRecord.class);
            for (List<UUID> chunk : ChunkUtil.chunkInClause(traceIds)) {
                // load the traces
                q.setParameter("chunk", chunk);
                for (WorkflowTraceRecord record : q.list()) {
                    // we found traces 
                    UUID id = record.getId();
                    // The id is recorded even if deserializing fails below, so an unloadable trace
                    // is not also reported as not found.
                    found.add(id); // record the id's we found
                    try {
                        results.add(TraceLoadResult.found(id, record.getWorkflowTrace(traceJsonReader)));
                    }
                    catch (Throwable e) {
                        // Catching Throwable turns any deserialization failure, including Errors,
                        // into an unloadable result for that id, and the rest of the batch keeps
                        // loading.
                        results.add(TraceLoadResult.unloadable(id, e));
                    }
                }
                
                // add a not-found result for all the traces we didn't load
                for (UUID id : chunk) {
                    // Scanning a chunk stops at its first null entry, so ids after it in that
                    // chunk get no notFound result.
                    if (id == null) {
                        break; // done
                    }
                    if (!found.contains(id)) {
                        results.add(TraceLoadResult.notFound(id));
                    }
                }
                // Found ids only matter within their own chunk, so the set is emptied before the
                // next chunk.
                found.clear();
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        return results;
    }

    
    
    protected Session getSession() {
        // Every database method here reaches Hibernate through this call, so the session is
        // whatever txman currently holds.
        return txman.getSession();
    }
}
