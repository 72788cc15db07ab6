/*
 * Measures database round-trip latency by running a one-row query against ds_dummy over and over.
 * The run stops after maxQueries attempts or once the maxMillis budget has passed. Each attempt
 * gets a JPA timeout hint bounded by the remaining budget. Successful timings are folded into
 * count, min, max and total, and failures are counted separately. The totals come back as an
 * immutable LatencyResult that can render itself as JSON.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.commons.util.Check;

import java.util.Objects;

import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

public class DatabaseLatencyDiagnostic {
    private final static Logger log = Logger.getLogger(DatabaseLatencyDiagnostic.class);

    /**
     * Immutable summary of one run; all times are in milliseconds, and min and max only mean
     * something when numQueries is above zero.
     */
    public static class LatencyResult {
        final int numQueries;
        final long maxQueryTime;
        final long minQueryTime;
        final long totalQueryTime;
        final int numFailedQueries;

        /**
         * Parameter order (count, total, max, min, failures) differs from the field order; callers
         * must pass total before max and min.
         */
        protected LatencyResult(int numQueries, long totalQueryTime, long maxQueryTime, long minQueryTime, int numFailedQueries) {
            this.numQueries = numQueries;
            this.totalQueryTime = totalQueryTime;
            this.maxQueryTime = maxQueryTime;
            this.minQueryTime = minQueryTime;
            this.numFailedQueries = numFailedQueries;
        }

        public int getNumQueries() {
            return numQueries;
        }

        public int getNumFailedQueries() {
            return numFailedQueries;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("numQueries", numQueries);
            result.put("totalQueryTime", totalQueryTime);
            result.put("numFailedQueries", numFailedQueries);
            // Min, max and average are left out when nothing succeeded, since minQueryTime would
            // still be Long.MAX_VALUE and the average would divide by zero.
            if (numQueries > 0) {
                double avgQueryTime = ((double) totalQueryTime) / numQueries;
                result.put("minQueryTime", minQueryTime);
                result.put("maxQueryTime", maxQueryTime);
                result.put("avgQueryTime", avgQueryTime);
            }
            return result;
        }
    }

    private Session session;
    private int maxQueries;
    private long maxMillis;

    /**
     * The session is used for every query in getResult, and both limits must be positive.
     */
    public DatabaseLatencyDiagnostic(Session session, int maxQueries, long maxMillis) {
        this.session = session;
        Objects.requireNonNull(session);

        this.maxMillis = maxMillis;
        Check.positive(maxMillis);

        this.maxQueries = maxQueries;
        Check.positive(maxQueries);
    }

    public LatencyResult getResult() {
        int numQueries = 0;
        long maxQueryTime = 0;
        long minQueryTime = Long.MAX_VALUE;
        long totalQueryTime = 0;
        int numFailedQueries = 0;

        // Hibernate replaces {h-schema} with the configured default schema, so the query works
        // whatever schema the tables live in.
        final String sql = "select dummy from {h-schema}ds_dummy";
        NativeQuery<?> query = session.createNativeQuery(sql);
        query.addScalar("dummy", new StringType());

        query.setMaxResults(1);

        long testStart = System.currentTimeMillis();
        // Absolute deadline for the whole run; each query's timeout is derived from it in
        // timeQuery.
        long testEnd = testStart + maxMillis;

        for (int n = 0; n < maxQueries; n++) {
            long durationMillis = timeQuery(query, testEnd);

            if (durationMillis >= 0) {
                numQueries += 1;
                maxQueryTime = Math.max(maxQueryTime, durationMillis);
                minQueryTime = Math.min(minQueryTime, durationMillis);
                totalQueryTime += durationMillis;
            }

            // The deadline check runs after a success is recorded but before a failure is counted,
            // so a failed query that ends past the deadline does not add to numFailedQueries.
            if (System.currentTimeMillis() > testEnd) {
                break;
            }

            if (durationMillis < 0) {
                numFailedQueries += 1;
            }
        }

        return new LatencyResult(numQueries, totalQueryTime, maxQueryTime, minQueryTime, numFailedQueries);
    }

    /**
     * Returns the elapsed milliseconds for one execution, or -1 when the query throws or returns
     * no rows.
     */
    private long timeQuery(NativeQuery<?> dummyQuery, long testEnd) {
        long queryStart = System.currentTimeMillis();

        // Give the query at least 100 millis to finish.
        int timeoutHint = Math.max((int) (testEnd - queryStart), 100);

        // Set the Time limit
        dummyQuery.setHint("javax.persistence.query.timeout", timeoutHint);

        boolean failed = true;
        try {
            // An empty result counts as a failure, so ds_dummy must hold at least one row for any
            // query to succeed.
            failed = dummyQuery.getResultList().isEmpty();
        }
        catch (PersistenceException e) {
            log.debug(e, e);
            // Time expired or some other failure
        }

        if (failed) {
            return -1;
        }

        return System.currentTimeMillis() - queryStart;
    }
}
