/*
 * Exercises user management on the shared test server through the REST and CLI endpoints. The
 * lifecycle test creates a user, reads and renames it, logs in with its password, changes the
 * password, and finds the user by email and id. It then deletes the user and checks that both
 * login and lookup fail. The second test covers CLI create, update and delete, and the refusals:
 * the admin cannot be deleted, a plain user cannot touch other users, and an empty password or a
 * duplicate name is rejected.
 */
package com.torrotix.security.rest.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Users through /security/user and /cli/user. */
class UserIT {

    @Test
    void userLifecycle() throws Exception {
        TestServer server = TestServer.get();
        // The random suffix keeps names, and the email built from them, unique per run; the email
        // lookups below rely on that to find exactly one user.
        String name = "it-user-" + UUID.randomUUID().toString().substring(0, 8);
        String email = name + "@example.com";

        HttpResponse<String> created = server.call("POST", "/security/user", "{\"name\":\"" + name
            + "\",\"password\":\"First-pw-1\",\"email\":\"" + email + "\",\"actualName\":\"It User\","
            + "\"authenticationRealm\":\"Internal Security\"}");
        assertEquals(200, created.statusCode(), created.body());
        String id = new JSONObject(created.body()).getString("id");

        // The id is matched with its quotes so it cannot match inside a longer value.
        assertTrue(server.call("GET", "/security/user", null).body().contains("\"" + id + "\""));
        assertEquals("It User", new JSONObject(server.call("GET", "/security/user/" + name, null).body())
            .getString("actualName"));

        // The body carries only actualName; the reply is the updated user.
        HttpResponse<String> updated = server.call("PUT", "/security/user/" + name, "{\"actualName\":\"Renamed\"}");
        assertEquals("Renamed", new JSONObject(updated.body()).getString("actualName"));

        // Called with the new user's own name and password instead of the default credentials, so
        // whoami reports this user.
        HttpResponse<String> whoami = server.call("GET", "/security/user/whoami", null, name, "First-pw-1");
        assertEquals(id, new JSONObject(whoami.body()).getString("id"));

        assertEquals(200, server.call("PUT", "/security/user/" + name + "/setPassword",
            "{\"password\":\"Second-pw-2\"}").statusCode());
        // The password change takes effect at once: the old password now gets 401 and the new one
        // 200.
        assertEquals(401, server.call("GET", "/security/user/whoami", null, name, "First-pw-1").statusCode());
        assertEquals(200, server.call("GET", "/security/user/whoami", null, name, "Second-pw-2").statusCode());
        assertEquals(200, server.call("PUT", "/security/user/" + name + "/unlock", "{}").statusCode());

        JSONObject byEmail = new JSONObject(server.call("GET", "/cli/user/firstUserWithEmail?email=" + email, null).body());
        assertEquals(id, byEmail.getString("id"));
        JSONArray all = new JSONArray(server.call("GET", "/cli/user/allUsersWithEmail?email=" + email, null).body());
        assertEquals(1, all.length());
        // The info lookup accepts an id here and a name elsewhere in these tests.
        assertEquals(name, new JSONObject(server.call("GET", "/cli/user/info?user=" + id, null).body()).getString("name"));

        assertEquals(200, server.call("DELETE", "/security/user/" + name, null).statusCode());
        assertEquals(401, server.call("GET", "/security/user/whoami", null, name, "Second-pw-2").statusCode());
        // After deletion the lookup by name gives 404, so the user is gone, not only unable to log
        // in.
        assertEquals(404, server.call("GET", "/cli/user/info?user=" + name, null).statusCode());
    }

    @Test
    void cliUserAndRefusals() throws Exception {
        TestServer server = TestServer.get();
        String name = "it-cliuser-" + UUID.randomUUID().toString().substring(0, 8);

        // The CLI creates with PUT and a JSON body, where the REST endpoint uses POST.
        HttpResponse<String> created = server.call("PUT", "/cli/user/create", "{\"name\":\"" + name
            + "\",\"password\":\"Cli-pw-1\",\"email\":\"" + name + "@example.com\","
            + "\"authenticationRealm\":\"Internal Security\"}");
        assertEquals(200, created.statusCode(), created.body());
        // The update answers 204 with no body, so the new email is checked through the info
        // lookup.
        assertEquals(204, server.call("PUT", "/cli/user/update?user=" + name, "{\"email\":\"new-" + name
            + "@example.com\"}").statusCode());
        assertEquals("new-" + name + "@example.com",
            new JSONObject(server.call("GET", "/cli/user/info?user=" + name, null).body()).getString("email"));

        // the admin cannot be deleted; a plain user may neither delete nor read other users
        HttpResponse<String> adminDelete = server.call("DELETE", "/security/user/admin", null);
        assertEquals(403, adminDelete.statusCode());
        assertTrue(adminDelete.body().contains("cannot be deleted"), adminDelete.body());
        // As a plain user, with its own credentials, the request is refused before any admin rule
        // applies.
        assertEquals(403, server.call("DELETE", "/security/user/admin", null, name, "Cli-pw-1").statusCode());
        assertEquals(403, server.call("GET", "/security/user/admin", null, name, "Cli-pw-1").statusCode());
        assertEquals(403, server.call("PUT", "/security/user/admin/setPassword", "{\"password\":\"x\"}",
            name, "Cli-pw-1").statusCode());
        // an empty password and a second user of the same name in the same realm are refused
        HttpResponse<String> empty = server.call("POST", "/security/user", "{\"name\":\"" + name + "-2\","
            + "\"password\":\"\",\"authenticationRealm\":\"Internal Security\"}");
        // An empty password is a bad request (400), while the duplicate name below is refused with
        // 403.
        assertEquals(400, empty.statusCode(), empty.body());
        HttpResponse<String> duplicate = server.call("POST", "/security/user", "{\"name\":\"" + name + "\","
            + "\"password\":\"Cli-pw-1\",\"authenticationRealm\":\"Internal Security\"}");
        assertEquals(403, duplicate.statusCode());
        assertTrue(duplicate.body().contains("already exists"), duplicate.body());

        // The CLI deletes with PUT and answers 204; the 404 after it confirms removal.
        assertEquals(204, server.call("PUT", "/cli/user/delete?user=" + name, null).statusCode());
        assertEquals(404, server.call("GET", "/cli/user/info?user=" + name, null).statusCode());
    }
}
