/*
 * Renames rows of ds_resource_template so that no two share the same application_id, name and
 * ghosted_date. run reuses four prepared statements across rounds: findDuplicates reads up to 100
 * duplicate groups, each group picks the id query that matches whether its application id is null,
 * and fixDuplicates renames every row but the one with the highest version. Each round is
 * committed before the next search, and the loop stops after a search returns no groups.
 */
package com.torrotix.ds.upgrade.upgrade800;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds and fixes resource template names that are duplicates.
 *
 * It works by incrementally fixing duplicate entries in the resource template table by
 *
 * 1) Finding 100 duplicates and collecting information on them.
 *      - name
 *      - appId
 *      - ghosted_date
 * 2) We then look at each of the collected duplicate rows and fix them.
 *      - Skip the newest row.
 *      - For the older entries, append "-" + id to the name field
 * 3) We then commit to the database
 * 4) We keep looping through entries until we find no rows with duplicate entries.
 */
public class UpdateDuplicateResourceTemplateNames extends AbstractUpgradeTask {
    /**
     * Rows count as duplicates only when all three grouped columns match, so rows that differ only
     * in ghosted_date are left alone.
     */
    private static final String GET_DUPLICATES =
        "select"
            + "   cnt,"
            + "   application_id,"
            + "   name,"
            + "   ghosted_date"
            + " from ("
            + "   select"
            + "     count(id) as cnt,"
            + "     application_id,"
            + "     name,"
            + "     ghosted_date"
            + "   from"
            + "     ds_resource_template"
            + "   group by"
            + "     application_id,"
            + "     name,"
            + "     ghosted_date"
            + " ) it where it.cnt > 1";

    /**
     * Needed for null application ids, because an SQL equality test against a null parameter never
     * matches; rows come out newest version first.
     */
    private static final String GET_DUPLICATES_ID_IF_APPLICATION_ID_NULL =
        "select"
            + "   id"
            + " from"
            + "   ds_resource_template"
            + " where"
            + "   name = ? "
            + " and ghosted_date = ?"
            + "   and application_id is null"
            + " order by"
            + "   version desc";

    private static final String GET_DUPLICATES_ID_IF_APPLICATION_ID_NOT_NULL =
        "select"
            + "   id"
            + " from"
            + "   ds_resource_template"
            + " where"
            + "   name = ? "
            + " and ghosted_date = ?"
            + "   and application_id = ?"
            + " order by"
            + "   version desc";

    private static final String UPDATE_NAME =
        "update"
            + "   ds_resource_template"
            + " set"
            + "   name = ?"
            + " where"
            + "   id = ?";

    /**
     * Holds one duplicate group's key, copied out of the result set so the id lookups can run
     * after that set is closed.
     */
    private static class DuplicateInfo {
        String name;
        String applicationId;
        long ghostedDate;

        private DuplicateInfo(String name, String applicationId, long ghostedDate) {
            this.name = name;
            this.applicationId = applicationId;
            this.ghostedDate = ghostedDate;
        }
    }

    @Override
    public void run() throws Exception {
        try (PreparedStatement updateStmt = connection.prepareStatement(UPDATE_NAME);
             PreparedStatement getIdsNonNullAppStmt = connection.prepareStatement(GET_DUPLICATES_ID_IF_APPLICATION_ID_NOT_NULL);
             PreparedStatement getIdsNullAppStmt = connection.prepareStatement(GET_DUPLICATES_ID_IF_APPLICATION_ID_NULL);
             PreparedStatement findDuplicatesStmt = connection.prepareStatement(GET_DUPLICATES);
        ) {
            // Caps each round at 100 groups, so a large table is fixed over several rounds instead
            // of in one pass.
            findDuplicatesStmt.setMaxRows(100);
            findDuplicatesStmt.setFetchSize(100);

            List<DuplicateInfo> infos;
            boolean done = false;
            while(!done) {
                infos = findDuplicates(findDuplicatesStmt);
                for(DuplicateInfo info : infos) {
                    // Starts with the non-null statement, because only that one takes parameter 3
                    // and the null variant is never given an application id.
                    PreparedStatement getIdStmt = getIdsNonNullAppStmt;
                    if (info.applicationId == null) {
                        getIdStmt = getIdsNullAppStmt;
                    }
                    else {
                        getIdStmt.setString(3, info.applicationId);
                    }

                    getIdStmt.setString(1, info.name);
                    getIdStmt.setLong(2, info.ghostedDate);

                    fixDuplicates(getIdStmt, updateStmt, info.name);
                }
                // Commits once per round; done is set only afterwards, so the final round, which
                // finds nothing, still commits before the loop ends.
                connection.commit();
                done = infos.isEmpty();
            }
        }
    }

    /**
     * Renames every row the lookup returns except the first. For example, with ids a, b and c at
     * versions 3, 2 and 1 and the name T, a keeps T, b becomes T-b and c becomes T-c.
     */
    private void fixDuplicates(PreparedStatement getIdStmt, PreparedStatement updateStmt, String origName) throws SQLException {
        Map<String, String> updatesIdToNameMap = new HashMap<>();
        try (ResultSet rs = getIdStmt.executeQuery()) {
            // the first row is the newest version and keeps its name
            if(rs.next()) {
                while (rs.next()) {
                    String id = rs.getString("id");
                    updatesIdToNameMap.put(id, origName + "-" + id);
                }
            }
        }

        for(Map.Entry<String, String> ent : updatesIdToNameMap.entrySet()) {
            updateStmt.setString(1, ent.getValue());
            updateStmt.setString(2, ent.getKey());

            // Sends the group's renames in one executeBatch call, which also empties the batch for
            // the next group.
            updateStmt.addBatch();
        }

        // A group whose lookup returned a single row queued nothing, so no batch is sent.
        if (!updatesIdToNameMap.isEmpty()) {
            updateStmt.executeBatch();
        }
    }

    /**
     * Returns an empty list once no group has more than one row, which is run's signal to stop;
     * getLong turns a null ghosted_date into 0.
     */
    private List<DuplicateInfo> findDuplicates(PreparedStatement findDuplicatesStmt) throws SQLException {
        List<DuplicateInfo> result = new ArrayList<>();

        try(ResultSet rs = findDuplicatesStmt.executeQuery()) {
            while(rs.next()) {
                result.add(new DuplicateInfo(rs.getString("name"),
                                             rs.getString("application_id"),
                                             rs.getLong("ghosted_date")));
            }
        }

        return result;
    }
}
