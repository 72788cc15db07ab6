package com.torrotix.ds.cleanup.ghosted;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.ds.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The history cleanup, booked on the system calendar at the next minute, purges an environment
 * deleted more than 14 days ago together with its ds_env_ver_condition rows, and keeps one deleted
 * just now.
 */
class GhostedEnvironmentCleanupIT {
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static final String[] SETTINGS = {"historyCleanupHour", "historyCleanupMinute", "genericHistoryCleanupEnabled"};

    @Test
    void deletedEnvironmentIsPurgedWithItsVersionConditions() throws Exception {
        String app = "ghostapp-" + SUFFIX;
        String appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}"));
        String envId = id(ok("PUT", "/rest/deploy/environment",
            new JSONObject().put("applicationId", appId).put("name", "GONE").toString()));
        String keptId = id(ok("PUT", "/rest/deploy/environment",
            new JSONObject().put("applicationId", appId).put("name", "KEPT").toString()));
        String status = "ghostgate-" + SUFFIX;
        ok("PUT", "/rest/deploy/status", "{\"name\":\"" + status + "\",\"type\":\"VERSION\",\"color\":\"#00ff00\"}");
        ok("PUT", "/rest/deploy/environment/" + envId + "/conditions", "[[\"" + status + "\"]]");
        // No current code path writes ds_env_ver_condition: the rows stand in for an older install's gate.
        sql("insert into ds_env_ver_condition (environment_id, value) values (?, ?)", envId, status);
        ok("DELETE", "/rest/deploy/environment/" + envId, null);
        ok("DELETE", "/rest/deploy/environment/" + keptId, null);
        // 15 days ago stands in for the 14 days a ghosted environment is kept.
        assertEquals(1, sql("update ds_environment set ghosted_date = ? where id = ? and ghosted_date > 0",
            System.currentTimeMillis() - 15L * 24 * 3600 * 1000, envId));

        JSONObject before = new JSONObject(ok("GET", "/rest/system/configuration", null));
        JSONObject restore = new JSONObject();
        for (String key : SETTINGS) {
            restore.put(key, before.get(key));
        }
        LocalTime at = LocalTime.now().plusSeconds(70);
        try {
            ok("PUT", "/rest/system/configuration", new JSONObject().put("historyCleanupHour", at.getHour())
                .put("historyCleanupMinute", at.getMinute()).put("genericHistoryCleanupEnabled", true).toString());
            long deadline = System.currentTimeMillis() + 180_000;
            while (count("select count(*) from ds_environment where id = ?", envId) > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(3000);
            }
            assertEquals(0, count("select count(*) from ds_environment where id = ?", envId), "environment not purged");
            assertEquals(0, count("select count(*) from ds_env_ver_condition where environment_id = ?", envId));
            // one deleted just now is kept for its 14 days
            assertEquals(1, count("select count(*) from ds_environment where id = ? and ghosted_date > 0", keptId));
            assertEquals(404, TestServer.get().call("GET", "/rest/deploy/environment/" + envId, null).statusCode());
        }
        finally {
            ok("PUT", "/rest/system/configuration", restore.toString());
        }
    }

    private static String id(String json) throws Exception {
        return new JSONObject(json).getString("id");
    }

    private static int sql(String statement, Object... values) throws Exception {
        try (Connection c = TestServer.get().database(); PreparedStatement s = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            return s.executeUpdate();
        }
    }

    private static int count(String query, String envId) throws Exception {
        try (Connection c = TestServer.get().database(); PreparedStatement s = c.prepareStatement(query)) {
            s.setString(1, envId);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
