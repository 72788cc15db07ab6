/*
 * Reads and writes HistoryCleanupRecord rows through the session from DatabaseFactory, while
 * callers open and commit the transaction. Creation saves a new record. The update and finish
 * methods reload the record by id, change one field and save it again.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Order;

public class HistoryCleanupRecordFactory extends DatabaseFactory {
    private static final Logger log = Logger.getLogger(HistoryCleanupRecordFactory.class);
    
    public HistoryCleanupRecordFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Returns null instead of throwing when getEntityForId rejects the id with
     * IllegalArgumentException; the error is logged only when debug logging is on.
     */
    public HistoryCleanupRecord getHistoryCleanupRecord(UUID recordId) {
        HistoryCleanupRecord historyCleanupRecord;
        
        try {
            historyCleanupRecord = getEntityForId(HistoryCleanupRecord.class, recordId, "historyCleanupRecord");
        }
        catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.error("Could not find history cleanup record " + recordId.toString(), e);
            }
            historyCleanupRecord = null;
        }
        return historyCleanupRecord;
    }

    /**
     * Returns the newest record by start time, limited to one row; uniqueResult gives null when
     * the table is empty.
     */
    public HistoryCleanupRecord getLatestHistoryCleanupRecord() {
        return (HistoryCleanupRecord) getSession().createCriteria(HistoryCleanupRecord.class)
                .addOrder(Order.desc("dateCleanupStarted"))
                .setMaxResults(1)
                .uniqueResult();
    }

    public HistoryCleanupRecord createHistoryCleanupRecord(int totalDeploymentsForCleanup) {
        HistoryCleanupRecord historyCleanupRecord = new HistoryCleanupRecord(totalDeploymentsForCleanup);
        
        getSession().save(historyCleanupRecord);
        
        return historyCleanupRecord;
    }

    /**
     * Expects recordId to name a stored record, since the looked-up record is used directly. The
     * given count replaces the stored one rather than adding to it.
     */
    public HistoryCleanupRecord updateDeploymentsDeleted(UUID recordId, int deploymentsDeleted) {
        HistoryCleanupRecord historyCleanupRecord = getHistoryCleanupRecord(recordId);
        
        historyCleanupRecord.setDeploymentsDeleted(deploymentsDeleted);
        
        getSession().save(historyCleanupRecord);
        
        return historyCleanupRecord;
    }

    /**
     * Stamps the current time as the finish, with the same expectation that recordId names a
     * stored record.
     */
    public void setCleanupFinished(UUID recordId) {
        HistoryCleanupRecord historyCleanupRecord = getHistoryCleanupRecord(recordId);
        historyCleanupRecord.setCleanupFinished(System.currentTimeMillis());
        getSession().save(historyCleanupRecord);
    }

    /**
     * Unlike the update methods, this one ignores a missing record.
     */
    public void deleteHistoryCleanupRecord(UUID recordId) {
        HistoryCleanupRecord historyCleanupRecord = getHistoryCleanupRecord(recordId);
        
        if (historyCleanupRecord != null) {
            deleteHistoryCleanupRecord(historyCleanupRecord);
        }
    }
    
    public void deleteHistoryCleanupRecord(HistoryCleanupRecord historyCleanupRecord) {
        getSession().delete(historyCleanupRecord);
    }
}
