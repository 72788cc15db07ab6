/*
 * One-off migration that turns each environment's rows of comma-separated version status names
 * into a single gate row, then points the environment at that gate. The constructor prepares the
 * insert and update statements. upgrade then fills the name-to-id cache and walks the
 * environments, using either per-environment queries or, for MySQL, pages of batchSize
 * environments. closeConnections closes the prepared statements afterwards. Both walks hand
 * doUpdate a result set ordered by environment id, which groups consecutive rows into one OR of
 * ANDs per environment. Progress is printed to standard output.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.commons.util.UUIDUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class EnvironmentGateDBUpgrader {

    static final int MAX_BATCH = 50;
    private Connection connection;
    private Boolean isMySql;
    private int batchSize;
    PreparedStatement insertNewGateQuery;
    PreparedStatement associateNewGateQuery;
    PreparedStatement getAllVersionStatusesForNameQuery;
    /**
     * Status name to status id string; filled once before any gate is built and read by
     * convertStatusNamesToIds.
     */
    Map<String, String> statusNameToIdCache = new HashMap<>();

    public EnvironmentGateDBUpgrader(Connection conn, Boolean isMySQL, int batchSize) throws SQLException {
        Objects.requireNonNull(conn);
        this.connection = conn;
        this.isMySql = isMySQL;
        this.batchSize = batchSize;
        insertNewGateQuery = connection.prepareStatement(
            "insert into ds_environment_gate (id, gate) values (?, ?)");

        associateNewGateQuery = connection.prepareStatement(
            "update ds_environment set gate_id = ? where id = ?");

        getAllVersionStatusesForNameQuery = connection.prepareStatement("select id, ghosted_date from ds_status where " +
                "status_type = 'VERSION' and name = ? order by ghosted_date asc",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    public void upgrade() throws Exception {
        // Must run first, because name resolution during the migration reads only this cache and
        // never queries ds_status itself.
        populateStatusNameToIdCache();
        if (isMySql) {
            mySqlUpgrade();
        }
        else {
            notMySqlUpgrade();
        }
    }

    public void closeConnections() throws Exception {
        // The empty try-with-resources body exists only to close the three statements, in reverse
        // order, still closing the rest if one close throws.
        try (PreparedStatement insertQuery = insertNewGateQuery;
             PreparedStatement associateQuery = associateNewGateQuery;
             PreparedStatement statusesQuery = getAllVersionStatusesForNameQuery) {
        }
    }

    /**
     * Runs the conditions query once per distinct environment, so each doUpdate call sees exactly
     * one environment's rows. batchSize here only sets the fetch size and the progress interval,
     * so it must be positive for the modulo.
     */
    private void notMySqlUpgrade() throws SQLException, JSONException {
        try (PreparedStatement getEnvironmentsStatement = connection.prepareStatement(
                "select distinct environment_id from ds_env_ver_condition order by environment_id",
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            PreparedStatement getConditionsStatement = connection.prepareStatement(
                "select environment_id, value from ds_env_ver_condition where environment_id = ?",
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            getEnvironmentsStatement.setFetchSize(batchSize);
            try (ResultSet rs = getEnvironmentsStatement.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                int batchProgress = 0;
                while (rs.next()) {
                    if (batchProgress % batchSize == 0) {
                        System.out.println(
                            batchProgress + " gates migrated so far (" + sdf.format(new Date()) + ")");
                    }

                    getConditionsStatement.setString(1, rs.getString(1));
                    try (ResultSet conditions = getConditionsStatement.executeQuery()) {
                        doUpdate(conditions);
                    }
                    batchProgress++;
                }
            }
        }
    }

    // Pages through environments in batches of batchSize, keyed on the last environment id loaded.
    private void mySqlUpgrade() throws SQLException, JSONException {
        try (PreparedStatement getEnvironmentsStatement = connection.prepareStatement(
                "select distinct environment_id from ds_env_ver_condition " +
                    "where environment_id > ?" +
                    "order by environment_id limit " + batchSize,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
             PreparedStatement getCountStatement = connection.prepareStatement(
                 "select count(distinct environment_id) from ds_env_ver_condition")) {
            // Builds an IN list with exactly batchSize placeholders so one prepared statement
            // serves every page; for example, batchSize 3 gives "in ( ?, ?, ?) order by
            // environment_id".
            StringBuilder queryBuilder =
                new StringBuilder("select environment_id, value from ds_env_ver_condition where environment_id in (");
            for (int i = 0; i < batchSize; i++) {
                if (i != 0) {
                    queryBuilder.append(",");
                }
                queryBuilder.append(" ?");
            }
            queryBuilder.append(") order by environment_id");

            int count;
            try (ResultSet resultCount = getCountStatement.executeQuery()) {
                resultCount.next();
                count = resultCount.getInt(1);
            }
            // Lower bound for the first page; every later page starts after the largest id of the
            // previous one.
            String lastIdLoaded = "";

            System.out.println(count + " environment gates to migrate");
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            try(PreparedStatement getConditionsStatement = connection.prepareStatement(queryBuilder.toString())) {
                // The page count comes from the distinct-environment total. For example, count 120
                // with batchSize 50 runs pages starting at 0, 50 and 100.
                for (int batchProgress = 0; batchProgress < count; batchProgress += batchSize) {
                    if (batchProgress != 0) {
                        System.out.println(batchProgress + " gates migrated so far (" + sdf.format(new Date()) + ")");
                    }
                    getEnvironmentsStatement.setString(1, lastIdLoaded);
                    int index = 1;
                    try (ResultSet rs = getEnvironmentsStatement.executeQuery()) {
                        while (rs.next()) {
                            // The page query is ordered by id, so after the loop this holds the
                            // page's largest id, the next page's lower bound.
                            lastIdLoaded = rs.getString(1);
                            getConditionsStatement.setString(index, lastIdLoaded);
                            index++;
                        }
                    }
                    // Fills the unused placeholders of a short final page with null; an IN
                    // comparison with null matches no row, so no extra environments are read.
                    for (; index <= batchSize; index++) {
                        getConditionsStatement.setString(index, null);
                    }
                    try (ResultSet conditions = getConditionsStatement.executeQuery()) {
                        // One doUpdate call handles a whole page of environments, relying on the
                        // order-by to keep each environment's rows together.
                        doUpdate(conditions);
                    }
                }
            }
        }
    }

    // Maps each version status name to its non-ghosted id, or else to its most recently ghosted id.
    private void populateStatusNameToIdCache() throws SQLException {
        try (PreparedStatement getAllVersionStatuses = connection.prepareStatement(
            "select id, ghosted_date, name from ds_status where " +
            "status_type = 'VERSION' order by name, ghosted_date desc");
            ResultSet statuses = getAllVersionStatuses.executeQuery()) {
            String lastStatusName = "";
            while (statuses.next()) {
                String currentStatusId = statuses.getString(1);
                long ghostedDate = statuses.getLong(2);
                String currentStatusName = statuses.getString(3);
                // Rows come sorted by name and then ghosted_date descending. The first row of each
                // name is stored, and any later row of that name with ghosted date 0 overwrites
                // it; JDBC getLong returns 0 for SQL NULL.
                if (!currentStatusName.equals(lastStatusName) || ghostedDate == 0) {
                    statusNameToIdCache.put(currentStatusName, currentStatusId);
                }
                lastStatusName = currentStatusName;
            }
        }
    }

    /**
     * Rows must arrive grouped by environment id. A gate is written each time the id changes and
     * once more after the last row. On an empty result set, orRow is empty, so
     * insertConstructedGate returns before it would use the null lastEnvId.
     */
    private void doUpdate(ResultSet conditions) throws SQLException, JSONException {
        UUID lastEnvId = null;
        JSONArray andRow = new JSONArray();
        JSONArray orRow = new JSONArray();
        while (conditions.next()) {
            UUID nextId = UUIDUtil.fromString(conditions.getString(1));
            if (lastEnvId != null && !nextId.equals(lastEnvId)) {
                // We've read all the conditions for this environment. Save and move on to the next one.
                insertConstructedGate(orRow, lastEnvId);
                andRow = new JSONArray();
                orRow = new JSONArray();
            }
            // Each row of ds_env_ver_condition is a list of comma-separated version status names.
            // End result for the new format is one OR clause with N AND clauses, and every
            // status name replaced by its UUID.
            // No boolean logic is required for this migration.
            String statusCSV = conditions.getString(2);
            andRow = convertStatusNamesToIds(statusCSV);
            // A row whose names all fail to resolve is dropped instead of being stored as
            // {"AND":[]}, which GateTree would reject.
            if (andRow.length() != 0) {
                orRow.put(new JSONObject().put("AND", andRow));
            }
            lastEnvId = nextId;
        }
        // We've read all conditions, so write the gate.
        insertConstructedGate(orRow, lastEnvId);
    }

    private void insertConstructedGate(JSONArray orRow, UUID lastEnvId)
        throws SQLException, JSONException {
        // An environment with no resolvable conditions gets no gate row, and its gate_id is left
        // untouched.
        if (orRow.length() == 0) {
            return;
        }
        JSONObject newGate = new JSONObject().put("OR", orRow);
        // Each gate gets a fresh random id; the gate row is inserted before the environment
        // update, so the new gate_id refers to a row that already exists.
        String newGateIdString = UUID.randomUUID().toString();
        insertNewGateQuery.setString(1, newGateIdString);
        insertNewGateQuery.setString(2, newGate.toString());
        insertNewGateQuery.executeUpdate();
        associateNewGateQuery.setString(1, newGateIdString);
        associateNewGateQuery.setString(2, lastEnvId.toString());
        associateNewGateQuery.executeUpdate();
    }

    private JSONArray convertStatusNamesToIds(String statusCSV) {
        JSONArray result = new JSONArray();
        // Splits on commas without trimming, so names must match exactly; "QA, Prod" looks up "
        // Prod". Unknown names are printed and skipped.
        for (String status : statusCSV.split(",")) {
            String statusId = statusNameToIdCache.get(status);
            if (statusId == null) {
                System.out.println("No status exists for name: " + status);
            } else {
                result.put(statusId);
            }
        }
        return result;
    }
}
