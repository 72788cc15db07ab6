/*
 * Holds the queries used by the VC compression upgrade: the completion flag stored in
 * vc_update_tracking under its own key, and batches of persistent records that have data but no
 * compressed data yet. Every query uses the inherited session, so calls run inside whatever
 * transaction the caller has open.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

public class VCCompressionUpgradeFactory extends DatabaseFactory {

    private static final String UPGRADER_KEY = "VCCompressedData";

    public VCCompressionUpgradeFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }
    
    public boolean isUpgraderCompleted() {
        NativeQuery<?> query = getSession()
                .createNativeQuery("SELECT completed " +
                                   "FROM {h-schema}vc_update_tracking " +
                                   "WHERE update_name = :key " +
                                   "AND completed = 'Y'");
        query.addScalar("completed", StringType.INSTANCE);
        query.setParameter("key", UPGRADER_KEY);
        
        return query.uniqueResult() != null;
    }

    /**
     * Keyset paging: records are ordered by id, and when lastId is given only ids greater than it
     * are returned, so each call continues after the previous batch. A null lastId starts from the
     * lowest id. For example, a batch ending at id X leads the next call to pass X and get only
     * ids above X.
     */
    public List<PersistentRecord> getBatchOfUncompressedVCRecords(String lastId, int batchSize) {
        String whereClause  = "data is not null and compressedData is null";
        if (lastId != null) {
            whereClause = "id > :lastId and " + whereClause;
        }
        Query<PersistentRecord> getNextBatchQuery = getSession().createQuery(
                  "from PersistentRecord "
                + "where " + whereClause + " "
                + "order by id", PersistentRecord.class).setMaxResults(batchSize);
        if(lastId != null){
            // The parameter is bound only when the clause names it, since Hibernate rejects a
            // parameter that is not in the query.
            getNextBatchQuery.setParameter("lastId", lastId, StringType.INSTANCE);
        }
        return getNextBatchQuery.list();
    }
    
    /**
     * The update changes nothing if no tracking row exists for the key.
     */
    public void markUpgraderAsCompleted() {
        NativeQuery<?> query = getSession()
                .createNativeQuery("UPDATE {h-schema}vc_update_tracking "
                + "SET completed = 'Y' WHERE update_name = :key");
        query.setParameter("key", UPGRADER_KEY);
        query.executeUpdate();
    }
}
