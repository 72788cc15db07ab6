package com.torrotix.ds.web.rest.approval;

import static com.torrotix.ds.web.rest.config.Calls.createProcess;
import static com.torrotix.ds.web.rest.config.Calls.waitFor;
import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static com.torrotix.ds.web.rest.runtime.Deployments.ok;

import com.torrotix.ds.web.rest.runtime.Deployments;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 2: an environment's external approval process runs its plugin step on an agent; the request goes on its answer. */
class ExternalApprovalIT {
    static Deployments d;

    @BeforeAll
    static void start() throws Exception {
        d = new Deployments().start();
        createProcess(d.app, "quick");
    }

    @AfterAll
    static void stop() throws Exception {
        if (d != null) {
            d.stop();
        }
    }

    /** Gives the environment an external approval process of one plugin step running script on the agent. */
    static void externalApproval(String script) throws Exception {
        String processId = obj("PUT", "/rest/externalApprovalProcess", new JSONObject()
            .put("name", "eap-" + d.suffix + "-" + System.nanoTime()).put("description", "it")
            .put("workingDir", d.agentHome.resolve("eap").toString()).put("rootActivity", d.runGraph(script, null)).toString()).getString("id");
        ok("PUT", "/rest/deploy/environment", new JSONObject().put("existingId", d.envId).put("applicationId", d.appId)
            .put("name", "QA").put("externalApprovalProcess", processId).put("externalApprovalAgent", d.agentId).toString());
    }

    static String runQuick() throws Exception {
        String request = obj("PUT", "/cli/applicationProcessRequest/request", new JSONObject().put("application", d.app)
            .put("applicationProcess", "quick").put("environment", "QA").put("versions", new JSONArray()).toString())
            .getString("requestId");
        return request;
    }

    static String status(String request) throws Exception {
        return obj("GET", "/cli/applicationProcessRequest/requestStatus?request=" + request, null).getString("result_v2");
    }

    @Test
    void theStepsAnswerApprovesOrRefusesTheRequest() throws Exception {
        externalApproval("echo approved");
        String approved = runQuick();
        try {
            waitFor("the approved request to run", 60000, () -> "SUCCEEDED".equals(status(approved)));
        }
        catch (AssertionError e) {
            throw new AssertionError(ok("GET", "/cli/applicationProcessRequest/requestStatus?request=" + approved, null)
                + "\n" + ok("GET", "/rest/workflow/externalApprovalActivity/" + approved, null), e);
        }

        externalApproval("exit 3");
        String refused = runQuick();
        waitFor("the refusal", 60000, () -> !"SUCCEEDED".equals(status(refused))
            && status(refused).startsWith("EXTERNAL APPROVAL RESULT: F"));
    }
}
