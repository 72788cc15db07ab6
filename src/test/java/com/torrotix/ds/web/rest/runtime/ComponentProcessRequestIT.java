package com.torrotix.ds.web.rest.runtime;

import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Component processes run on a resource of a started agent: the plugin step runs there for real. */
class ComponentProcessRequestIT {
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

    JSONObject run(String processId) throws Exception {
        JSONObject body = new JSONObject().put("environmentId", d.envId).put("resourceId", d.resourceId)
            .put("componentProcessId", processId).put("properties", new JSONObject());
        String requestId = obj("PUT", "/rest/deploy/component/" + d.compId + "/runProcess", body.toString())
            .getString("requestId");
        return Deployments.awaitResult("/rest/deploy/componentProcessRequest/" + requestId);
    }

    @Test
    void stepRunsOnTheAgentAndTheRequestSucceeds() throws Exception {
        String processId = d.createProcess("hello", false, "echo out=hello-from-agent").getString("id");
        JSONObject request = run(processId);
        System.out.println("REQUEST " + request.toString(2));
        assertEquals("SUCCEEDED", request.getString("result"), request.toString());
    }

    @Test
    void failingCommandFaultsTheRequest() throws Exception {
        String processId = d.createProcess("fails", false, "exit 3").getString("id");
        JSONObject request = run(processId);
        System.out.println("REQUEST " + request.toString(2));
        assertTrue(request.getString("result").startsWith("FAULT"), request.toString());
    }
}
