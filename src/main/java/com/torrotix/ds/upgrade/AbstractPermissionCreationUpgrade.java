/*
 * Copies every role mapping of one security action onto a new action id in sec_role_action,
 * skipping pairs the new action already has. Subclasses supply both action ids. run reads the
 * existing action's (role, resource role) pairs with one prepared statement. It re-executes that
 * statement with the new id to drop pairs already present, then inserts the rest in batches of at
 * most 500 rows. Each generated row id goes to an injectable consumer, and all SQL runs on the
 * connection inherited from AbstractUpgradeTask.
 */
package com.torrotix.ds.upgrade;

import com.google.common.base.Objects;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public abstract class AbstractPermissionCreationUpgrade extends AbstractUpgradeTask {

    // Select all roles with the current action
    static final String GET_ACTION_MAPPINGS =
        " select " +
        "     sra.sec_role_id, sra.sec_resource_role_id " +
        " from " +
        "     sec_role_action sra " +
        " where " +
        "     sra.sec_action_id = ? " ;

    /**
     * Each inserted row gets a fresh UUID id, version 0 and the new action id; the role and
     * resource role ids are copied from the existing mapping.
     */
    static final String INSERT_MANAGE_CLEANUP_MAPPING =
        " insert into sec_role_action (id, version, sec_role_id, sec_action_id, sec_resource_role_id) " +
        " values (?, ?, ?, ?, ?) " ;

    /**
     * Caps rows per executeBatch call; for example, 1201 pending pairs run as batches of 500, 500
     * and 201.
     */
    private static final int MAX_BATCH_SIZE = 500;

    /**
     * Receives every generated row id before that row is added to a batch; the public constructor
     * supplies a consumer that ignores them.
     */
    private Consumer<String> idTracker;

    /**
     * Value pair compared by both ids, used so List.remove can find a pair read for the new
     * action; secResRoleId may be null.
     */
    private static class RoleActionPair {
        protected final String secRoleId;
        protected final String secResRoleId;

        public RoleActionPair(String secRoleId, String secResRoleId) {
            this.secRoleId = secRoleId;
            // A null role id aborts construction with NullPointerException, so a row with a null
            // sec_role_id makes run fail before any insert.
            java.util.Objects.requireNonNull(secRoleId);
            this.secResRoleId = secResRoleId;
        }

        public int hashCode() {
            return Objects.hashCode(secRoleId, secResRoleId);
        }

        public boolean equals(Object obj) {
            // Requires the exact class, so instances of any subclass never compare equal to a
            // RoleActionPair.
            if (obj != null && RoleActionPair.class.equals(obj.getClass())) {
                RoleActionPair pair = (RoleActionPair) obj;
                return Objects.equal(secRoleId, pair.secRoleId)
                        && Objects.equal(secResRoleId, pair.secResRoleId);
            }

            return false;
        }
    }


    public AbstractPermissionCreationUpgrade() {
        this(id->{});
    }

    protected AbstractPermissionCreationUpgrade(Consumer<String> idTracker) {
        this.idTracker = idTracker;
        // A null tracker is rejected here, so run can call it without a check.
        java.util.Objects.requireNonNull(idTracker);
    }

    /**
     * @return the existing action id.
     */
    abstract public String getExistingActionId();

    /**
     * @return the new action id to create.
     */
    abstract public String getNewActionId();

    public void run() throws SQLException {
        // Read all role mappings of the existing action out of the database.
        List<RoleActionPair> editMappings = new ArrayList<>();

        // The one statement is reused for both queries by rebinding parameter 1; the first result
        // set is closed before the second query runs.
        try (PreparedStatement stmt = connection.prepareStatement(GET_ACTION_MAPPINGS))
        {
            stmt.setString(1, getExistingActionId());
            try (ResultSet rs = stmt.executeQuery()) {
                while(rs.next()) {
                    String secRoleId = rs.getString("sec_role_id");
                    String secResRoleId = rs.getString("sec_resource_role_id");

                    // Add to the pairs
                    editMappings.add(new RoleActionPair(secRoleId, secResRoleId));
                }
            }

            stmt.setString(1, getNewActionId());

            try (ResultSet rs = stmt.executeQuery()) {
                while(rs.next()) {
                    String secRoleId = rs.getString("sec_role_id");
                    String secResRoleId = rs.getString("sec_resource_role_id");

                    // Remove any existing
                    editMappings.remove(new RoleActionPair(secRoleId, secResRoleId));
                }
            }
        }

        // Insert into the database
        try (PreparedStatement insert = connection.prepareStatement(INSERT_MANAGE_CLEANUP_MAPPING)) {

            // An empty mapping list yields no batches, so nothing is inserted and executeBatch is
            // never called.
            List<List<RoleActionPair>> batches = partitionList(editMappings, MAX_BATCH_SIZE);

            for (List<RoleActionPair> batch : batches) {

                // Construct a batch into groups of MAX at a time.
                for (RoleActionPair pair : batch) {
                    String id = UUID.randomUUID().toString();
                    // The id is reported before the batch executes, so the tracker may hold ids
                    // whose rows failed to insert.
                    idTracker.accept(id);

                    insert.setString(1, id);
                    insert.setLong(2, 0);
                    insert.setString(3, pair.secRoleId);
                    insert.setString(4, getNewActionId());
                    insert.setString(5, pair.secResRoleId);
                    insert.addBatch();
                }

                // Sends the accumulated rows for this batch; JDBC clears the statement's batch
                // afterwards, so the next partition starts empty.
                insert.executeBatch();
            }
        }
    }

    /**
     * Splits the list into consecutive subList views of up to size elements; for example, 7 items
     * with size 3 give ranges [0,3), [3,6) and [6,7). The views are backed by the input list, so
     * it must not be structurally changed while they are in use.
     */
    protected <T> List<List<T>> partitionList(final List<T> list, final int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid partition size: " + size);
        }

        final int listSize = list.size();

        if (listSize == 0) {
            return Collections.emptyList();
        }

        // Capacity is listSize / size + 1, enough for every chunk including a final partial one.
        final List<List<T>> result = new ArrayList<>(listSize / size + 1);

        int subStart = 0;
        while (subStart < listSize) {
            final int subEnd = Math.min(subStart + size, listSize);
            result.add(list.subList(subStart, subEnd));
            subStart = subEnd;
        }

        return result;
    }
}
