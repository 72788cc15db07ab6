package com.torrotix.ds.cleanup.ghosted;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.config.Calls;
import com.torrotix.ds.web.rest.runtime.Deployments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The history cleanup, booked on the system calendar at the next minute, purges an environment
 * deleted more than 14 days ago together with its ds_env_ver_condition rows, and keeps one deleted
 * just now; it deletes a finished deployment and a component process request older than the days
 * to keep.
 */
class GhostedEnvironmentCleanupIT {
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static final String[] SETTINGS = {"historyCleanupHour", "historyCleanupMinute", "genericHistoryCleanupEnabled",
        "historyCleanupEnabled"};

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

        // a finished deployment (its process runs a component process) and a component process request,
        // scheduled 800 days ago (730 are kept); a second run of each replaces the first's inventory
        // entries, which then no longer keep it
        Deployments d = new Deployments().start();
        String deployment;
        String compRequest;
        try {
            String processId = d.createProcess("old", false, "echo old").getString("id");
            Calls.createProcess(d.app, "old", new JSONObject().put("type", "componentEnvironmentIterator")
                .put("name", "Old").put("componentName", d.comp).put("failFast", "false").put("runOnlyOnFirst", "false")
                .put("maxIteration", "-1").put("children", new JSONArray().put(new JSONObject().put("type", "componentProcess")
                    .put("name", "Old").put("componentName", d.comp).put("componentProcessName", "old")
                    .put("allowFailure", false).put("properties", new JSONObject()).put("children", new JSONArray()))));
            deployment = deployment(d);
            deployment(d);
            compRequest = componentRequest(d, processId);
            componentRequest(d, processId);
        }
        finally {
            d.stop();
        }
        assertEquals(2, sql("update cal_entry set scheduled_date = ? where id in (select calendar_entry_id from"
            + " rt_app_process_request where deployment_request_id = ?) or id in (select calendar_entry_id from"
            + " rt_comp_process_request where id = ?)", System.currentTimeMillis() - 800L * 24 * 3600 * 1000,
            deployment, compRequest));

        JSONObject before = new JSONObject(ok("GET", "/rest/system/configuration", null));
        JSONObject restore = new JSONObject();
        for (String key : SETTINGS) {
            restore.put(key, before.get(key));
        }
        LocalTime at = LocalTime.now().plusSeconds(70);
        try {
            ok("PUT", "/rest/system/configuration", new JSONObject().put("historyCleanupHour", at.getHour())
                .put("historyCleanupMinute", at.getMinute()).put("genericHistoryCleanupEnabled", true)
                .put("historyCleanupEnabled", true).toString());
            long deadline = System.currentTimeMillis() + 180_000;
            while (count("select count(*) from ds_environment where id = ?", envId) > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(3000);
            }
            assertEquals(0, count("select count(*) from ds_environment where id = ?", envId), "environment not purged");
            assertEquals(0, count("select count(*) from ds_env_ver_condition where environment_id = ?", envId));
            // one deleted just now is kept for its 14 days
            assertEquals(1, count("select count(*) from ds_environment where id = ? and ghosted_date > 0", keptId));
            assertEquals(404, TestServer.get().call("GET", "/rest/deploy/environment/" + envId, null).statusCode());
            // the history deletes run before the purge of ghosted objects in the same pass
            assertEquals(0, count("select count(*) from rt_deployment_request where id = ?", deployment), "deployment not deleted");
            assertEquals(0, count("select count(*) from rt_comp_process_request where id = ?", compRequest),
                "component process request not deleted");
        }
        finally {
            ok("PUT", "/rest/system/configuration", restore.toString());
        }
    }

    private static String deployment(Deployments d) throws Exception {
        String request = new JSONObject(ok("POST", "/cli/applicationProcessRequest/request", new JSONObject()
            .put("application", d.app).put("applicationProcess", "old").put("environment", "QA").toString()))
            .getString("requestId");
        return Deployments.awaitResult("/rest/deploy/applicationProcessRequest/" + request).getString("deploymentRequestId");
    }

    private static String componentRequest(Deployments d, String processId) throws Exception {
        String request = new JSONObject(ok("PUT", "/rest/deploy/component/" + d.compId + "/runProcess", new JSONObject()
            .put("environmentId", d.envId).put("resourceId", d.resourceId).put("componentProcessId", processId)
            .put("properties", new JSONObject()).toString())).getString("requestId");
        Deployments.awaitResult("/rest/deploy/componentProcessRequest/" + request);
        return request;
    }

    private static String id(String json) throws Exception {
        return new JSONObject(json).getString("id");
    }

    private static int sql(String statement, Object... values) throws Exception {
        return TestServer.update(TestServer.get().database(), statement, values);
    }

    private static int count(String query, String id) throws Exception {
        try (Connection c = TestServer.get().database(); PreparedStatement s = c.prepareStatement(query)) {
            s.setString(1, id);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
