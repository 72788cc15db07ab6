/*
 * Integration tests of the server list and its connection state. The first finds the test server's
 * entry by its agent port, checks the form of its id and key fingerprint, and matches it to the
 * connection-state entry marked as the current server, which must be ONLINE. The second, using a
 * new user without privileges, checks the exact 403 messages for viewing and editing. As the
 * admin, it checks a 400 for deleting an unknown server and a 500 for a connect outside a frontend
 * session. Finally the number of listed servers must be what it was at the start.
 */
package com.torrotix.ds.web.rest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /rest/server: the servers of the agent network (here the test server alone) and their state. */
class ServerResourceIT {

    @Test
    void listsTheTestServerAndItsConnectionState() throws Exception {
        TestServer server = TestServer.get();
        HttpResponse<String> list = server.call("GET", "/rest/server", null);
        assertEquals(200, list.statusCode(), list.body());
        JSONArray servers = new JSONArray(list.body());
        JSONObject self = null;
        // Keeps the last entry whose port equals the server's agent port.
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getInt("port") == server.agentPort()) {
                self = servers.getJSONObject(i);
            }
        }
        assertTrue(self != null, list.body());
        assertTrue(self.getString("serverId").startsWith("server-"), list.body());
        // The fingerprint must be two or more pairs of upper-case hex digits joined by colons, for
        // example 0A:1B:2C.
        assertTrue(self.getString("serverPublicKeyFingerprint").matches("([0-9A-F]{2}:)+[0-9A-F]{2}"), list.body());

        HttpResponse<String> state = server.call("GET", "/rest/server/connectionState", null);
        assertEquals(200, state.statusCode(), state.body());
        JSONArray states = new JSONArray(state.body());
        JSONObject current = null;
        for (int i = 0; i < states.length(); i++) {
            // Keeps the last entry flagged isCurrentServer, which must have the same serverId as
            // the entry found by port.
            if (states.getJSONObject(i).getBoolean("isCurrentServer")) {
                current = states.getJSONObject(i);
            }
        }
        assertTrue(current != null, state.body());
        assertEquals(self.getString("serverId"), current.getString("serverId"));
        assertEquals("ONLINE", current.getString("state"));
    }

    @Test
    void refusesUsersWithoutNetworkSettingsUnknownServersAndConnectsNotFromAFrontend() throws Exception {
        TestServer server = TestServer.get();
        // Taken before the refused calls and compared at the end, to show none of them added or
        // removed a server.
        int servers = new JSONArray(server.call("GET", "/rest/server", null).body()).length();
        String user = "srv-user-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(200, server.call("POST", "/security/user", new JSONObject().put("name", user)
            .put("password", "Srv-pw-1").put("authenticationRealm", "Internal Security").toString()).statusCode());
        for (String path : new String[] {"/rest/server", "/rest/server/connectionState"}) {
            HttpResponse<String> r = server.call("GET", path, null, user, "Srv-pw-1");
            assertEquals(403, r.statusCode(), path);
            // After trimming, the body must equal this message exactly, naming the user and the
            // missing privilege.
            assertEquals("User \"" + user + "\" lacks privilege: View Network Settings", r.body().trim());
        }
        HttpResponse<String> delete = server.call("DELETE", "/rest/server/server-nope", null, user, "Srv-pw-1");
        assertEquals(403, delete.statusCode());
        assertEquals("User \"" + user + "\" lacks privilege: Edit Network Settings", delete.body().trim());
        // As the admin, deleting a random unknown server id answers 400.
        assertEquals(400, server.call("DELETE", "/rest/server/server-" + UUID.randomUUID(), null).statusCode());
        // Only a session authenticated by a frontend (X-UCD-UserID) may connect; the LoginException
        // has no mapper under /rest.
        assertEquals(500, server.call("PUT", "/rest/server/frontend/server-" + UUID.randomUUID() + "/connect", "")
            .statusCode());
        assertEquals(servers, new JSONArray(server.call("GET", "/rest/server", null).body()).length());
    }
}
