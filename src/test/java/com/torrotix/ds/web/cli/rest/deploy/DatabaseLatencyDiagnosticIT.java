/*
 * Checks over HTTP that the database latency diagnostic answers the default caller with query
 * statistics. It then checks that a freshly created user without the Settings Tab privilege gets a
 * 403 with the exact refusal text.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** GET /cli/diagnostics/latency runs the database latency diagnostic for users with "Settings Tab". */
class DatabaseLatencyDiagnosticIT {

    @Test
    void measuresTheDatabaseLatencyAndRefusesUsersWithoutSettings() throws Exception {
        TestServer server = TestServer.get();
        HttpResponse<String> r = server.call("GET", "/cli/diagnostics/latency", null);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject latency = new JSONObject(r.body());
        // The diagnostic is expected to run exactly 50 queries, none of them failing.
        assertEquals(50, latency.getInt("numQueries"), r.body());
        assertEquals(0, latency.getInt("numFailedQueries"), r.body());
        // Timings vary between runs, so only relations are asserted: minimum ≤ average ≤ maximum,
        // and the maximum can't exceed the total of all query times.
        assertTrue(latency.getLong("minQueryTime") <= latency.getDouble("avgQueryTime")
            && latency.getDouble("avgQueryTime") <= latency.getLong("maxQueryTime"), r.body());
        assertTrue(latency.getLong("maxQueryTime") <= latency.getLong("totalQueryTime"), r.body());

        // An eight-character random suffix keeps the user name unique across runs against the same
        // server.
        String user = "lat-user-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, server.call("POST", "/security/user", new JSONObject().put("name", user)
            .put("password", "Lat-pw-1").put("authenticationRealm", "Internal Security").toString()).statusCode());
        // The five-argument call authenticates as the new user, who was given no privileges, so
        // the request is refused.
        HttpResponse<String> refused = server.call("GET", "/cli/diagnostics/latency", null, user, "Lat-pw-1");
        assertEquals(403, refused.statusCode());
        assertEquals("User \"" + user + "\" lacks privilege: Settings Tab", refused.body().trim());
    }
}
