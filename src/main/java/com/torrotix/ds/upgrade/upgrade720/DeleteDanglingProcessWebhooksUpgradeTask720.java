/*
 * Deletes ds_process_webhook rows whose process is marked deleted in vc_latest_version_entry. It
 * loads every process_id that has a webhook. It also loads the ids of deleted process entries by
 * stripping the "processes/" prefix from matching paths. The two sets are intersected in memory,
 * and each id in the intersection is deleted in batches of 50 with a final flush.
 */
package com.torrotix.ds.upgrade.upgrade720;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class DeleteDanglingProcessWebhooksUpgradeTask720 extends AbstractUpgradeTask {

    @Override
    public void run() throws SQLException {
        String selectProcessIdsWithWebhooksSQL =
                "select process_id from ds_process_webhook";

        // get all the process ids from the ds_process_webhook table
        Set<String> processIdsWithWebhooks = new HashSet<String>();
        try (
            PreparedStatement selectProcessIdsWithWebhooksStmt = connection.prepareStatement(selectProcessIdsWithWebhooksSQL);
            ResultSet resultSet = selectProcessIdsWithWebhooksStmt.executeQuery();
        ) {
            // A process_id repeats once per webhook, but the set keeps it once, so one delete per
            // id removes all of that process's webhook rows.
            while (resultSet.next()) {
                processIdsWithWebhooks.add(resultSet.getString(1));
            }
        }

        // In LIKE each underscore matches exactly one character, so the pattern accepts
        // "processes/" followed by 36 characters with hyphens in the 8-4-4-4-12 UUID layout. It
        // does not check that the other characters are hex digits.
        String selectDeletedProcessIdsFromVCLatestSQL =
                "select path from vc_latest_version_entry where path like 'processes/________-____-____-____-____________'"
                + " and deleted = 'Y'";

        Set<String> processIdsDeletedFromVCLatest = new HashSet<String>();
        try (
            PreparedStatement stmt = connection.prepareStatement(selectDeletedProcessIdsFromVCLatestSQL);
            ResultSet rs = stmt.executeQuery();
        ) {

            while (rs.next()) {
                // "processes/" is 10 chars long so pull a substring from char 10 to the end of the string to get just the process id
                processIdsDeletedFromVCLatest.add(rs.getString(1).substring("processes/".length()));
            }
        }

        int batchSize = 50;
        AtomicInteger count = new AtomicInteger(0);
        // only process webhooks that are associated with deleted processes
        Set<String> processWebhooksToDelete = processIdsWithWebhooks.stream()
                                                                    .filter((processId) ->
                                                                    {
                                                                        // Keeps only ids found in both sets; e.g. webhook
                                                                        // ids {a, b, c} and deleted ids {b, d} leave just
                                                                        // {b}, so webhooks of live processes stay untouched.
                                                                        return processIdsDeletedFromVCLatest.contains(processId);
                                                                    })
                                                                    .collect(Collectors.toSet());

        String deleteProcessWebhooksSQL = "delete from ds_process_webhook where process_id = ?";
        try (PreparedStatement deleteProcessWebhooksStmt = connection.prepareStatement(deleteProcessWebhooksSQL);) {

            for (String processId : processWebhooksToDelete) {
                deleteProcessWebhooksStmt.setString(1, processId);
                deleteProcessWebhooksStmt.addBatch();
                count.getAndIncrement();
                // Flushes after each 50th queued delete; e.g. 75 ids send 50 here, and the last 25
                // go out in the executeBatch after the loop.
                if (count.get() % batchSize == 0) {
                    deleteProcessWebhooksStmt.executeBatch();
                }
            }
            deleteProcessWebhooksStmt.executeBatch();
        }

    }
}
