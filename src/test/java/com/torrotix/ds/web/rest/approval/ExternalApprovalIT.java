package com.torrotix.ds.web.rest.approval;

import static com.torrotix.ds.web.rest.config.Calls.createProcess;
import static com.torrotix.ds.web.rest.config.Calls.waitFor;
import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static com.torrotix.ds.web.rest.runtime.Deployments.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.ds.TestServer;

import com.torrotix.ds.web.rest.runtime.Deployments;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An environment's external approval process runs its plugin step on an agent; the request goes on its answer. */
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

    /**
     * A status poll logs in with Basic auth and then reads the request's row. The test's own Derby
     * transaction plays the workflow: it holds that row and then reads the polling user's row, which
     * must not be held by the poll's login (before, the two waited on each other until Derby broke
     * the deadlock and the poll answered 400).
     */
    @Test
    void aStatusPollDoesNotHoldItsUsersRowWhileItRuns() throws Exception {
        externalApproval("echo approved");
        String request = runQuick();
        waitFor("the request to run", 60000, () -> "SUCCEEDED".equals(status(request)));
        ExecutorService poller = Executors.newSingleThreadExecutor();
        try (Connection db = TestServer.get().database()) {
            db.setAutoCommit(false);
            PreparedStatement hold = db.prepareStatement("update rt_app_process_request set version = version where id = ?");
            hold.setString(1, request);
            assertEquals(1, hold.executeUpdate());
            Future<String> poll = poller.submit(() -> status(request));
            PreparedStatement waiting = db.prepareStatement("select count(*) from syscs_diag.lock_table"
                + " where tablename = ? and state = ?");
            waiting.setString(1, "RT_APP_PROCESS_REQUEST");
            waiting.setString(2, "WAIT");
            waitFor("the poll to wait for the request's row", 30000, () -> {
                try (ResultSet r = waiting.executeQuery()) {
                    return r.next() && r.getInt(1) > 0;
                }
            });
            PreparedStatement user = db.prepareStatement("select failed_attempts from sec_user where name = ?");
            user.setString(1, TestServer.ADMIN);
            user.setQueryTimeout(15);
            user.executeQuery().close();
            db.commit();
            assertEquals("SUCCEEDED", poll.get());
        }
        finally {
            poller.shutdownNow();
        }
    }
}
