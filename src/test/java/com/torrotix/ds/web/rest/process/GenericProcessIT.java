/*
 * Integration tests for generic processes against one shared Deployments, which is started before
 * the tests and stopped after them. Each test builds processes from a step graph made by
 * d.runGraph and creates them over /cli/process/create. It then runs them on d.agentResourceId
 * through runAndAwait, or checks how they survive export, import, team mapping or step copy and
 * paste. Every name carries d.suffix, and the static d is the only state the tests share.
 */
package com.torrotix.ds.web.rest.process;

import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static com.torrotix.ds.web.rest.runtime.Deployments.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.web.rest.runtime.Deployments;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Generic processes designed, exported and imported, run on a started agent's resource and followed. */
class GenericProcessIT {
    /**
     * Assigned once in start and read by every test and by runAndAwait for the suffix, the step
     * graphs and the agent resource id.
     */
    static Deployments d;

    @BeforeAll
    static void start() throws Exception {
        d = new Deployments().start();
    }

    @AfterAll
    static void stop() throws Exception {
        // If start threw before the assignment, d is still null and there is nothing to stop.
        if (d != null) {
            d.stop();
        }
    }

    @Test
    void designRunAndFollow() throws Exception {
        String name = "it-generic-" + d.suffix;
        // The working directory holds ${p:...} property references sent unresolved, and the root
        // activity is a runGraph graph whose command echoes the process name.
        JSONObject process = obj("PUT", "/cli/process/create", new JSONObject().put("name", name).put("description", "it")
            .put("workingDir", "${p:resource/work.dir}/${p:process.name}").put("propDefs", new JSONArray())
            .put("rootActivity", d.runGraph("echo out=generic-${p:process.name}", null)).toString());
        String processId = process.getString("id");
        String requestId = runAndAwait(processId);
        JSONObject trace = obj("GET", "/rest/process/request/" + requestId + "/trace", null);
        // Passes only if some part of the trace JSON holds the text "Run step", and the whole
        // trace is shown on failure.
        assertTrue(trace.toString().contains("Run step"), trace.toString());

        // exported, imported under another name, and the copy runs too
        JSONObject exported = obj("GET", "/cli/process/export?process=" + processId, null);
        // The exported object is reused as the import body, with only its name replaced by put
        // before it is serialized, so the copy keeps the exported graph.
        JSONObject imported = new JSONObject(ok("PUT", "/cli/process/import?disposition=create",
            exported.put("name", name + "-copy").toString()));
        assertEquals(name + "-copy", imported.getString("name"));
        runAndAwait(imported.getString("id"));
    }

    @Test
    void runProcessStepKeepsIgnoreChildWarningsThroughExportAndImport() throws Exception {
        String name = "it-generic-parent-" + d.suffix;
        obj("PUT", "/cli/process/create", new JSONObject().put("name", name + "-child")
            .put("rootActivity", d.runGraph("true", null)).toString());
        JSONObject graph = d.runGraph("true", null);
        // JSONArray.put with an index replaces the element there, so the runProcess step takes the
        // place of runGraph's first child and points at the child process created just above.
        graph.getJSONArray("children").put(0, new JSONObject().put("type", "runProcess").put("name", "Run step")
            .put("processName", name + "-child").put("resourcePath", "${p:resource.path}")
            .put("isIgnoreChildWarnings", true).put("properties", new JSONObject()).put("children", new JSONArray()));
        String id = obj("PUT", "/cli/process/create", new JSONObject().put("name", name).put("rootActivity", graph)
            .toString()).getString("id");
        JSONObject exported = obj("GET", "/cli/process/export?process=" + id, null);
        String copy = new JSONObject(ok("PUT", "/cli/process/import?disposition=create",
            exported.put("name", name + "-copy").toString())).getString("id");
        // A substring check that needs the flag serialized exactly as
        // "isIgnoreChildWarnings":true, with no spaces, in the imported copy's root activity.
        String copied = obj("GET", "/rest/process/" + copy + "/-1", null).getJSONObject("rootActivity").toString();
        assertTrue(copied.contains("\"isIgnoreChildWarnings\":true"), copied);
    }

    @Test
    void teamsAndCopiedSteps() throws Exception {
        // the teams a process is mapped to, set at creation and replaced on save
        String name = "it-generic-teams-" + d.suffix;
        String teamA = "it-gp-a-" + d.suffix;
        String teamB = "it-gp-b-" + d.suffix;
        ok("POST", "/security/team", new JSONObject().put("name", teamA).toString());
        ok("POST", "/security/team", new JSONObject().put("name", teamB).toString());
        // The process is created through /rest/process with one team mapping, and the two checks
        // that follow read it back from the team side and from the process's extendedSecurity.
        String id = obj("PUT", "/rest/process", new JSONObject().put("name", name).put("description", "it")
            .put("teamMappings", new JSONArray().put(new JSONObject().put("teamLabel", teamA))).toString()).getString("id");
        assertTrue(ok("GET", "/rest/security/team/" + teamA + "/resourceMappings/Process", null).contains(name));
        assertEquals(teamA, obj("GET", "/rest/process/" + id + "/-1", null).getJSONObject("extendedSecurity")
            .getJSONArray("teams").getJSONObject(0).getString("teamLabel"));
        // existingId makes this PUT a save of the same process, and the mapping list now names
        // only teamB.
        ok("PUT", "/rest/process", new JSONObject().put("existingId", id).put("name", name).put("description", "it")
            .put("teamMappings", new JSONArray().put(new JSONObject().put("teamLabel", teamB))).toString());
        assertTrue(!ok("GET", "/rest/security/team/" + teamA + "/resourceMappings/Process", null).contains(name));
        assertTrue(ok("GET", "/rest/security/team/" + teamB + "/resourceMappings/Process", null).contains(name));

        // a step copied from one process, on the clipboard, pasted into another that runs
        String source = obj("PUT", "/cli/process/create", new JSONObject().put("name", name + "-src")
            .put("rootActivity", d.runGraph("echo out=pasted", null)).toString()).getString("id");
        // The source is read at version 1, and the step is picked by name: index 0 if it is "Run
        // step", otherwise index 1, which is taken without a check.
        JSONArray steps = obj("GET", "/rest/process/" + source + "/1", null).getJSONObject("rootActivity")
            .getJSONArray("children");
        String stepId = steps.getJSONObject(0).getString("name").equals("Run step")
            ? steps.getJSONObject(0).getString("id") : steps.getJSONObject(1).getString("id");
        // ownerId, ownerVersion and activityId name the step inside version 1 of the source
        // process.
        JSONObject copy = obj("PUT", "/rest/copiedStep", new JSONObject().put("label", "it-copy-" + d.suffix)
            .put("ownerId", source).put("ownerVersion", 1).put("activityId", stepId).put("processType", "GENERIC")
            .toString());
        String copyId = copy.getString("id");
        assertEquals("it-copy-" + d.suffix, obj("GET", "/rest/copiedStep/" + copyId, null).getString("label"));
        assertTrue(ok("GET", "/rest/process/activityTree", null).contains(copyId));
        // The activity returned with the copy is pasted after removing its id, copyId and copy
        // fields, so it is sent without the identity of the copied step.
        JSONObject pasted = copy.getJSONObject("activity");
        pasted.remove("id");
        pasted.remove("copyId");
        pasted.remove("copy");
        // The graph's command is "false", but its first child is replaced by the pasted step, and
        // runAndAwait still requires the run to succeed.
        JSONObject graph = d.runGraph("false", null);
        graph.getJSONArray("children").put(0, pasted);
        runAndAwait(obj("PUT", "/cli/process/create", new JSONObject().put("name", name + "-pasted")
            .put("rootActivity", graph).toString()).getString("id"));
        ok("DELETE", "/rest/copiedStep/" + copyId, null);
        // Once the copy is deleted, the user's own copied steps must no longer list its id.
        assertTrue(!ok("GET", "/rest/copiedStep/user/me", null).contains(copyId));
    }

    /**
     * Posts a request for the process on the agent resource with no properties, waits for its
     * result through Deployments.awaitResult, and fails with the full request JSON unless the
     * result is SUCCEEDED. It returns the request id so that callers can read the trace.
     */
    static String runAndAwait(String processId) throws Exception {
        String requestId = obj("POST", "/cli/processRequest", new JSONObject().put("processId", processId)
            .put("resource", d.agentResourceId).put("properties", new JSONObject()).toString()).getString("id");
        JSONObject request = Deployments.awaitResult("/rest/process/request/" + requestId);
        assertEquals("SUCCEEDED", request.getString("result"), request.toString());
        return requestId;
    }

    @Test
    void refusals() throws Exception {
        // The raw response from Deployments.server().call is inspected because "merge" is neither
        // create nor update and the call is refused.
        var wrongDisposition = Deployments.server().call("PUT", "/cli/process/import?disposition=merge", "{}");
        assertTrue(wrongDisposition.body().contains("Disposition must be either create or update."),
            wrongDisposition.body());
        String processId = obj("PUT", "/cli/process/create", new JSONObject().put("name", "it-generic-nores-" + d.suffix)
            .put("rootActivity", d.runGraph("true", null)).toString()).getString("id");
        // The request body carries only processId, with no resource, which is what produces the
        // "No resources specified." message.
        var noResources = Deployments.server().call("POST", "/rest/process/request",
            new JSONObject().put("processId", processId).toString());
        assertTrue(noResources.body().contains("No resources specified."), noResources.body());
    }
}
