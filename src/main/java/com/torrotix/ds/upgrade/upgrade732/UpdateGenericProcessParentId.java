/*
 * Repairs parent links of process requests whose parent_request_id points to themselves. Every
 * step uses one shared update statement, which sets the application parent, component parent and
 * generic parent of a request. The statement's where clause only touches rows still pointing to
 * themselves, so a row whose parent was changed by an earlier step is skipped later. The steps run
 * in a fixed order. First, parents come from the parentRequestId property. Next come application
 * parents and then component parents, from the externalApproval/request.id property. Self-links on
 * external approval processes are then cleared. Then remaining requests with neither property are
 * cleared. Finally a property row records the time. Batches commit every 500 rows and at each
 * step's flush.
 */
package com.torrotix.ds.upgrade.upgrade732;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.UUID;

/**
 * @noinspection SqlDialectInspection
 */
public class UpdateGenericProcessParentId extends AbstractUpgradeTask {

    private static final int MAX_BATCH_SIZE = 500;

    /**
     * Finds self-parented requests outside externalApprovalProcesses whose parentRequestId value
     * is the id of an existing process request. Only values 36 characters long, the length of
     * UUID.toString() output, are considered.
     */
    private static final String GET_GENERIC_REQUESTS_WITH_GENERIC_PARENTS_SQL = ""
            + " select "
            + "     pr.id request_id, prid.id parent_id "
            + " from "
            + "     rt_process_request pr "
            + "     inner join rt_property_context pc on pc.id = pr.property_context_id "
            + "     inner join ps_prop_value pv on pv.prop_sheet_id = pc.prop_sheet_id "
            + "     inner join rt_process_request prid on prid.id = pv.value "
            + " where "
            + "     pr.parent_request_id = pr.id "
            + "     and pr.process_path not like 'externalApprovalProcesses/%' "
            + "     and pv.name = 'parentRequestId' "
            + "     and {fn length(pv.value)} = 36 ";

    /**
     * Formatted with rt_app_process_request or rt_comp_process_request. The outer request becomes
     * parent_id, and the id stored in its externalApproval/request.id property becomes request_id.
     */
    private static final String GET_EXTERNAL_APPROVAL_PARENT_INFO_SQL_TMPL = ""
            + " select pr.id parent_id, pv.value request_id "
            + " from "
            + "     %s pr "
            + "     inner join rt_property_context pc on pc.id = pr.property_context_id "
            + "     inner join ps_prop_value pv on pv.prop_sheet_id = pc.prop_sheet_id "
            + " where "
            + "     pv.name = 'externalApproval/request.id' "
            + "     and {fn length(pv.value)} = 36 ";

    /**
     * The left outer join keeps only requests with no environment.id or parentRequestId property,
     * since pv.name is null only when neither matched.
     */
    private static final String GET_GENERIC_REQUESTS_WITHOUT_PARENTS_SQL = ""
            + " select pr.id request_id from "
            + "     rt_process_request pr "
            + "     inner join rt_property_context pc on pc.id = pr.property_context_id "
            + "     left outer join ps_prop_value pv on "
            + "         pv.prop_sheet_id = pc.prop_sheet_id "
            + "         and ( pv.name = 'environment.id' or pv.name = 'parentRequestId' ) "
            + " where  "
            + "     pr.parent_request_id = pr.id  "
            + "     and pr.process_path not like 'externalApprovalProcesses/%'  "
            + "     and pv.name is null ";

    /**
     * Parameters, in order, are application parent, component parent, generic parent and the
     * request id.
     */
    private static final String SET_REQUEST_PARENT_SQL = ""
            + " update rt_process_request "
            + " set "
            + "     parent_application_request_id = ?, parent_component_request_id = ? , parent_request_id = ?"
            + " where "
            + "     id = ? "
            + "     and parent_request_id = id ";


    private static final String SET_ORPHAN_EXTERNAL_APPROVAL_PARENT_SQL = ""
            + " update rt_process_request "
            + " set "
            + "     parent_request_id = null "
            + " where "
            + "     parent_request_id = id "
            + "     and process_path like 'externalApprovalProcesses/%' ";

    private static final String INSERT_PROP_VALUE_SQL = ""
            + " insert into ps_prop_value "
            + "     (id, name, value, secure, prop_sheet_id) "
            + " values "
            + "     ( ?, ?, ?, ?, ?) ";

    /**
     * Shared by every step and by addBatch and flushBatch. Each step flushes before the next
     * begins, so the counter starts each step at zero.
     */
    private int batchCounter = 0;

    @Override
    public void run() throws Exception {
        try (PreparedStatement setParentStmt = connection.prepareStatement(SET_REQUEST_PARENT_SQL)) {

            //###### set generic request parents based on parentRequestId generic prop

            try (PreparedStatement ps = connection.prepareStatement(GET_GENERIC_REQUESTS_WITH_GENERIC_PARENTS_SQL);
                    ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    String requestId = rs.getString("request_id");
                    String parentId = rs.getString("parent_id");

                    // A generic parent leaves both typed parent columns null.
                    setParentStmt.setNull(1, Types.VARCHAR);
                    setParentStmt.setNull(2, Types.VARCHAR);
                    setParentStmt.setString(3, parentId);
                    setParentStmt.setString(4, requestId);

                    addBatch(setParentStmt);
                }

                flushBatch(setParentStmt);
            }

            //###### set the app request parent of generic requests that an app request's 'externalApproval/request.id' points to.

            try (PreparedStatement ps = connection.prepareStatement(String.format(GET_EXTERNAL_APPROVAL_PARENT_INFO_SQL_TMPL, "rt_app_process_request"));
                    ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    String requestId = rs.getString("request_id");
                    String parentId = rs.getString("parent_id");

                    // The application request goes into the application parent column, and
                    // parent_request_id becomes null.
                    setParentStmt.setString(1, parentId);
                    setParentStmt.setNull(2, Types.VARCHAR);
                    setParentStmt.setNull(3, Types.VARCHAR);
                    setParentStmt.setString(4, requestId);

                    addBatch(setParentStmt);
                }

                flushBatch(setParentStmt);
            }


            //###### set the comp request parent of generic requests that a comp request's 'externalApproval/request.id' points to.

            try (PreparedStatement ps = connection.prepareStatement(String.format(GET_EXTERNAL_APPROVAL_PARENT_INFO_SQL_TMPL, "rt_comp_process_request"));
                    ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    String requestId = rs.getString("request_id");
                    String parentId = rs.getString("parent_id");

                    setParentStmt.setNull(1, Types.VARCHAR);
                    setParentStmt.setString(2, parentId);
                    setParentStmt.setNull(3, Types.VARCHAR);
                    setParentStmt.setString(4, requestId);

                    addBatch(setParentStmt);
                }

                flushBatch(setParentStmt);
            }

            //###### set parent_request_id to null on orphaned externalApprovalProcesses
            try (PreparedStatement ps = connection.prepareStatement(SET_ORPHAN_EXTERNAL_APPROVAL_PARENT_SQL)) {
                // Runs directly as one statement, outside the batch counter.
                ps.executeUpdate();
            }

            //###### set parent_request_id to null for any remaining process requests without any found parents.

            try (PreparedStatement ps = connection.prepareStatement(GET_GENERIC_REQUESTS_WITHOUT_PARENTS_SQL);
                    ResultSet rs = ps.executeQuery()) {

                // These requests get all three parent columns set to null.
                while (rs.next()) {
                    String requestId = rs.getString("request_id");

                    setParentStmt.setNull(1, Types.VARCHAR);
                    setParentStmt.setNull(2, Types.VARCHAR);
                    setParentStmt.setNull(3, Types.VARCHAR);
                    setParentStmt.setString(4, requestId);

                    addBatch(setParentStmt);
                }

                flushBatch(setParentStmt);
            }

            //######  put a prop val in to mark when we did this

            try (PreparedStatement ps = connection.prepareStatement(INSERT_PROP_VALUE_SQL)) {
                // Records the time of this run as a non-secure property value under a fresh random
                // id.
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, "generic.request.parent.upgrade.startdate");
                ps.setString(3, String.valueOf(System.currentTimeMillis()));
                ps.setString(4, "N");
                ps.setString(5, "00000000-0000-0000-0000-000000000001");
                ps.executeUpdate();
            }
        }
    }

    /**
     * Commits each time 500 rows have been queued. For example, 1200 rows commit after the 500th
     * and 1000th, and flushBatch sends the last 200.
     */
    protected void addBatch(PreparedStatement stmt) throws SQLException {
        stmt.addBatch();
        batchCounter++;
        if (batchCounter >= MAX_BATCH_SIZE) {
            stmt.executeBatch();
            connection.commit();
            batchCounter = 0;
        }
    }

    /**
     * Sends and commits any rows still queued, then resets the shared counter. An empty step does
     * nothing here.
     */
    protected void flushBatch(PreparedStatement stmt) throws SQLException {
        if (batchCounter != 0) {
            stmt.executeBatch();
            connection.commit();
            batchCounter = 0;
        }
    }
}
