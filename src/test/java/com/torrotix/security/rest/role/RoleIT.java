/*
 * Tests roles, their action mappings, resource roles and resource types through /security and
 * /rest/security. The first test builds an Application resource role and a role with three action
 * mappings, copies the role, removes one mapping, renames the copy, and deletes everything. The
 * second test checks refusals: the protected Administrator role, duplicate and empty names, an
 * unknown action, and changes made by a user without rights. The last test assigns an Environment
 * resource role as an application's team type and expects it not to show among the team's
 * Application mappings.
 */
package com.torrotix.security.rest.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Roles and their action mappings, resource roles and resource types. */
class RoleIT {

    @Test
    void rolesActionMappingsAndResourceRoles() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String role = "it-role-" + s, resourceRole = "it-rrole-" + s;

        // The resource role is bound to the Application type. Its later description change is
        // checked through the type's resourceRoles list, not by reading the role itself.
        HttpResponse<String> rr = server.call("POST", "/security/resourceRole", "{\"name\":\"" + resourceRole
            + "\",\"description\":\"d\",\"resourceType\":\"Application\"}");
        assertEquals(200, rr.statusCode(), rr.body());
        assertEquals(200, server.call("PUT", "/security/resourceRole/" + resourceRole, "{\"name\":\"" + resourceRole
            + "\",\"description\":\"d2\"}").statusCode());
        JSONArray typeRoles = new JSONArray(server.call("GET", "/security/resourceType/Application/resourceRoles", null).body());
        assertTrue(typeRoles.toString().contains("\"d2\""), typeRoles.toString());
        // These names, View Applications and System Settings, are used by the action mappings
        // further down.
        assertTrue(server.call("GET", "/security/resourceType/Application/actions", null).body().contains("View Applications"));
        assertTrue(server.call("GET", "/security/resourceType", null).body().contains("\"System Settings\""));

        assertEquals(200, server.call("POST", "/security/role", "{\"name\":\"" + role + "\",\"description\":\"d\"}").statusCode());
        // Mappings can be posted singly with action or in bulk with actions. One single mapping
        // plus a list of two gives the three entries counted below. Only the first mapping names a
        // resource role.
        assertEquals(200, server.call("POST", "/security/role/" + role + "/actionMappings",
            "{\"action\":\"View Applications\",\"resourceType\":\"Application\",\"resourceRole\":\"" + resourceRole + "\"}")
            .statusCode());
        assertEquals(200, server.call("POST", "/security/role/" + role + "/actionMappings",
            "{\"actions\":[\"Manage Tags\",\"View Users\"],\"resourceType\":\"System Settings\"}").statusCode());
        JSONArray mappings = new JSONArray(server.call("GET", "/security/role/" + role + "/actionMappings", null).body());
        assertEquals(3, mappings.length(), mappings.toString());

        // The copy takes a new name and description and must carry all three mappings of the
        // source role.
        HttpResponse<String> copy = server.call("PUT", "/security/role/" + role + "/copy", "{\"name\":\"" + role
            + "-copy\",\"description\":\"c\"}");
        assertEquals(200, copy.statusCode(), copy.body());
        assertEquals(3, new JSONArray(server.call("GET", "/security/role/" + role + "-copy/actionMappings", null).body()).length());

        // A DELETE with a body naming the action and type removes one mapping, so 3 becomes 2 on
        // the source role.
        assertEquals(200, server.call("DELETE", "/security/role/" + role + "/actionMappings",
            "{\"action\":\"View Users\",\"resourceType\":\"System Settings\"}").statusCode());
        assertEquals(2, new JSONArray(server.call("GET", "/security/role/" + role + "/actionMappings", null).body()).length());

        // Renaming is done by PUT on the old path, and the role is then read under its new name.
        assertEquals(200, server.call("PUT", "/security/role/" + role + "-copy", "{\"name\":\"" + role
            + "-renamed\",\"description\":\"r\"}").statusCode());
        assertEquals("r", new JSONObject(server.call("GET", "/security/role/" + role + "-renamed", null).body())
            .getString("description"));
        assertEquals(200, server.call("DELETE", "/security/role/" + role + "-renamed", null).statusCode());
        assertEquals(200, server.call("DELETE", "/security/role/" + role, null).statusCode());
        // The substring check on role also covers role-copy and role-renamed, since both names
        // begin with it.
        assertFalse(server.call("GET", "/security/role", null).body().contains(role));
        assertEquals(200, server.call("DELETE", "/security/resourceRole/" + resourceRole, null).statusCode());
    }

    @Test
    void roleRulesAndRefusals() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String role = "it-role2-" + s;
        assertEquals(200, server.call("POST", "/security/role", "{\"name\":\"" + role + "\"}").statusCode());

        // The Administrator role is refused deletion with 403, and the body must explain that it
        // cannot be deleted.
        HttpResponse<String> admin = server.call("DELETE", "/security/role/Administrator", null);
        assertEquals(403, admin.statusCode());
        assertTrue(admin.body().contains("cannot be deleted"), admin.body());
        // Renaming to a name that is already taken gives 400 with an already-exists message, and
        // the empty name on the next call is also 400.
        HttpResponse<String> taken = server.call("PUT", "/security/role/" + role, "{\"name\":\"Administrator\"}");
        assertEquals(400, taken.statusCode());
        assertTrue(taken.body().contains("already exists"), taken.body());
        assertEquals(400, server.call("PUT", "/security/role/" + role, "{\"name\":\"\"}").statusCode());
        assertTrue(server.call("POST", "/security/role/" + role + "/actionMappings",
            "{\"action\":\"No Such Action\",\"resourceType\":\"Application\"}").statusCode() >= 400);

        // only a security manager changes roles
        String user = "it-ruser-" + s;
        assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user + "\",\"password\":\"R-pw-1\","
            + "\"authenticationRealm\":\"Internal Security\"}").statusCode());
        // The new user has no team or role, so edits are refused with 403. The target name "x"
        // plus the suffix is unused, so the refusal cannot be a name clash.
        assertEquals(403, server.call("PUT", "/security/role/" + role, "{\"name\":\"x" + s + "\"}", user, "R-pw-1").statusCode());
        assertEquals(403, server.call("DELETE", "/security/role/" + role, null, user, "R-pw-1").statusCode());

        // the web UI's security lookups
        assertTrue(server.call("GET", "/rest/security/getTeamsForCurrentUser", null).body().contains("System Team"));
        assertEquals(200, server.call("GET", "/rest/security/teamsWithCreateAction/Application", null).statusCode());
        assertEquals(200, server.call("GET", "/rest/security/role/" + role + "/processes", null).statusCode());

        // Cleanup; neither status is asserted.
        server.call("DELETE", "/security/role/" + role, null);
        server.call("DELETE", "/security/user/" + user, null);
    }

    @Test
    void teamMappingTakesNoResourceRoleOfAnotherType() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String envRole = "it-envrole-" + s, team = "it-rteam-" + s, app = "it-rapp-" + s;
        assertEquals(200, server.call("POST", "/security/resourceRole", "{\"name\":\"" + envRole
            + "\",\"description\":\"d\",\"resourceType\":\"Environment\"}").statusCode());
        assertEquals(200, server.call("PUT", "/cli/team/create?team=" + team + "&description=it", null).statusCode());
        assertEquals(200, server.call("PUT", "/cli/application/create", "{\"name\":\"" + app
            + "\",\"description\":\"\"}").statusCode());

        // an Environment role named as an application's team type
        server.call("PUT", "/cli/application/teams?application=" + app + "&team=" + team + "&type=" + envRole, null);
        // The result of the team-type assignment is not asserted. Whether that call was refused or
        // ignored, the test only requires that the team's Application mappings do not contain the
        // Environment role's name. Nothing this test creates is deleted.
        String mapped = server.call("GET", "/rest/security/team/" + team + "/resourceMappings/Application", null).body();
        assertFalse(mapped.contains(envRole), mapped);
    }
}
