/*
 * Deletes webhook data left behind by ghosted applications, meaning those whose ghosted_date is
 * not 0. One query collects the ids of such applications that have webhooks, along with all their
 * environments. Rows in ds_app_webhook_to_env are then deleted per environment id, and rows in
 * ds_app_webhook per application id. Each pass runs in batches of 50 with a final flush. The
 * environment links are removed before the webhooks themselves, and both passes share one counter
 * that is reset between them.
 */
package com.torrotix.ds.upgrade.upgrade720;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DeleteDanglingApplicationWebhooksUpgradeTask720 extends AbstractUpgradeTask {

    @Override
    public void run() throws SQLException {
        // The left join keeps ghosted applications that have no environment, giving a null env.id.
        // An application with several webhooks or environments produces repeated rows, which the
        // sets below collapse.
        String selectEnvAndAppIdsWithWebhooksToDeleteSQL = "select env.id, wh.application_id"
                + " from ds_app_webhook wh"
                    + " join (ds_application app"
                        + " left join ds_environment env"
                            + " on env.application_id = app.id)"
                                + " on app.id = wh.application_id"
                    + " where app.ghosted_date != 0";


        // collect the environments and applications of ghosted applications that have webhooks
        Set<String> appIdsWithWebhooksToDelete = new HashSet<String>();
        // This set can hold a null from the left join. That null is bound as the environment_id
        // parameter, and under SQL equality it matches no row.
        Set<String> envIdsInDeletedApps = new HashSet<String>();
        try (
                PreparedStatement stmt = connection.prepareStatement(selectEnvAndAppIdsWithWebhooksToDeleteSQL);
                ResultSet resultSet = stmt.executeQuery();
                ) {
            while (resultSet.next()) {
                envIdsInDeletedApps.add(resultSet.getString(1));
                appIdsWithWebhooksToDelete.add(resultSet.getString(2));
            }
        }

        int batchSize = 50;
        // An AtomicInteger is used because the forEach lambdas must update the count, and a lambda
        // cannot assign to a captured local int.
        AtomicInteger count = new AtomicInteger(0);

        // delete rows from ds_app_webhook_to_env for any environment that was in a ghosted application
        String deleteAppWebhooksToEnvSQL = "delete from ds_app_webhook_to_env where environment_id = ?";
        try (PreparedStatement deleteAppWebhooksToEnvStmt = connection.prepareStatement(deleteAppWebhooksToEnvSQL)) {
            envIdsInDeletedApps.stream()
                    .forEach((envId) -> {
                        // setString, addBatch and executeBatch throw the checked SQLException,
                        // which a forEach lambda cannot throw. It is wrapped in an unchecked
                        // RuntimeException, which ends the stream and leaves run.
                        try {
                            deleteAppWebhooksToEnvStmt.setString(1, envId);
                            deleteAppWebhooksToEnvStmt.addBatch();
                            count.getAndIncrement();
                            // Flushes after every 50th queued delete; e.g. 130 environment ids
                            // flush at 50 and at 100, and the last 30 go out in the executeBatch
                            // after the stream.
                            if (count.get() % batchSize == 0) {
                                deleteAppWebhooksToEnvStmt.executeBatch();
                            }

                        }
                        catch (SQLException sqlException) {
                            throw new RuntimeException(sqlException);
                        }
                    });
            deleteAppWebhooksToEnvStmt.executeBatch();
        }


        // delete rows from ds_app_webhook for any webhook whose application is ghosted
        count.set(0);
        // The counter was reset just above, so the 50-row flush points for application deletes
        // start again from zero.
        String deleteAppWebhooksSQL = "delete from ds_app_webhook where application_id = ?";
        try (PreparedStatement deleteAppWebhooksStmt = connection.prepareStatement(deleteAppWebhooksSQL)) {
            appIdsWithWebhooksToDelete.stream()
                    .forEach((appId) -> {
                        try {
                            deleteAppWebhooksStmt.setString(1, appId);
                            deleteAppWebhooksStmt.addBatch();
                            count.getAndIncrement();
                            if (count.get() % batchSize == 0) {
                                deleteAppWebhooksStmt.executeBatch();
                            }

                        }
                        catch (SQLException sqlException) {
                            throw new RuntimeException(sqlException);
                        }
                    });
            deleteAppWebhooksStmt.executeBatch();
        }

    }

}
