package com.torrotix.ds.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The daily audit-log cleanup event, moved to the next minute with a retention of 0 days, is booked
 * on the system calendar, fires, deletes the audit entries older than its run and books the next day.
 */
class CleanupScheduledEventsIT {

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body);
    }

    private static long auditEntriesBefore(long time) throws Exception {
        JSONArray entries = new JSONArray(call("GET", "/rest/auditentry?rowsPerPage=500", null).body());
        long count = 0;
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getLong("date") < time) {
                count++;
            }
        }
        return count;
    }

    @Test
    void auditLogCleanupRunsAtItsScheduledTime() throws Exception {
        String before = call("GET", "/rest/system/configuration/auditLogSettings", null).body();
        long t0 = System.currentTimeMillis();
        assertTrue(auditEntriesBefore(t0) > 0, "no audit entries to clean up");
        LocalTime at = LocalTime.now().plusMinutes(1);
        try {
            HttpResponse<String> r = call("PUT", "/rest/system/configuration/auditLogSettings",
                "{\"auditLogCleanupEnabled\":true,\"auditLogRetentionLength\":0,\"auditLogCleanupHour\":"
                + at.getHour() + ",\"auditLogCleanupMinute\":" + at.getMinute() + "}");
            assertEquals(204, r.statusCode(), r.body());
            long deadline = System.currentTimeMillis() + 150_000;
            while (auditEntriesBefore(t0) > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(3000);
            }
            assertEquals(0, auditEntriesBefore(t0), "audit entries older than the cleanup run remain");
            Path cleanupLog = TestServer.get().home().resolve("var/log/cleanup.out");
            String log = Files.readString(cleanupLog);
            assertTrue(log.contains("Handling Cleanup Rest Call Log event"), log);
            assertTrue(log.contains("Scheduling next CleanupAuditLogs cleanup"), log);
        }
        finally {
            call("PUT", "/rest/system/configuration/auditLogSettings", new JSONObject(before).toString());
        }
    }
}
