/*
 * Tests teams, role membership and mappings between objects and teams, and what a team member may
 * do. The first test gives a role two actions, creates a team, maps one application to it and
 * leaves a second one unmapped. It then checks that the user is refused before joining the team
 * with that role, is allowed only what the role and mapping give while a member, and is refused
 * again after removal. The other tests cover team updates, group role mappings with their
 * duplicate and unknown-name refusals, and infoAll's omission of deleted applications and
 * processes. status only shortens the status-code checks.
 */
package com.torrotix.security.rest.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Teams, role members and object-to-team mappings; a team member gets what the team's role allows. */
class TeamIT {

    private static int status(HttpResponse<String> r) {
        return r.statusCode();
    }

    @Test
    void teamMemberGetsWhatTheRoleAllowsAndIsRefusedTheRest() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String user = "it-tuser-" + s, role = "it-trole-" + s, team = "it-team-" + s;
        String app = "it-tapp-" + s, otherApp = "it-tapp-other-" + s;
        assertEquals(200, status(server.call("POST", "/security/user", "{\"name\":\"" + user + "\",\"password\":\"T-pw-1\","
            + "\"authenticationRealm\":\"Internal Security\"}")));
        assertEquals(200, status(server.call("POST", "/security/role", "{\"name\":\"" + role + "\",\"description\":\"\"}")));
        // The role gets Add Team Members on System Settings and View Applications on Application.
        // The later 403-to-200 change on the group list and on the application info shows what
        // these allow once the role is held in the team.
        assertEquals(200, status(server.call("POST", "/security/role/" + role + "/actionMappings",
            "{\"action\":\"Add Team Members\",\"resourceType\":\"System Settings\"}")));
        assertEquals(200, status(server.call("POST", "/security/role/" + role + "/actionMappings",
            "{\"action\":\"View Applications\",\"resourceType\":\"Application\"}")));
        // The CLI create returns the team as JSON, and its id is kept for the resourceforteam
        // check.
        HttpResponse<String> created = server.call("PUT", "/cli/team/create?team=" + team + "&description=it", null);
        assertEquals(200, created.statusCode(), created.body());
        String teamId = new JSONObject(created.body()).getString("id");

        // objects mapped to the team, and one that is not
        assertEquals(200, status(server.call("PUT", "/cli/application/create", "{\"name\":\"" + app
            + "\",\"description\":\"\",\"teamMappings\":[{\"teamLabel\":\"" + team + "\"}]}")));
        // otherApp is created without teamMappings, unlike app just above, so it is the object the
        // member must not see.
        assertEquals(200, status(server.call("PUT", "/cli/application/create", "{\"name\":\"" + otherApp
            + "\",\"description\":\"\"}")));
        // Only app was mapped to the team, so exactly one Application entry is expected.
        JSONArray mapped = new JSONArray(server.call("GET", "/rest/security/team/" + team + "/resourceMappings/Application",
            null).body());
        assertEquals(1, mapped.length());
        assertEquals(app, mapped.getJSONObject(0).getString("name"));
        // The type value is passed unchanged as a query parameter, and the answer only has to
        // contain the team's id.
        assertTrue(server.call("GET", "/security/resourceforteam?type=20000000000000000000000000000100", null).body()
            .contains(teamId));

        // Before joining the team the user holds no role, so both reads are refused.
        assertEquals(403, status(server.call("GET", "/security/group", null, user, "T-pw-1")));
        assertEquals(403, status(server.call("GET", "/cli/application/info?application=" + app, null, user, "T-pw-1")));

        // Puts the user in the team with the role; the two checks after it confirm the membership
        // through the user-team mappings list and the team info.
        assertEquals(204, status(server.call("PUT", "/cli/teamsecurity/users?user=" + user + "&team=" + team
            + "&role=" + role, null)));
        assertTrue(server.call("GET", "/security/userteammappings", null).body().contains("\"teamName\":\"" + team + "\""));
        assertTrue(server.call("GET", "/cli/team/info?team=" + team, null).body().contains("\"name\":\"" + user + "\""));

        assertEquals(200, status(server.call("GET", "/security/group", null, user, "T-pw-1")));
        assertEquals(200, status(server.call("GET", "/cli/application/info?application=" + app, null, user, "T-pw-1")));
        // Substring checks are safe to tell apart here: with suffix abc, "it-tapp-abc" does not
        // occur inside "it-tapp-other-abc", so the list must hold the mapped app and lack the
        // other one.
        String apps = server.call("GET", "/cli/application", null, user, "T-pw-1").body();
        assertTrue(apps.contains(app) && !apps.contains(otherApp), apps);
        assertEquals(403, status(server.call("GET", "/cli/application/info?application=" + otherApp, null, user, "T-pw-1")));
        // The role has no action for creating groups or roles, so both creates are refused with
        // 403 even while the user is a member.
        assertEquals(403, status(server.call("POST", "/security/group", "{\"name\":\"it-x-" + s
            + "\",\"authorizationRealm\":\"Internal Security\"}", user, "T-pw-1")));
        assertEquals(403, status(server.call("POST", "/security/role", "{\"name\":\"it-x-" + s + "\"}", user, "T-pw-1")));

        // The path names team, role and user, which removes just this membership. The group list
        // is then refused again and the team info no longer names the user.
        assertEquals(204, status(server.call("DELETE", "/security/team/" + team + "/role/" + role + "/user/" + user, null)));
        assertEquals(403, status(server.call("GET", "/security/group", null, user, "T-pw-1")));
        assertFalse(server.call("GET", "/cli/team/info?team=" + team, null).body().contains("\"name\":\"" + user + "\""));
        server.call("DELETE", "/security/user/" + user, null);
    }

    @Test
    void teamsAndGroupRoleMembers() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String team = "it-team2-" + s, group = "it-tgroup-" + s;
        assertEquals(200, status(server.call("POST", "/security/team", "{\"name\":\"" + team + "\",\"description\":\"d\"}")));
        // The update body repeats the unchanged name, and the GET after it proves the description
        // is now d2.
        assertEquals(200, status(server.call("PUT", "/security/team/" + team, "{\"name\":\"" + team + "\",\"description\":\"d2\"}")));
        assertEquals("d2", new JSONObject(server.call("GET", "/security/team/" + team, null).body()).getString("description"));
        // a CLI update that gives only a description keeps the name
        assertEquals(204, status(server.call("PUT", "/cli/team/update?team=" + team + "&description=d3", null)));
        // Name and description are joined for one comparison, for example "it-team2-abc d3".
        JSONObject updated = new JSONObject(server.call("GET", "/security/team/" + team, null).body());
        assertEquals(team + " d3", updated.getString("name") + " " + updated.getString("description"));
        assertEquals(200, status(server.call("PUT", "/cli/group/create?group=" + group
            + "&authorizationRealm=Internal%20Security", null)));

        // Maps the group into the team with the Administrator role. Adding the same mapping again
        // through the CLI gives 400 with an "already had" message.
        assertEquals(200, status(server.call("POST", "/security/team/" + team + "/roleMappings",
            "{\"role\":\"Administrator\",\"group\":\"" + group + "\"}")));
        JSONArray mappings = new JSONArray(server.call("GET", "/security/team/" + team + "/roleMappings", null).body());
        assertEquals(group, mappings.getJSONObject(0).getJSONObject("group").getString("name"));
        HttpResponse<String> again = server.call("PUT", "/cli/teamsecurity/groups?group=" + group + "&team=" + team
            + "&role=Administrator", null);
        assertEquals(400, again.statusCode());
        assertTrue(again.body().contains("already had"), again.body());
        // After removal, the team's role mapping list is empty.
        assertEquals(204, status(server.call("PUT", "/cli/team/removeGroupFromTeam?group=" + group + "&team=" + team
            + "&role=Administrator", null)));
        assertEquals(0, new JSONArray(server.call("GET", "/security/team/" + team + "/roleMappings", null).body()).length());

        // unknown names and the system team are refused
        assertEquals(404, status(server.call("PUT", "/cli/teamsecurity/users?user=no-such-user-" + s + "&team=" + team
            + "&role=Administrator", null)));
        // An unknown team gives 404. System Team, with the space encoded as %20, refuses deletion
        // with a 4xx or 5xx status.
        assertEquals(404, status(server.call("GET", "/cli/team/info?team=no-such-team-" + s, null)));
        assertTrue(status(server.call("DELETE", "/security/team/System%20Team", null)) >= 400);

        // After deletion the team reads as 404. Group cleanup follows without a status check.
        assertEquals(200, status(server.call("DELETE", "/security/team/" + team, null)));
        assertEquals(404, status(server.call("GET", "/security/team/" + team, null)));
        server.call("PUT", "/cli/group/delete?group=" + group, null);
    }

    @Test
    void teamInfoAllListsNoDeletedObjects() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        // With suffix abc, "it-tapp3-abc" and "it-tapp3-del-abc" do not contain each other, so the
        // substring checks at the end can tell the kept object from the deleted one.
        String team = "it-team3-" + s, app = "it-tapp3-" + s, deleted = "it-tapp3-del-" + s;
        assertEquals(200, status(server.call("PUT", "/cli/team/create?team=" + team + "&description=it", null)));
        // Both applications are mapped to the team when created; the second is deleted right
        // after.
        for (String name : new String[] {app, deleted}) {
            assertEquals(200, status(server.call("PUT", "/cli/application/create", "{\"name\":\"" + name
                + "\",\"description\":\"\",\"teamMappings\":[{\"teamLabel\":\"" + team + "\"}]}")));
        }
        assertEquals(204, status(server.call("DELETE", "/cli/application/deleteApplication?application=" + deleted, null)));
        // Processes reuse the two names. After the loop, processId holds the id of the second
        // process, which is the one named deleted and removed below.
        String processId = null;
        for (String name : new String[] {app, deleted}) {
            HttpResponse<String> process = server.call("PUT", "/rest/process", "{\"name\":\"" + name
                + "\",\"description\":\"\",\"teamMappings\":[{\"teamLabel\":\"" + team + "\"}]}");
            assertEquals(200, process.statusCode(), process.body());
            processId = new JSONObject(process.body()).getString("id");
        }
        // Any status under 300 counts as success here, not only 200.
        assertTrue(status(server.call("DELETE", "/rest/process/" + processId, null)) < 300);

        HttpResponse<String> all = server.call("GET", "/cli/team/infoAll", null);
        assertEquals(200, all.statusCode(), all.body());
        JSONArray teams = new JSONArray(all.body());
        String apps = null, processes = null;
        // Finds the team's entry by name. If it were absent, apps would stay null and the first
        // assertion would fail before processes is used.
        for (int i = 0; i < teams.length(); i++) {
            if (team.equals(teams.getJSONObject(i).getString("name"))) {
                apps = teams.getJSONObject(i).getJSONArray("applications").toString();
                processes = teams.getJSONObject(i).getJSONArray("processes").toString();
            }
        }
        assertTrue(apps != null && apps.contains(app) && !apps.contains(deleted), String.valueOf(apps));
        assertTrue(processes.contains(app) && !processes.contains(deleted), processes);
    }
}
