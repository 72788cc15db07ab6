/*
 * Builds an application with one component, a QA environment holding a base resource, and a
 * process whose graph goes straight to FINISH. It then drives deployment triggers through
 * creation, lookup, firing on a new version, gating by import state and deletion, and checks the
 * validation refusals. setUp must run first because both tests read the shared static ids appId,
 * envId, comp and processId. Requests are counted through the request table filtered to envId, so
 * only QA runs count; the validation test uses its own DEV environment so its triggers never
 * change that count.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/**
 * Deployment triggers over /cli/deploymentTrigger: a new version of the component runs the
 * triggered application process (one without component steps, so no agent takes part).
 */
class DeploymentTriggerIT {
    /**
     * A base-36 nanoTime suffix makes names unique per run, so reruns against the same server
     * don't collide on application, component or resource names.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    /**
     * The graph has a single edge to FINISH and no other children, so a run has no steps needing
     * an agent.
     */
    private static final String PROCESS_GRAPH = "{\"type\":\"graph\",\"name\":\"GRAPH\",\"edges\":[{\"to\":\"FINISH\",\"type\":\"ALWAYS\","
        + "\"value\":\"\"}],\"offsets\":[],\"children\":[{\"type\":\"finish\",\"name\":\"FINISH\",\"children\":[]}]}";
    /**
     * This id is expected in the executing-users list of envId once a trigger with executingUser
     * admin exists.
     */
    private static final String ADMIN_ID = "20000000000000000000000001000000";
    private static String appId;
    private static String envId;
    private static String comp;
    private static String processId;

    @BeforeAll
    static void setUp() throws Exception {
        String app = "trgapp-" + SUFFIX;
        appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}"));
        envId = id(ok("PUT", "/rest/deploy/environment", "{\"applicationId\":\"" + appId + "\",\"name\":\"QA\"}"));
        comp = "trgcomp-" + SUFFIX;
        ok("PUT", "/cli/component/create", "{\"name\":\"" + comp + "\",\"description\":\"c\"}");
        ok("PUT", "/cli/application/addComponentToApp?application=" + app + "&component=" + comp, null);
        processId = process(appId, "deploy");
        // A process runs only on an environment with a base resource.
        String group = id(ok("PUT", "/rest/resource/resource", "{\"name\":\"trggrp-" + SUFFIX + "\"}"));
        // The group created just above becomes the environment's base resource before any test
        // runs a process there.
        ok("PUT", "/cli/environment/addBaseResource?environment=" + envId + "&resource=" + group, null);
    }

    @Test
    void newVersionRunsTheTriggeredProcess() throws Exception {
        JSONObject trigger = new JSONObject(ok("POST", "/cli/deploymentTrigger", triggerJson(envId, processId)));
        String triggerId = trigger.getString("id");
        assertEquals(comp, new JSONObject(ok("GET", "/cli/deploymentTrigger/" + triggerId, null)).getJSONObject("component").getString("name"));
        // The environment listing is expected to hold this trigger at index 0, since no other test
        // creates triggers on envId.
        assertEquals(triggerId, new JSONArray(ok("GET", "/cli/deploymentTrigger?environment=" + envId, null)).getJSONObject(0).getString("id"));
        assertTrue(ok("GET", "/cli/deploymentTrigger/executingUsers/" + envId, null).contains(ADMIN_ID));

        // Creating version 1.0 fires the trigger, and the request count is read right after the
        // create call, so the request must already exist by then.
        String version = id(ok("POST", "/cli/version/createVersion?component=" + comp + "&name=1.0", null));
        JSONArray requests = requests();
        assertEquals(1, requests.length());
        String requestId = requests.getJSONObject(0).getString("id");
        // The request's properties must include the new version's id, tying the run to that
        // version.
        assertTrue(ok("GET", "/rest/deploy/applicationProcessRequest/" + requestId + "/properties", null).contains(version));
        // Polls every 500 ms for up to 60 seconds until the state is CLOSED. On timeout the last
        // fetched request is still asserted, so a slow run shows up as a result mismatch rather
        // than a hang.
        long deadline = System.currentTimeMillis() + 60_000;
        JSONObject request;
        while (!"CLOSED".equals((request = new JSONObject(ok("GET", "/rest/deploy/applicationProcessRequest/" + requestId, null)))
                .optString("state")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertEquals("SUCCEEDED", request.optString("result"));

        // A version still importing runs nothing until it has finished importing.
        ok("POST", "/cli/version/createVersion?component=" + comp + "&name=2.0&importing=true", null);
        // Still one request: version 2.0 was created while importing and fired nothing.
        assertEquals(1, requests().length());
        ok("POST", "/cli/version/finishedImporting?component=" + comp + "&version=2.0", null);
        // Finishing the import of 2.0 fires the trigger, bringing the count to 2.
        assertEquals(2, requests().length());

        ok("DELETE", "/cli/deploymentTrigger/" + triggerId, null);
        assertEquals(0, new JSONArray(ok("GET", "/cli/deploymentTrigger?environment=" + envId, null)).length());
        ok("POST", "/cli/version/createVersion?component=" + comp + "&name=3.0", null);
        // With the trigger deleted, version 3.0 fires nothing and the count stays at 2.
        assertEquals(2, requests().length());
    }

    @Test
    void triggerCreationIsValidated() throws Exception {
        // Its own environment, so these triggers never fire in the other test.
        String env = id(ok("PUT", "/rest/deploy/environment", "{\"applicationId\":\"" + appId + "\",\"name\":\"DEV\"}"));
        String process = process(appId, "other");
        // An empty executingUser must be refused with the missing-property message.
        assertRefused(new JSONObject(triggerJson(env, process)).put("executingUser", "").toString(),
            "required properties are missing or empty: executingUser");
        ok("POST", "/cli/deploymentTrigger", triggerJson(env, process));
        // A second trigger with the same environment, component and process is refused.
        assertRefused(triggerJson(env, process), "already exists");

        String otherApp = id(ok("PUT", "/cli/application/create", "{\"name\":\"trgapp2-" + SUFFIX + "\"}"));
        // A process of another application can't be triggered in this environment.
        assertRefused(triggerJson(env, process(otherApp, "foreign")), "does not belong to this environment's application");
    }

    /**
     * Creates an application process on the given application using the one-step graph, and
     * returns its id.
     */
    private static String process(String application, String name) throws Exception {
        return id(ok("PUT", "/cli/applicationProcess/create", "{\"name\":\"" + name + "\",\"application\":\"" + application
            + "\",\"inventoryManagementType\":\"AUTOMATIC\",\"offlineAgentHandling\":\"PRE_EXECUTION_CHECK\",\"rootActivity\":"
            + PROCESS_GRAPH + "}"));
    }

    /**
     * Every trigger here is for the shared component comp and runs as admin; only the environment
     * and process vary.
     */
    private static String triggerJson(String env, String process) throws Exception {
        return new JSONObject().put("environment", env).put("component", comp).put("applicationProcess", process)
            .put("executingUser", "admin").toString();
    }

    /**
     * Lists application process requests whose environment.id equals envId.
     */
    private static JSONArray requests() throws Exception {
        return new JSONArray(ok("GET", "/rest/deploy/applicationProcessRequest/table?filterFields=environment.id"
            + "&filterValue_environment.id=" + envId + "&filterType_environment.id=eq", null));
    }

    /**
     * Any 4xx status passes (status divided by 100 equals 4), e.g. 409 / 100 = 4; the body must
     * also contain the message fragment.
     */
    private static void assertRefused(String body, String message) throws Exception {
        HttpResponse<String> r = TestServer.get().call("POST", "/cli/deploymentTrigger", body);
        assertEquals(4, r.statusCode() / 100, r.statusCode() + ": " + r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    /**
     * The response must be a JSON object carrying an id field, or getString throws.
     */
    private static String id(String json) throws Exception {
        return new JSONObject(json).getString("id");
    }
}
