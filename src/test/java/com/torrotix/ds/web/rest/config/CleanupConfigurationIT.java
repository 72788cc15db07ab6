/*
 * Tests the bulk cleanup settings of components and the refusal of an incomplete environment
 * request, calling TestServer directly and reading each result back from the component listing.
 * One test reads the system defaults, sets a fresh component's days and count to keep, switches it
 * to inherit the system settings and checks what is stored each time.
 */
package com.torrotix.ds.web.rest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Bulk cleanup settings of components under /rest/deploy/managecleanup and the system defaults. */
class CleanupConfigurationIT {

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body);
    }

    private static JSONObject component(String id) throws Exception {
        // Asks for up to 100 rows per page and searches only what this single response holds; an
        // id outside it fails with the rows in the message.
        JSONArray rows = new JSONArray(call("GET", "/rest/deploy/managecleanup/components?rowsPerPage=100", null).body());
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("component " + id + " not listed: " + rows);
    }

    @Test
    void componentCleanupSettingsAreChangedInBulk() throws Exception {
        JSONObject sys = new JSONObject(call("GET", "/rest/deploy/managecleanup/systemCleanup", null).body());
        // Both keys must be present in the system settings; the message shows the whole object if
        // one is missing.
        assertTrue(sys.has("historyCleanupDaysToKeep") && sys.has("enableProcessHistoryCleanup"), sys.toString());

        // The nanoTime suffix keeps this component's name apart from every other component on the
        // server.
        String id = new JSONObject(call("PUT", "/cli/component/create", "{\"name\":\"cleanup-it-" + System.nanoTime()
            + "\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}").body()).getString("id");
        HttpResponse<String> r = call("POST", "/rest/deploy/managecleanup/components",
            "{\"componentIds\":[\"" + id + "\"],\"cleanupDaysToKeep\":12,\"cleanupCountToKeep\":4}");
        // The bulk update answers 204 with no body, so the stored values are read back through the
        // listing.
        assertEquals(204, r.statusCode(), r.body());
        JSONObject row = component(id);
        assertEquals(12, row.getInt("cleanupDaysToKeep"));
        assertEquals(4, row.getInt("cleanupCountToKeep"));

        // inheriting the system settings stores 0 for both, whatever else is sent
        call("POST", "/rest/deploy/managecleanup/components",
            "{\"componentIds\":[\"" + id + "\"],\"inheritSystemCleanup\":true,\"cleanupDaysToKeep\":30}");
        row = component(id);
        assertEquals(0, row.getInt("cleanupDaysToKeep"));
        assertEquals(0, row.getInt("cleanupCountToKeep"));

        // The environment variant of the bulk update is sent without environmentIds, which the
        // server must refuse.
        r = call("POST", "/rest/deploy/managecleanup/environments", "{\"cleanupDaysToKeep\":3}");
        assertEquals(400, r.statusCode());
        // Compared exactly, without trimming, so the message must arrive with no trailing
        // whitespace.
        assertEquals("Missing required value for environmentIds", r.body());
    }
}
