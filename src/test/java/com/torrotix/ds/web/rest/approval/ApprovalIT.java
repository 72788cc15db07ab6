/*
 * Builds users, roles, an application whose environment E requires approval, and that
 * environment's approval process through the HTTP API. It then files requests and acts on their
 * approval tasks as the approving user. The public static helpers approver, appNeedingApproval,
 * request and status can be reused. approver must supply the role before appNeedingApproval can
 * restrict the task to it. Approvals and request runs are asynchronous, so each state change is
 * awaited with waitFor polls instead of being checked at once.
 */
package com.torrotix.ds.web.rest.approval;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An environment's approval process; requests wait, a user with the role approves, rejects, revokes. */
public class ApprovalIT {
    /**
     * Every user made by approver gets this password, which is what lets as log in as any of them.
     */
    public static final String PW = "Appr-pw-1";

    /** A user in the System Team with a role that may view and run on environments; returns the role name. */
    public static String approver(String user) throws Exception {
        // Creates the user in the Internal Security realm with PW, and creates a role with a
        // unique name.
        String role = unique("approver");
        ok("POST", "/security/user", new JSONObject().put("name", user).put("password", PW)
            .put("email", user + "@example.test").put("authenticationRealm", "Internal Security").toString());
        ok("POST", "/security/role", new JSONObject().put("name", role).put("description", "").toString());
        // Five pairs of action name and resource type, each mapped onto the role.
        String[][] actions = {{"View Applications", "Application"}, {"View Environments", "Environment"},
            {"Execute on Environments", "Environment"}, {"View Resources", "Resource"}, {"View Components", "Component"}};
        for (String[] a : actions) {
            ok("POST", "/security/role/" + role + "/actionMappings",
                new JSONObject().put("action", a[0]).put("resourceType", a[1]).toString());
        }
        // The role's actions take effect through team membership: the user joins the System Team
        // with this role.
        ok("PUT", "/cli/teamsecurity/users?user=" + q(user) + "&team=" + q("System Team") + "&role=" + q(role), null);
        return role;
    }

    /** An application with a process "quick" (no steps) and environment E whose approval is one task for the roles. */
    public static String appNeedingApproval(String... roles) throws Exception {
        String app = unique("appr");
        createApplication(app);
        String group = unique("grp");
        obj("PUT", "/cli/resource/create", new JSONObject().put("name", group).toString());
        // requireApprovals=true makes requests to E wait for approval. The body is the new
        // environment's id, trimmed before use in paths.
        String envId = ok("PUT", "/cli/environment/createEnvironment?application=" + q(app)
            + "&name=E&requireApprovals=true", null).trim();
        // Attaches the new resource group as E's base resource.
        ok("PUT", "/cli/environment/addBaseResource?application=" + q(app) + "&environment=E&resource=" + q("/" + group), null);
        createProcess(app, "quick");
        // One restriction per role, so a user holding any of the given roles gets the task;
        // eachRestrictedRoleGetsTheTask relies on this.
        JSONArray restrictions = new JSONArray();
        for (String role : roles) {
            restrictions.put(new JSONObject().put("roleName", role));
        }
        JSONObject task = new JSONObject().put("type", "environmentApprovalTask").put("name", "ok")
            .put("commentRequired", false).put("propDefs", new JSONArray())
            .put("roleRestrictionData", new JSONObject().put("contextType", "ENVIRONMENT")
                .put("roleRestrictions", restrictions));
        // Saves a process graph holding only this approval task as E's approval process.
        ok("PUT", "/rest/approval/approvalProcess/" + envId + "/saveActivities", graph(task).toString());
        return app;
    }

    /**
     * Chains the steps in order. children starts with the finish step "fin" and then lists each
     * step. The first edge has no "from", each later edge links a step to the next, and the last
     * edge goes to fin. For example, graph(ok) gives children [fin, ok] and edges {to ok} and
     * {from ok, to fin}. With no steps there is a single edge straight to fin.
     */
    static JSONObject graph(JSONObject... steps) throws Exception {
        JSONArray children = new JSONArray().put(new JSONObject().put("type", "finish").put("name", "fin"));
        JSONArray edges = new JSONArray();
        String prev = null;
        for (JSONObject s : steps) {
            children.put(s);
            JSONObject e = new JSONObject().put("to", s.getString("name")).put("type", "ALWAYS").put("value", "");
            // put returns the same object, so "from" is added to e in place.
            edges.put(prev == null ? e : e.put("from", prev));
            prev = s.getString("name");
        }
        JSONObject last = new JSONObject().put("to", "fin").put("type", "ALWAYS").put("value", "");
        edges.put(prev == null ? last : last.put("from", prev));
        return new JSONObject().put("type", "graph").put("name", "root").put("children", children)
            .put("edges", edges).put("offsets", new JSONArray());
    }

    /**
     * Requests the process "quick" on E with no versions. A non-null date, in epoch milliseconds
     * as text, schedules the request instead of running it now.
     */
    public static String request(String app, String date) throws Exception {
        JSONObject body = new JSONObject().put("application", app).put("applicationProcess", "quick")
            .put("environment", "E").put("versions", new JSONArray());
        if (date != null) {
            body.put("date", date);
        }
        return obj("PUT", "/cli/applicationProcessRequest/request", body.toString()).getString("requestId");
    }

    /**
     * Returns result_v2, the field the tests compare against AWAITING_APPROVAL, SUCCEEDED,
     * APPROVAL_REJECTED or CANCELED.
     */
    public static String status(String request) throws Exception {
        return obj("GET", "/cli/applicationProcessRequest/requestStatus?request=" + request, null).getString("result_v2");
    }

    /**
     * Sends the request with the given user's credentials and PW instead of the default ones.
     */
    static HttpResponse<String> as(String user, String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body, user, PW);
    }

    /** The open approval task of the request, as the given user sees it. */
    static String taskOf(String user, String request) throws Exception {
        String[] found = new String[1];
        waitFor("the approval task", 30000, () -> {
            JSONArray tasks = new JSONArray(as(user, "GET", "/cli/approval/task/tasksForUser", null).body());
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                if (request.equals(t.getJSONObject("applicationProcessRequest").getString("id"))) {
                    found[0] = t.getString("id");
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    void requestWaitsForTheRoleThenRunsOrIsRefused() throws Exception {
        String user = unique("approver");
        String app = appNeedingApproval(approver(user));

        String approved = request(app, null);
        // The request must first reach AWAITING_APPROVAL before the approver acts on it.
        waitFor("awaiting approval", 30000, () -> "AWAITING_APPROVAL".equals(status(approved)));
        HttpResponse<String> pass = as(user, "PUT", "/cli/approval/task/" + taskOf(user, approved) + "/close",
            new JSONObject().put("comment", "fine").put("passFail", "passed").toString());
        assertEquals(200, pass.statusCode(), pass.body());
        waitFor("the approved request to run", 60000, () -> "SUCCEEDED".equals(status(approved)));

        String rejected = request(app, null);
        // Rejects through the /rest path instead of /cli, with a 400-character comment ("no, "
        // repeated 100 times).
        HttpResponse<String> fail = as(user, "PUT", "/rest/approval/task/" + taskOf(user, rejected) + "/close",
            new JSONObject().put("comment", "no, ".repeat(100)).put("passFail", "failed").toString());
        assertEquals(200, fail.statusCode(), fail.body());
        waitFor("the rejection", 60000, () -> "APPROVAL_REJECTED".equals(status(rejected)));

        // a scheduled request's approval is revoked before it fires
        String scheduled = request(app, Long.toString(System.currentTimeMillis() + 3600000L));
        // The task is only awaited, not closed, so the revocation happens while the approval is
        // still open.
        taskOf(user, scheduled);
        ok("PUT", "/rest/deploy/applicationProcessRequest/" + scheduled + "/revokeApproval",
            new JSONObject().put("comment", "revoked").toString());
        waitFor("the revocation", 30000, () -> "CANCELED".equals(status(scheduled)));

        // Reads the saved process back by the environment's id. Entry 1 of children is the task,
        // because graph puts the finish step at index 0.
        JSONObject process = obj("GET", "/rest/approval/approvalProcess/" + obj("GET", "/cli/environment/info?application="
            + q(app) + "&environment=E", null).getString("id"), null);
        assertEquals("environmentApprovalTask", process.getJSONObject("rootActivity").getJSONArray("children")
            .getJSONObject(1).getString("type"));
    }

    /**
     * Adds a SELECT property to the approval task, then approves by answering it with one of its
     * allowed values.
     */
    @Test
    void approverAnswersASelectPropertyWithItsValue() throws Exception {
        String user = unique("approver");
        String role = approver(user);
        String app = appNeedingApproval(role);
        String envId = obj("GET", "/cli/environment/info?application=" + q(app) + "&environment=E", null).getString("id");
        JSONObject choice = new JSONObject().put("name", "choice").put("type", "SELECT").put("allowedValues",
            new JSONArray().put(new JSONObject().put("value", "v1").put("label", "Version one")));
        JSONObject task = new JSONObject().put("type", "environmentApprovalTask").put("name", "ok")
            .put("commentRequired", false).put("propDefs", new JSONArray().put(choice))
            .put("roleRestrictionData", new JSONObject().put("contextType", "ENVIRONMENT")
                .put("roleRestrictions", new JSONArray().put(new JSONObject().put("roleName", role))));
        ok("PUT", "/rest/approval/approvalProcess/" + envId + "/saveActivities", graph(task).toString());

        String request = request(app, null);
        HttpResponse<String> pass = as(user, "PUT", "/cli/approval/task/" + taskOf(user, request) + "/close",
            new JSONObject().put("comment", "").put("passFail", "passed").put("p:choice", "v1").toString());
        assertEquals(200, pass.statusCode(), pass.body());
        // optString returns an empty string when result_v2 is absent, so the poll keeps trying
        // instead of throwing.
        waitFor("the approved request to run", 60000, () -> "SUCCEEDED".equals(obj("GET",
            "/cli/applicationProcessRequest/requestStatus?request=" + request, null).optString("result_v2")));
    }

    /**
     * The task is restricted to two roles, and the holder of the second role can close it.
     */
    @Test
    void eachRestrictedRoleGetsTheTask() throws Exception {
        String first = unique("approver");
        String second = unique("approver");
        String app = appNeedingApproval(approver(first), approver(second));

        String request = request(app, null);
        HttpResponse<String> pass = as(second, "PUT", "/cli/approval/task/" + taskOf(second, request) + "/close",
            new JSONObject().put("comment", "").put("passFail", "passed").toString());
        assertEquals(200, pass.statusCode(), pass.body());
    }

    @Test
    void approvalRefusals() throws Exception {
        String user = unique("approver");
        String app = appNeedingApproval(approver(user));
        String envId = obj("GET", "/cli/environment/info?application=" + q(app) + "&environment=E", null).getString("id");

        // an approval process without an approval task is refused
        HttpResponse<String> noTask = raw("PUT", "/rest/approval/approvalProcess/" + envId + "/saveActivities",
            graph().toString());
        assertEquals(400, noTask.statusCode());
        assertTrue(noTask.body().contains("Finish step should have an edge to at least one approval task"), noTask.body());

        // an immediate request's approval cannot be revoked; the approval answers with its request
        String now = request(app, null);
        String task = taskOf(user, now);
        HttpResponse<String> revoke = raw("PUT", "/rest/deploy/applicationProcessRequest/" + now + "/revokeApproval",
            new JSONObject().put("comment", "x").toString());
        assertEquals(400, revoke.statusCode());
        assertTrue(revoke.body().contains("Can't revoke approval for a request which was already fired."), revoke.body());
        // The approver is new and the only open task is for this request, so entry 0 of the list
        // is its task.
        String approvalId = new JSONArray(as(user, "GET", "/cli/approval/task/tasksForUser", null).body())
            .getJSONObject(0).getJSONObject("approval").getString("id");
        JSONObject approval = obj("GET", "/rest/approval/approval/" + approvalId + "/withTrace", null);
        assertEquals(now, approval.getJSONObject("appRequest").getString("id"));
        // The approval holds exactly one task, the one in this environment's process.
        assertEquals(1, approval.getInt("totalTasks"));
        // Closes the open task as failed, so the request does not stay waiting for approval.
        ok("PUT", "/cli/approval/task/" + task + "/close", new JSONObject().put("comment", "").put("passFail", "failed").toString());
    }
}
