/*
 * Drives the status endpoints of a running test server end to end. It creates, lists, changes and
 * deletes statuses through both the /cli/status and /rest/deploy/status paths, and checks that
 * each path sees what the other wrote. Names get a random UUID prefix so that repeated runs
 * against the same server do not clash. The shared body helper asserts the expected HTTP status
 * before it returns the response text.
 */
package com.torrotix.ds.web.rest.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/** Statuses over HTTP: /cli/status and /rest/deploy/status. */
class StatusIT {

    /**
     * Asserts the status code first and passes the body as the failure message, so a refused call
     * shows the server's reason; the body is then returned for parsing or substring checks.
     */
    private static String body(HttpResponse<String> r, int status) {
        assertEquals(status, r.statusCode(), r.body());
        return r.body();
    }

    @Test
    void statusesAreCreatedListedChangedAndDeleted() throws Exception {
        TestServer server = TestServer.get();
        // Eight characters of a random UUID, giving for example "inv-3f9a1c2b", keep names unique
        // across runs without removing earlier ones.
        String inv = "inv-" + UUID.randomUUID().toString().substring(0, 8);
        String ver = "ver-" + UUID.randomUUID().toString().substring(0, 8);

        // The colour's "#" is URL-encoded because a raw "#" would start a URL fragment and cut off
        // the rest of the query. The lowercase type sent here is expected back as "INVENTORY".
        JSONObject created = new JSONObject(body(server.call("POST", "/cli/status/createStatus?type=inventory&status="
            + inv + "&color=" + URLEncoder.encode("#00FF00", StandardCharsets.UTF_8) + "&description=ok&unique=true", null), 200));
        assertEquals("INVENTORY", created.getString("type"));
        assertTrue(created.getBoolean("unique"));
        assertTrue(body(server.call("GET", "/cli/status/getStatuses?type=inventory", null), 200).contains(inv));
        assertTrue(body(server.call("GET", "/rest/deploy/status/inventoryStatuses", null), 200).contains(inv));

        // A PUT without existingId creates the status; its returned id is reused below to update,
        // read and delete the same record.
        String verId = new JSONObject(body(server.call("PUT", "/rest/deploy/status",
            new JSONObject().put("name", ver).put("type", "VERSION").put("color", "#0000FF").put("description", "qa").toString()), 200))
            .getString("id");
        assertEquals(ver, new JSONObject(body(server.call("GET", "/cli/status/getStatus?type=version&status=" + ver, null), 200))
            .getString("name"));
        // Adding existingId turns the same PUT into an update of only the listed fields.
        JSONObject changed = new JSONObject(body(server.call("PUT", "/rest/deploy/status",
            new JSONObject().put("existingId", verId).put("color", "#123456").put("description", "qa2").toString()), 200));
        assertEquals("#123456", changed.getString("color"));
        assertEquals("qa2", new JSONObject(body(server.call("GET", "/rest/deploy/status/" + verId, null), 200)).getString("description"));

        // Deletion answers 204 with no content, so the helper is told to expect that status
        // instead of 200.
        body(server.call("DELETE", "/cli/status?type=inventory&status=" + inv, null), 204);
        assertFalse(body(server.call("GET", "/cli/status/getStatuses?type=inventory", null), 200).contains(inv));
        body(server.call("DELETE", "/rest/deploy/status/" + verId, null), 204);
        assertFalse(body(server.call("GET", "/rest/deploy/status/versionStatuses", null), 200).contains(ver));
    }

    @Test
    void aStatusNameIsTakenOncePerType() throws Exception {
        TestServer server = TestServer.get();
        String name = "dup-" + UUID.randomUUID().toString().substring(0, 8);
        // The first creation succeeds, and the identical second call must come back as 400 with
        // the duplicate-name message.
        body(server.call("POST", "/cli/status/createStatus?type=version&status=" + name, null), 200);
        String refused = body(server.call("POST", "/cli/status/createStatus?type=version&status=" + name, null), 400);
        assertTrue(refused.contains("Status already exists with name: " + name), refused);
        // the same name is free for another type
        body(server.call("POST", "/cli/status/createStatus?type=snapshot&status=" + name, null), 200);
    }
}
