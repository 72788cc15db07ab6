/*
 * Database factory that gathers diagnostic data through the current Hibernate session. It provides
 * a row count for every mapped entity, the longest-running and the most recent request audit
 * entries, and a bounded database latency run. All work goes through getSession() from
 * DatabaseFactory, so it runs in whatever session that supplies.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.EntityType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.query.Query;

public class DiagnosticFactory extends DatabaseFactory {
    private static final Logger log = Logger.getLogger(DiagnosticFactory.class);

    public DiagnosticFactory(SecurityResourceFactory securityResourceFactory,
                             TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Counts rows for every entity in the Hibernate metamodel with a criteria count query. Results
     * are returned as JSON objects sorted by row count.
     */
    public JSONArray getRecordCounts() {
        JSONArray result = new JSONArray();
        List<JSONObject> entityDataList = new ArrayList<>();
        Set<EntityType<?>> entities = getSession().getMetamodel().getEntities();
        CriteriaBuilder cb = getSession().getCriteriaBuilder();

        for (EntityType<?> entity : entities) {
            Class<?> entityClass = entity.getJavaType();
            String fullClassName = entityClass.getName();
            String simpleClassName = entityClass.getSimpleName();
            try {
                CriteriaQuery<Long> cq = cb.createQuery(Long.class);
                cq.select(cb.count(cq.from(entityClass)));
                Query<Long> q = getSession().createQuery(cq);
                // Casting to the primitive long throws NullPointerException if uniqueResult
                // returns null, and the catch below logs and skips that entity.
                long rowCount = (long)q.uniqueResult();
                JSONObject entityData = new JSONObject();
                entityData.put("simpleClassName", simpleClassName);
                entityData.put("className", fullClassName);
                entityData.put("rowCount", rowCount);
                // Zero-padded to 20 digits so that string order matches numeric order: 7 becomes
                // 00000000000000000007 and 120 becomes 00000000000000000120, whereas unpadded
                // "120" would sort before "7".
                entityData.put("stringFormattedRowCount", String.format("%020d", rowCount));
                entityDataList.add(entityData);
            }
            catch (Exception e) {
                // One failing entity is logged and left out instead of aborting the whole report.
                log.error("Error getting diagnostics data for " + fullClassName, e);
            }
        }

        Collections.sort(entityDataList, new JSONUtilities.JSONObjectStringComparator("stringFormattedRowCount"));

        for (JSONObject jsonObject : entityDataList) {
            result.put(jsonObject);
        }

        return result;
    }

    public List<RequestAuditEntry> getLongestAPIRequests() {
        // At most 1000 entries, longest duration first.
        Query<RequestAuditEntry> q = getSession().createQuery("from RequestAuditEntry order by duration desc", RequestAuditEntry.class);
        q.setMaxResults(1000);
        return q.list();
    }

    public List<RequestAuditEntry> getLatestAPIRequests() {
        // At most 5000 entries, newest first.
        Query<RequestAuditEntry> q = getSession().createQuery("from RequestAuditEntry order by date desc", RequestAuditEntry.class);
        q.setMaxResults(5000);
        return q.list();
    }

    public DatabaseLatencyDiagnostic.LatencyResult getDatabaseLatencyDiagnosticResult() {
        // At most 50 queries within a 5000 ms budget.
        DatabaseLatencyDiagnostic diagnostic = new DatabaseLatencyDiagnostic(getSession(), 50, TimeUnit.SECONDS.toMillis(5));
        return diagnostic.getResult();
    }
}
