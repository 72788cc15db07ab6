package com.torrotix.ds.web.rest.workflow;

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

/** Running workflows paused, resumed, cancelled and traced while their step runs on a started agent. */
class WorkflowControlIT {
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

    /** Starts a generic process whose step sleeps, and waits until the step executes on the agent. */
    static String[] startSleeping(String name, int seconds) throws Exception {
        return start(name, d.runGraph("sleep " + seconds, null));
    }

    static String[] start(String name, JSONObject graph) throws Exception {
        String processId = obj("PUT", "/cli/process/create", new JSONObject().put("name", name + "-" + d.suffix)
            .put("rootActivity", graph).toString()).getString("id");
        String requestId = obj("POST", "/cli/processRequest", new JSONObject().put("processId", processId)
            .put("resource", d.agentResourceId).put("properties", new JSONObject()).toString()).getString("id");
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            JSONObject r = obj("GET", "/rest/process/request/" + requestId, null);
            if (r.has("trace") && r.getJSONObject("trace").toString().contains("\"state\":\"EXECUTING\"")) {
                return new String[] {requestId, r.getString("workflowTraceId")};
            }
            Thread.sleep(500);
        }
        throw new AssertionError("step of " + requestId + " not executing");
    }

    @Test
    void pauseResumeAndTrace() throws Exception {
        String[] run = startSleeping("it-wf-pause", 4);
        ok("PUT", "/rest/workflow/" + run[1] + "/pause", null);
        assertTrue(obj("GET", "/rest/process/request/" + run[0], null).getBoolean("paused"));
        ok("PUT", "/rest/workflow/" + run[1] + "/resume", null);
        JSONObject done = Deployments.awaitResult("/rest/process/request/" + run[0]);
        assertEquals("SUCCEEDED", done.getString("result"), done.toString());
        JSONObject resolved = obj("GET", "/rest/workflow/" + run[1] + "/property/trace?propertyName=process.name", null);
        assertTrue(resolved.toString().contains("it-wf-pause-" + d.suffix), resolved.toString());
    }

    @Test
    void lockIsHeldWhileTheStepRunsAndReleasedAfter() throws Exception {
        String lockName = "it-lock-" + d.suffix;
        JSONObject graph = d.runGraph("sleep 5", null);
        graph.getJSONArray("children").put(new JSONObject().put("type", "acquireLock").put("name", "Lock")
            .put("lockName", lockName).put("children", new JSONArray()));
        graph.put("edges", new JSONArray()
            .put(new JSONObject().put("to", "Lock").put("type", "ALWAYS").put("value", ""))
            .put(new JSONObject().put("from", "Lock").put("to", "Run step").put("type", "SUCCESS").put("value", ""))
            .put(new JSONObject().put("from", "Run step").put("to", "FINISH").put("type", "SUCCESS").put("value", "")));
        String[] run = start("it-wf-lock", graph);
        assertTrue(ok("GET", "/rest/lock/lock", null).contains(lockName));
        assertEquals("SUCCEEDED", Deployments.awaitResult("/rest/process/request/" + run[0]).getString("result"));
        assertTrue(!ok("GET", "/rest/lock/lock", null).contains(lockName));
    }

    @Test
    void cancelEndsTheRunningStep() throws Exception {
        String[] run = startSleeping("it-wf-cancel", 120);
        ok("PUT", "/rest/workflow/" + run[1] + "/cancel", null);
        JSONObject done = Deployments.awaitResult("/rest/process/request/" + run[0]);
        assertEquals("CANCELED", done.getString("result"), done.toString());
    }
}
