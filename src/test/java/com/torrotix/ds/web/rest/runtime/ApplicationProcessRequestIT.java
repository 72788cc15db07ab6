/*
 * Runs an application process end to end on a deployment prepared once for the class, then checks
 * the outcome, the inventory, the deployment request and the refusals. start builds a component
 * process, version 1.0 and the application process Install. Install's graph runs the component's
 * deploy process through an environment iterator and an inventory check. stop tears the deployment
 * down after all tests. Each test submits requests either by names through the CLI or by ids
 * through runProcess, and awaitStatus polls a request until it closes or faults. The three tests
 * share one deployment, so requests from one test may run before another's on the same
 * environment.
 */
package com.torrotix.ds.web.rest.runtime;

import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static com.torrotix.ds.web.rest.runtime.Deployments.ok;
import static com.torrotix.ds.web.rest.runtime.Deployments.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Application processes run on an environment whose component resource sits on a started agent. */
class ApplicationProcessRequestIT {
    /**
     * Set once before all tests and read by every test and helper.
     */
    static Deployments d;
    /**
     * Id of version 1.0, which the inventory must show after the install.
     */
    static String versionId;

    @BeforeAll
    static void start() throws Exception {
        d = new Deployments().start();
        // The deploy step echoes a line built from the deployed version's name.
        d.createProcess("deploy", true, "echo out=deployed-${p:version.name}");
        versionId = new JSONObject(ok("POST", "/cli/version/createVersion?component=" + d.compId + "&name=1.0", null))
            .getString("id");
        // Iterates over the component's resources in the environment, checks the inventory against
        // the requested version, and runs deploy with no extra properties and allowFailure false.
        JSONObject install = new JSONObject().put("componentName", d.comp).put("failFast", "false")
            .put("runOnlyOnFirst", "false").put("maxIteration", "-1").put("type", "componentEnvironmentIterator")
            .put("name", "Install").put("children", new JSONArray().put(new JSONObject()
                .put("componentName", d.comp).put("status", "Active").put("type", "inventoryVersionDiff")
                .put("name", "inventoryVersionCheck").put("children", new JSONArray().put(new JSONObject()
                    .put("componentName", d.comp).put("componentProcessName", "deploy").put("allowFailure", false)
                    .put("properties", new JSONObject()).put("type", "componentProcess").put("name", "Install")
                    .put("children", new JSONArray())))));
        // The first edge has no from, only Install as its target, with type ALWAYS; the second
        // leads from Install to FINISH on SUCCESS.
        JSONObject graph = new JSONObject().put("type", "graph").put("name", "GRAPH")
            .put("edges", new JSONArray()
                .put(new JSONObject().put("to", "Install").put("type", "ALWAYS").put("value", ""))
                .put(new JSONObject().put("from", "Install").put("to", "FINISH").put("type", "SUCCESS").put("value", "")))
            .put("offsets", new JSONArray()).put("propDefs", new JSONArray()).put("versionPresets", new JSONArray())
            .put("children", new JSONArray().put(install)
                .put(new JSONObject().put("type", "finish").put("name", "FINISH").put("children", new JSONArray())));
        // The graph is sent as the process's rootActivity, with offline agents checked before
        // execution.
        obj("PUT", "/cli/applicationProcess/create", new JSONObject().put("name", "Install").put("application", d.app)
            .put("description", "it").put("inventoryManagementType", "AUTOMATIC")
            .put("offlineAgentHandling", "PRE_EXECUTION_CHECK").put("rootActivity", graph).toString());
    }

    @AfterAll
    static void stop() throws Exception {
        // Null when start threw; this method still runs.
        if (d != null) {
            d.stop();
        }
    }

    /**
     * Returns a new object on each call, so a test can replace versions or environment without
     * affecting the others.
     */
    static JSONObject requestBody() throws Exception {
        return new JSONObject().put("application", d.app).put("applicationProcess", "Install")
            .put("environment", "QA").put("versions", new JSONArray()
                .put(new JSONObject().put("component", d.comp).put("version", "1.0")));
    }

    /**
     * Polls once a second for up to 180 seconds and returns on CLOSED or FAULTED without looking
     * at the result, which callers assert. After the deadline it fails with the last status seen.
     */
    static JSONObject awaitStatus(String requestId) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        JSONObject s = null;
        while (System.currentTimeMillis() < end) {
            s = obj("GET", "/cli/applicationProcessRequest/requestStatus?request=" + requestId, null);
            if ("CLOSED".equals(s.optString("status")) || "FAULTED".equals(s.optString("status"))) {
                return s;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("request " + requestId + " did not end: " + s);
    }

    @Test
    void installsTheVersionAndTheInventoryShowsIt() throws Exception {
        String requestId = obj("POST", "/cli/applicationProcessRequest/request", requestBody().toString())
            .getString("requestId");
        JSONObject status = awaitStatus(requestId);
        // On failure, the message adds the whole request as read over REST.
        assertEquals("SUCCEEDED", status.getString("result"), status.toString() + "\n"
            + ok("GET", "/rest/deploy/applicationProcessRequest/" + requestId, null));

        // The first inventory entry for this resource and component must be this version.
        JSONArray inventory = new JSONArray(ok("GET", "/cli/inventory/getResourceInventoryEntriesForComponent?resource="
            + d.resourceId + "&component=" + d.compId, null));
        assertEquals(versionId, inventory.getJSONObject(0).getString("versionId"), inventory.toString());
        assertEquals(d.app, obj("GET", "/rest/deploy/applicationProcessRequest/" + requestId, null)
            .getJSONObject("application").getString("name"));
        // a request that does not mention onlyChanged deploys only what changed
        assertTrue(obj("GET", "/rest/deploy/applicationProcessRequest/" + requestId, null).getBoolean("onlyChanged"));

        // run again as it was: a second request with the same versions
        String repeated = obj("PUT", "/cli/applicationProcessRequest/repeatRequest?request=" + requestId, null)
            .getString("requestId");
        // The repeat has a new request id and must also succeed.
        assertEquals("SUCCEEDED", awaitStatus(repeated).getString("result"),
            ok("GET", "/rest/deploy/applicationProcessRequest/" + repeated, null));
    }

    @Test
    void runProcessAndItsDeploymentRequest() throws Exception {
        String processId = obj("GET", "/cli/applicationProcess/info?application=" + q(d.app) + "&applicationProcess=Install",
            null).getString("id");
        // Versions here map the component name to an array of version names, and onlyChanged is
        // set to false explicitly.
        JSONObject body = new JSONObject().put("environmentId", d.envId).put("applicationProcessId", processId)
            .put("onlyChanged", false).put("versions", new JSONObject().put(d.comp, new JSONArray().put("1.0")));
        String requestId = obj("POST", "/rest/deploy/application/" + d.appId + "/runProcess", body.toString())
            .getString("requestId");
        assertEquals("SUCCEEDED", awaitStatus(requestId).getString("result"));

        // the deployment request the run made: read alone, in the table, and with its requests
        String deploymentId = obj("GET", "/rest/deploy/applicationProcessRequest/" + requestId, null)
            .getString("deploymentRequestId");
        // The deployment request's root request is the process request just run, on QA.
        JSONObject deployment = obj("GET", "/rest/deploy/deploymentRequest/" + deploymentId, null);
        assertEquals(requestId, deployment.getJSONObject("rootRequest").getString("id"));
        assertEquals("QA", deployment.getJSONObject("rootRequest").getJSONObject("environment").getString("name"));
        // The table listing must contain this deployment request's id.
        assertTrue(ok("GET", "/rest/deploy/deploymentRequest/table", null).contains("\"id\":\"" + deploymentId + "\""));
        JSONArray requests = new JSONArray(ok("GET", "/rest/deploy/deploymentRequest/" + deploymentId
            + "/applicationProcessRequests", null));
        // The first application process request listed is the one just run.
        assertEquals(requestId, requests.getJSONObject(0).getString("id"));
    }

    @Test
    void refusals() throws Exception {
        // a version that does not exist, by the CLI and by runProcess
        JSONObject missing = requestBody().put("versions", new JSONArray()
            .put(new JSONObject().put("component", d.comp).put("version", "9.9-none")));
        // The CLI refuses an unknown version with 404 and names it.
        HttpResponse<String> r = Deployments.server().call("POST", "/cli/applicationProcessRequest/request", missing.toString());
        assertEquals(404, r.statusCode(), r.body());
        assertTrue(r.body().contains("No version for given name/id - 9.9-none"), r.body());
        String processId = obj("GET", "/cli/applicationProcess/info?application=" + q(d.app) + "&applicationProcess=Install",
            null).getString("id");
        // runProcess keys versions by component id here, and an unknown version is refused the
        // same way.
        r = Deployments.server().call("POST", "/rest/deploy/application/" + d.appId + "/runProcess", new JSONObject()
            .put("environmentId", d.envId).put("applicationProcessId", processId)
            .put("versions", new JSONObject().put(d.compId, new JSONArray().put("9.9-none"))).toString());
        assertEquals(404, r.statusCode(), r.body());
        assertTrue(r.body().contains("No version for given name/id - 9.9-none"), r.body());
        // With an empty body only the message is checked; the status goes into the failure text.
        r = Deployments.server().call("POST", "/rest/deploy/application/" + d.appId + "/runProcess", "{}");
        assertTrue(r.body().contains("Cannot run process without an environment"), r.statusCode() + " " + r.body());
        // a version name without its component
        JSONObject noComp = requestBody().put("versions", new JSONArray().put(new JSONObject().put("version", "1.0")));
        r = Deployments.server().call("POST", "/cli/applicationProcessRequest/request", noComp.toString());
        // A version entry without a component is refused with this message.
        assertTrue(r.body().contains("A Version name must also specify a Component"), r.statusCode() + " " + r.body());
        // an environment whose gate needs a status the version lacks
        String status = "it-gate-" + d.suffix;
        // A version status named with the deployment's suffix, so reruns don't collide.
        ok("PUT", "/rest/deploy/status", new JSONObject().put("name", status).put("type", "VERSION").put("color", "#00ff00")
            .toString());
        String gated = Deployments.obj("PUT", "/rest/deploy/environment", new JSONObject().put("applicationId", d.appId)
            .put("name", "GATED").put("requireApprovals", false).toString()).getString("id");
        // Conditions are a list of lists of status names. This one requires the new status, which
        // version 1.0 never received.
        ok("PUT", "/rest/deploy/environment/" + gated + "/conditions", "[[\"" + status + "\"]]");
        r = Deployments.server().call("POST", "/cli/applicationProcessRequest/request",
            requestBody().put("environment", "GATED").toString());
        // The request is accepted at first; the refusal comes later.
        assertEquals(200, r.statusCode(), r.body());
        // accepted, then refused by the runner before any step runs
        String gatedRequest = new JSONObject(r.body()).getString("requestId");
        // The runner refuses the request, so the result is FAILED TO START and the error names the
        // component and version.
        assertEquals("FAILED TO START", awaitStatus(gatedRequest).getString("result"));
        String error = obj("GET", "/rest/deploy/applicationProcessRequest/" + gatedRequest, null).getString("error");
        assertTrue(error.contains(d.comp + " version 1.0 has not achieved the statuses necessary to be deployed"
            + " to this environment."), error);
    }
}
