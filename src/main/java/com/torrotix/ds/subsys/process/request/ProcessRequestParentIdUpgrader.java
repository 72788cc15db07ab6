/*
 * Fills in the parent request columns of process request rows by scanning stored workflow trace
 * records from newest to oldest in batches on one background thread. start creates the lock and
 * submits run, which takes the lock, reads a persisted start time and, unless the upgrade is
 * already done, calls processRecords until a batch comes back short or stop is called. Each batch
 * reads trace JSON, collects child request ids from RunProcessActivity nodes and points those
 * children at the application or component request that owns the trace. The startTime and lastId
 * fields carry the scan position between batches, and startTime is saved as a property value so a
 * restart resumes from it.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.upgrade.BackgroundProcess;
import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.TraceJSONReader;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.air.workflow.trace.WorkflowTraceRecord;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

/**
 * Background upgrader to populate the process request parent ID columns.
 *
 * We populate these values by walking WorkflowTraceRecord -> WorkflowTrace and extracting the
 * "RunProcessActivity.childRequestId" values from the JSON data stored with the trace record.
 */
public class ProcessRequestParentIdUpgrader implements BackgroundProcess {
    private static final Logger log = Logger.getLogger(ProcessRequestParentIdUpgrader.class);

    private static final String UPGRADE_NAME = "Generic ProcessRequest parent reference upgrade";
    /**
     * Name of the PropValue row holding the persisted startTime; when the row is absent the
     * upgrade counts as done.
     */
    private static final String UPGRADE_DATE_PROP_NAME = "generic.request.parent.upgrade.startdate";
    /**
     * Bound as lastId until a record has been processed, so before that the id tie-break in
     * getNextBatch compares against the highest possible id.
     */
    private static final String MAX_UUID = "ffffffff-ffff-ffff-ffff-ffffffffffff";
    /**
     * Records per transaction; a batch returning fewer than this ends the upgrade.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Written by stop from another thread and read by the run loop, hence volatile; processRecords
     * also sets it when a batch comes back short.
     */
    private volatile boolean finished;

    private TxManager txMan;
    private UpgraderLockingSupport locker;
    private ExecutorService executor;
    /**
     * Handle of the submitted run task, kept so stop can cancel it; null until start has been
     * called.
     */
    private Future<?> upgradeTask;
    private TraceJSONReader traceJsonReader;

    /**
     * Last UUID value that was processed previously
     */
    private String lastId;

    /**
     * Our query start time. We only need to ask about records that have a start time <= our
     * query start time. Each time we make a request, we track the earliest start time of the
     * traces we process. When we go to persist the progress of our upgrade, we set our query
     * start time to that of the earliest record that was processed.
     */
    private long startTime;

    public ProcessRequestParentIdUpgrader(UpgraderLockingSupport locker) {
        // Uses the shared transaction manager and a single daemon thread, so this executor runs at
        // most one task at a time and its thread does not keep the JVM alive.
        this(
            locker,
            UDTxManagerLookup.get(),
            Executors.newSingleThreadExecutor(new NamedThreadFactory(
                    ProcessRequestParentIdUpgrader.class.getSimpleName(), NamedThreadFactory.ThreadMode.DAEMON)),
            new TraceJSONReader());
    }

    protected ProcessRequestParentIdUpgrader(
            UpgraderLockingSupport locker,
            TxManager txMan,
            ExecutorService executor,
            TraceJSONReader traceJsonReader) {
        // Rejects null collaborators up front instead of failing later on the worker thread.
        this.txMan = Objects.requireNonNull(txMan);
        this.locker = Objects.requireNonNull(locker);
        this.executor = Objects.requireNonNull(executor);
        this.traceJsonReader = Objects.requireNonNull(traceJsonReader);
    }

    @Override
    public void start() {
        // The lock is created on the calling thread before run is queued, because run begins by
        // taking it.
        locker.createLock();
        upgradeTask = executor.submit(this::run);
    }

    protected void run() {
        try {
            // The stored start time is read and advanced only while this lock is held, and the
            // finally block releases it whatever happens inside.
            locker.lock();
            try {
                if (!isUpgraderCompleted()) {
                    int recordsUpgraded = 0;
                    log.info(UPGRADE_NAME + " starting.");
                    // Each pass commits one batch; the loop ends when processRecords sets finished
                    // after a short batch or stop sets it. Example: 250 pending records give
                    // batches of 100, 100 and 50, and the third batch sets finished.
                    while (!finished) {
                        recordsUpgraded += processRecords(BATCH_SIZE);
                    }
                    log.info(String.format("%s finished - %d records examined.", UPGRADE_NAME, recordsUpgraded));
                } else {
                    log.info(UPGRADE_NAME + " has already completed.");
                }
            } finally {
                locker.unlock();
            }
        } catch (InterruptedException e) {
            log.error(UPGRADE_NAME + " interrupted.", e);
            // Restores the interrupt flag so the executor thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error(UPGRADE_NAME + " failed.",  e);
        }
    }

    @Override
    public void stop() {
        // Setting finished first stops the loop after the current batch, even if the interrupt
        // from cancel is never acted on.
        finished = true;
        if (upgradeTask != null) {
            // cancel(true) interrupts the worker thread if run is in progress.
            upgradeTask.cancel(true);
        }
    }

    @Override
    public void awaitShutdown(long timeout) throws InterruptedException {
        // Stops the run if it has not already ended, then gives the executor up to timeout
        // milliseconds to finish before forcing it down.
        if (!finished) {
            stop();
        }
        executor.shutdown();
        if (!executor.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
            executor.shutdownNow();
        }
    }

    /**
     * Load our existing start time from the database, and initialize our startTime field with the
     * data that we found.
     */
    boolean isUpgraderCompleted() {
        boolean isUpgraderCompleted;

        // Runs in its own forced transaction, so the read does not depend on any session of the
        // caller.
        txMan.forceBegin();
        try {
            // Loads the field as a side effect, so the first getNextBatch starts from the
            // persisted position; a stored 0, or no stored row, counts as completed.
            startTime = loadStartTimeFromDb(txMan.getSession());
            isUpgraderCompleted = startTime == 0L;
        } catch (Exception e) {
            log.error("Failed to determine if upgrader is complete.", e);
            // A read or parse failure is treated as completed, so run logs that and skips the
            // upgrade instead of scanning without a valid start point.
            isUpgraderCompleted = true;
        } finally {
            txMan.forceEnd();
        }

        return isUpgraderCompleted;
    }

    /**
     * Process the next batchSize records, continuing with records that are older (by start time)
     * than the most recently processed item.
     *
     * @return the number of records handled
     */
    int processRecords(int batchSize) {
        txMan.forceBegin();
        try {
            Session session = txMan.getSession();

            // Both lookups are built once per batch and rebound for each record; setMaxResults(1)
            // keeps uniqueResultOptional from failing when several requests share a trace id.
            Query<UUID> aprIdLookup = session.createQuery("select id from ApplicationProcessRequest where metadata.workflowTraceId = :traceId", UUID.class);
            aprIdLookup.setMaxResults(1);

            Query<UUID> cprIdLookup = session.createQuery("select id from ComponentProcessRequest where metadata.workflowTraceId = :traceId", UUID.class);
            cprIdLookup.setMaxResults(1);

            // Native update executed once per chunk of child ids; it writes all three parent
            // columns, so each matched child gets an application or a component parent and a
            // cleared generic parent column.
            NativeQuery<?> updateProcessRequestParent = session.createNativeQuery(
                    " update {h-schema}rt_process_request set" +
                    "      parent_application_request_id = :parentAprId," +
                    "      parent_component_request_id = :parentCprId," +
                    "      parent_request_id = :parentGenericId" +
                    "  where id in ( :childIds ) ");

            List<Object[]> results = getNextBatch(batchSize, session);
            results.stream().forEach(data -> {
                WorkflowMetadata md = (WorkflowMetadata) data[0];
                WorkflowTraceRecord record = (WorkflowTraceRecord) data[1];

                WorkflowTrace wt = null;
                try {
                    // An unreadable trace is logged and skipped, but the record still advances
                    // lastId and startTime below, so it is not tried again in this run.
                    wt = record.getWorkflowTrace(traceJsonReader);
                } catch (Exception e) {
                    log.warn("Could not load WorkflowTrace for WorkflowTraceRecord " + record.getId(), e);
                }

                if (wt != null) {
                    ActivityTrace root = wt.getRoot();
                    if (root != null) {
                        // Collects childRequestId from every RunProcessActivity under the root and
                        // drops values that UUIDUtil.isUUID rejects, so only UUID strings reach
                        // the update.
                        List<String> childIds = root.getDescendantsWithClass(RunProcessActivity.class).stream()
                                .map(t -> t.getPropertyValue("childRequestId"))
                                .filter(UUIDUtil::isUUID)
                                .collect(Collectors.toList());

                        if (!childIds.isEmpty()) {
                            String aprId = null;
                            String cprId = null;

                            // The application request that owns this trace wins; the component
                            // lookup runs only when none is found, and if neither exists the
                            // children are left unchanged.
                            aprIdLookup.setParameter("traceId", wt.getId());
                            aprId = aprIdLookup.uniqueResultOptional().map(Objects::toString).orElse(null);

                            if (aprId == null) {
                                cprIdLookup.setParameter("traceId", wt.getId());
                                cprId = cprIdLookup.uniqueResultOptional().map(Objects::toString).orElse(null);
                            }

                            if (aprId != null || cprId != null) {
                                // chunkInClause splits the ids into lists for separate IN clauses,
                                // and every parameter is bound again for each chunk before it
                                // executes.
                                for (List<String> chunk : ChunkUtil.chunkInClause(childIds)) {
                                    updateProcessRequestParent.setParameter("parentAprId", aprId, StringType.INSTANCE);
                                    updateProcessRequestParent.setParameter("parentCprId", cprId, StringType.INSTANCE);
                                    updateProcessRequestParent.setParameter("parentGenericId", null, StringType.INSTANCE);
                                    updateProcessRequestParent.setParameterList("childIds", chunk, StringType.INSTANCE);
                                    updateProcessRequestParent.executeUpdate();
                                }
                            }
                        }
                    }
                }

                // If we had to skip over dupe startTime data to get to our next record, this
                // tracks our actual progress through the trace records.
                lastId = record.getId().toString();

                // Point our query window to the startTime of the earliest record we've processed
                // to ensure we don't skip over records.
                startTime = Math.min(startTime, md.getStartTime());
            });

            // A short batch means no older records remain: finished stops the loop, and startTime
            // 0 makes writeStartTimeToDb delete the stored row, which isUpgraderCompleted later
            // reads as done. Example: batch size 100 and 37 results end the upgrade.
            if (results.size() < batchSize) {
                finished = true;
                startTime = 0L;
            }

            // Progress is written in the same transaction as the parent updates, so both commit
            // together or not at all.
            writeStartTimeToDb(session, startTime);
            txMan.commit();
            // Returns the number of trace records examined, not the number of rows updated.
            return results.size();

        } finally {
            // Always ends the forced transaction, whether or not commit was reached.
            txMan.forceEnd();
        }
    }

    private List<Object[]> getNextBatch(int batchSize, Session session) {
        // The query here is designed to give us the trace records in the correct order
        // in the face of extremely large numbers of records joined by equivalent startTime values
        // that fall across batch boundaries. We track the ID of the last record processed and
        // use that to disambiguate ties for startTime.
        Query<Object[]> query = session.createQuery(
                " select md, wt " +
                    " from " +
                    "     WorkflowTraceRecord wt " +
                    "     join WorkflowMetadata md on md.workflowTraceId = wt.id " +
                    " where " +
                    "     ( " +
                    "        md.startTime <= :startTime " +
                    "       and ( " +
                    "            md.startTime < :startTime " +
                    "            or ( md.startTime = :startTime and wt.id < :lastId) " +
                    "        ) " +
                    "     ) " +
                    "    and not exists ( select 1 from ProcessRequest pr where pr.metadata.id = wt.id ) " +
                    " order by md.startTime desc, wt.id desc ",
                Object[].class);

        // Example: three records share startTime 500 with ids a < b < c, and batch size is 2. The
        // first batch returns c then b, leaving startTime 500 and lastId b; the next query admits
        // only records before 500, or at 500 with an id below b, so it returns a first.
        query.setMaxResults(batchSize);
        query.setParameter("startTime", startTime);
        // Until a record has been processed, lastId is null and MAX_UUID is bound instead.
        query.setParameter("lastId", UUIDUtil.fromString(Objects.requireNonNullElse(lastId, MAX_UUID)));
        return query.getResultList();
    }

    /**
     *  Pull our start time value from the database. We track our query start time in the database as it
     *  may take quite a while to fully process all records, and we want to be able to persist our progress
     *  across app restarts.
     */
    long loadStartTimeFromDb(Session session) {
        // Reads the one named value from a fixed property sheet id and parses it as a long; no row
        // gives 0, and a non-numeric value throws NumberFormatException to the caller.
        Query<PropValue> startTimeQuery = session.createQuery(
                "from PropValue where propSheet.id = :propSheet and name = :propName", PropValue.class);
        startTimeQuery.setParameter("propSheet", UUIDUtil.fromString("00000000-0000-0000-0000-000000000001"));
        startTimeQuery.setParameter("propName", UPGRADE_DATE_PROP_NAME);
        startTimeQuery.setMaxResults(1);

        return startTimeQuery.uniqueResultOptional()
                .map(pv -> Long.parseLong(pv.getValue()))
                .orElse(0L);
    }

    /**
     * Update our stored startTime value. If finished processing all records, we clear out this value
     * from the database.
     */
    void writeStartTimeToDb(Session session, long startTime) {
        Query<?> updateStartTimeQuery;

        // A positive time updates the existing row in place, while zero or below deletes it;
        // neither branch inserts a row.
        if (startTime > 0) {
            updateStartTimeQuery = session.createQuery(
                    " update PropValue set" +
                    "      value = :startTime" +
                    "  where" +
                    "      propSheet.id = :propSheet" +
                    "      and name = :propName ");

            updateStartTimeQuery.setParameter("startTime", String.valueOf(startTime));
        } else {
            updateStartTimeQuery = session.createQuery(
                    "delete PropValue where propSheet.id = :propSheet and name = :propName");
        }

        // Both branches address the row by the same fixed sheet id and name that
        // loadStartTimeFromDb reads.
        updateStartTimeQuery.setParameter("propSheet", UUIDUtil.fromString("00000000-0000-0000-0000-000000000001"));
        updateStartTimeQuery.setParameter("propName", UPGRADE_DATE_PROP_NAME);
        updateStartTimeQuery.executeUpdate();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Package-level setter that lets code in this package preset the loop flag that run checks.
     */
    void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Replaces the value that isUpgraderCompleted would otherwise load; getNextBatch binds it on
     * its next call.
     */
    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
