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
    static Deployments d;

    @BeforeAll
    static void start() throws Exception {
        d = new Deployments().start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (d != null) {
            d.stop();
        }
    }

    @Test
    void designRunAndFollow() throws Exception {
        String name = "it-generic-" + d.suffix;
        JSONObject process = obj("PUT", "/cli/process/create", new JSONObject().put("name", name).put("description", "it")
            .put("workingDir", "${p:resource/work.dir}/${p:process.name}").put("propDefs", new JSONArray())
            .put("rootActivity", d.runGraph("echo out=generic-${p:process.name}", null)).toString());
        String processId = process.getString("id");
        String requestId = runAndAwait(processId);
        JSONObject trace = obj("GET", "/rest/process/request/" + requestId + "/trace", null);
        assertTrue(trace.toString().contains("Run step"), trace.toString());

        // exported, imported under another name, and the copy runs too
        JSONObject exported = obj("GET", "/cli/process/export?process=" + processId, null);
        JSONObject imported = new JSONObject(ok("PUT", "/cli/process/import?disposition=create",
            exported.put("name", name + "-copy").toString()));
        assertEquals(name + "-copy", imported.getString("name"));
        runAndAwait(imported.getString("id"));
    }

    static String runAndAwait(String processId) throws Exception {
        String requestId = obj("POST", "/cli/processRequest", new JSONObject().put("processId", processId)
            .put("resource", d.agentResourceId).put("properties", new JSONObject()).toString()).getString("id");
        JSONObject request = Deployments.awaitResult("/rest/process/request/" + requestId);
        assertEquals("SUCCEEDED", request.getString("result"), request.toString());
        return requestId;
    }

    @Test
    void refusals() throws Exception {
        var wrongDisposition = Deployments.server().call("PUT", "/cli/process/import?disposition=merge", "{}");
        assertTrue(wrongDisposition.body().contains("Disposition must be either create or update."),
            wrongDisposition.body());
        String processId = obj("PUT", "/cli/process/create", new JSONObject().put("name", "it-generic-nores-" + d.suffix)
            .put("rootActivity", d.runGraph("true", null)).toString()).getString("id");
        var noResources = Deployments.server().call("POST", "/rest/process/request",
            new JSONObject().put("processId", processId).toString());
        assertTrue(noResources.body().contains("No resources specified."), noResources.body());
    }
}
