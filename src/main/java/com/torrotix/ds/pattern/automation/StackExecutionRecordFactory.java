/*
 * Reads and writes StackExecutionRecord rows through Hibernate: it creates records, loads one by
 * id, bulk-deletes records by application process request, and picks the next record for the
 * background poller. deleteEnabled is a SessionLocal flag that records whether any record exists
 * at all. Deletes skip their query when it is false, and createStackExecutionRecord sets it to
 * true.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class StackExecutionRecordFactory extends DatabaseFactory {
    /**
     * Minimum time between updates to the same record.
     */
    private static final long MIN_RECORD_UPDATE_INTERVAL_MS = 3_000L;

    private static final Logger log = Logger.getLogger(StackExecutionRecordFactory.class);

    /**
     * When no value has been set, its value comes from DeleteEnabled.initialValue, which runs an
     * existence query.
     */
    final SessionLocal<Boolean> deleteEnabled;

    static class DeleteEnabled extends SessionLocal<Boolean> {

        public DeleteEnabled(TxManagerReference ref) {
            super(ref);
        }

        @Override
        protected Boolean initialValue() {
            // setMaxResults(1) limits the check to one row, and the value is true if any record
            // row exists.
            Query<?> q = getTxManager().getSession().createQuery("select 1 from StackExecutionRecord")
                    .setMaxResults(1);
            return q.uniqueResultOptional().isPresent();
        }
    }

    public StackExecutionRecordFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        this(securityResourceFactory, teamFactory, new DeleteEnabled(UDTxManagerReference.INSTANCE));
    }

    protected StackExecutionRecordFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
            SessionLocal<Boolean> deleteEnabled) {
        super(securityResourceFactory, teamFactory);
        this.deleteEnabled = deleteEnabled;
        // This check runs after the assignment, but a null argument still makes the constructor
        // throw.
        Objects.requireNonNull(deleteEnabled);
    }

    public StackExecutionRecord createStackExecutionRecord(ApplicationProcessRequest applicationProcessRequest,
            Continuation continuation, String stackId, PatternIntegrationProvider provider) {
        StackExecutionRecord result = new StackExecutionRecord(applicationProcessRequest, continuation, stackId,
                provider);
        getSession().save(result);

        // a record now exists, so deletes must no longer be skipped
        deleteEnabled.set(Boolean.TRUE);

        return result;
    }

    public StackExecutionRecord getStackExecutionRecord(UUID id) {
        return getSession().get(StackExecutionRecord.class, id);
    }

    public int deleteRecordsForApplicationProcessRequests(List<UUID> ids) {
        // skip the delete when no records have been created
        if (!deleteEnabled.get()) {
            return 0;
        }

        // The query is built once and re-bound for each chunk of ids; count adds up the rows
        // deleted by each chunk, for example 3 + 2 gives 5.
        Query<?> q = getSession().createQuery("delete from StackExecutionRecord where applicationProcessRequest.id in ( :processRequestIds )");
        int count = 0;

        for (List<UUID> chunk : ChunkUtil.chunkInClause(ids)) {
            q.setParameterList("processRequestIds", chunk);
            count += q.executeUpdate();
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Deleted %d StackExecutionRecord(s) for %d application process requests", count,
                    ids.size()));
        }

        return count;
    }

    public StackExecutionRecord getNextRecordToUpdate() {
        Criteria criteria = getSession().createCriteria(StackExecutionRecord.class);
        criteria.add(Restrictions.isNull("result"));
        // Selects the unfinished record updated least recently. For example, with now at 10000 the
        // cutoff is 7000, so a record updated at 6000 qualifies and one updated at 8000 does not.
        criteria.add(Restrictions.lt("lastUpdated", System.currentTimeMillis() - MIN_RECORD_UPDATE_INTERVAL_MS));
        criteria.addOrder(Order.asc("lastUpdated"));
        criteria.setMaxResults(1);

        StackExecutionRecord result = null;
        List<StackExecutionRecord> criteriaResult = criteria.list();
        // Returns null when no record is due.
        if (criteriaResult.size() == 1) {
            result = criteriaResult.get(0);
        }

        return result;
    }

    /**
     * Checks whether any unfinished record exists; startService uses this to decide whether to
     * start the poller thread.
     */
    public boolean hasRecordsToUpdate() {
        Query<?> q = getSession().createQuery("select 1 from StackExecutionRecord where result is null")
                .setMaxResults(1);
        return q.uniqueResultOptional().isPresent();
    }
}
