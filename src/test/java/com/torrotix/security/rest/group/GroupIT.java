/*
 * Drives groups through two interfaces: the JSON resource under /security/group and the
 * query-parameter commands under /cli/group. Each test creates a uniquely named user in the
 * Internal Security realm, builds a group holding that user, changes and clears its membership,
 * and then deletes the group. The REST membership calls answer 200, while the CLI addUser,
 * removeUser and delete commands answer 204. The user is deleted at the end without checking the
 * result.
 */
package com.torrotix.security.rest.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Groups and their members through /security/group and /cli/group. */
class GroupIT {

    @Test
    void groupsAndMembers() throws Exception {
        TestServer server = TestServer.get();
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String user = "it-guser-" + suffix;
        String group = "it-group-" + suffix;
        assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user + "\",\"password\":\"G-pw-1\","
            + "\"authenticationRealm\":\"Internal Security\"}").statusCode());

        // The group is created with the user already in it, so the first entry of the members list
        // must be that user.
        HttpResponse<String> created = server.call("POST", "/security/group", "{\"name\":\"" + group
            + "\",\"authorizationRealm\":\"Internal Security\",\"users\":[\"" + user + "\"]}");
        assertEquals(200, created.statusCode(), created.body());
        assertEquals(user, new JSONArray(server.call("GET", "/security/group/" + group + "/members", null).body())
            .getJSONObject(0).getString("name"));

        // The body carries only a new name. Because the rename changes the group's path, the local
        // variable is updated before any later call uses it.
        assertEquals(200, server.call("PUT", "/security/group/" + group, "{\"name\":\"" + group + "-b\"}").statusCode());
        group = group + "-b";
        assertTrue(server.call("GET", "/security/group", null).body().contains(group));
        // Removing the only member leaves an empty array of length 0. The user is added back by
        // PUT so that the permission checks below run as a member.
        assertEquals(200, server.call("DELETE", "/security/group/" + group + "/members/" + user, null).statusCode());
        assertEquals(0, new JSONArray(server.call("GET", "/security/group/" + group + "/members", null).body()).length());
        assertEquals(200, server.call("PUT", "/security/group/" + group + "/members/" + user, null).statusCode());

        // a member may look at the group's members, but not at the group list
        assertEquals(200, server.call("GET", "/security/group/" + group + "/members", null, user, "G-pw-1").statusCode());
        assertEquals(403, server.call("GET", "/security/group", null, user, "G-pw-1").statusCode());
        // Changing membership, here by adding admin, is also refused to the member.
        assertEquals(403, server.call("PUT", "/security/group/" + group + "/members/admin", null, user, "G-pw-1")
            .statusCode());

        assertEquals(200, server.call("DELETE", "/security/group/" + group, null).statusCode());
        assertFalse(server.call("GET", "/security/group", null).body().contains(group));
        // Cleanup only; its status is not asserted, so a failed deletion does not fail the test.
        server.call("DELETE", "/security/user/" + user, null);
    }

    @Test
    void cliGroups() throws Exception {
        TestServer server = TestServer.get();
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String user = "it-cguser-" + suffix;
        String group = "it-cgroup-" + suffix;
        assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user + "\",\"password\":\"G-pw-1\","
            + "\"authenticationRealm\":\"Internal Security\"}").statusCode());

        // The realm name is URL-encoded, with %20 for the space in Internal Security.
        assertEquals(200, server.call("PUT", "/cli/group/create?group=" + group
            + "&authorizationRealm=Internal%20Security", null).statusCode());
        assertEquals(204, server.call("PUT", "/cli/group/addUser?group=" + group + "&user=" + user, null).statusCode());
        // export returns an object whose users field is an array of names, while exportDetailed
        // returns an array of entries that name the user under userName.
        JSONObject exported = new JSONObject(server.call("GET", "/cli/group/export?group=" + group, null).body());
        assertEquals(user, exported.getJSONArray("users").getString(0));
        assertEquals(user, new JSONArray(server.call("GET", "/cli/group/exportDetailed?group=" + group, null).body())
            .getJSONObject(0).getString("userName"));
        assertEquals(204, server.call("PUT", "/cli/group/removeUser?group=" + group + "&user=" + user, null).statusCode());
        assertEquals(0, new JSONObject(server.call("GET", "/cli/group/export?group=" + group, null).body())
            .getJSONArray("users").length());

        // The user exists, so the 404 here can only come from the unknown group name.
        assertEquals(404, server.call("PUT", "/cli/group/addUser?group=no-such-group-" + suffix + "&user=" + user, null)
            .statusCode());
        assertEquals(204, server.call("PUT", "/cli/group/delete?group=" + group, null).statusCode());
        // Once the group is deleted, export answers 404 just as it does for a group that never
        // existed.
        assertEquals(404, server.call("GET", "/cli/group/export?group=" + group, null).statusCode());
        server.call("DELETE", "/security/user/" + user, null);
    }
}
