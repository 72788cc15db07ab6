/*
 * Controls running workflows through /rest/workflow and reads their traces, using a Deployments
 * helper started once for the whole class with an agent. start creates a process from a graph,
 * submits a request on the agent's resource, and polls until the trace shows a step EXECUTING. It
 * returns the request id and workflow trace id that each test acts on. The tests pause and resume
 * a sleeping step, cancel a long one, check that a SECURE property's value stays out of the
 * property trace, and check that a lock is held only while its step runs.
 */
package com.torrotix.ds.web.rest.workflow;

import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static com.torrotix.ds.web.rest.runtime.Deployments.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.runtime.Deployments;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Running workflows paused, resumed, cancelled and traced while their step runs on a started agent. */
class WorkflowControlIT {
    /**
     * Shared by every test; it is set before the first test and stopped after the last.
     */
    static Deployments d;

    @BeforeAll
    static void start() throws Exception {
        d = new Deployments().start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers a start that threw before d was assigned.
        if (d != null) {
            d.stop();
        }
    }

    /** Starts a generic process whose step sleeps, and waits until the step executes on the agent. */
    static String[] startSleeping(String name, int seconds) throws Exception {
        // The sleep keeps the step busy long enough for the tests to act on it while it is still
        // running.
        return start(name, d.runGraph("sleep " + seconds, null));
    }

    static String[] start(String name, JSONObject graph) throws Exception {
        // d.suffix keeps the process names of this class's run apart from others.
        String processId = obj("PUT", "/cli/process/create", new JSONObject().put("name", name + "-" + d.suffix)
            .put("rootActivity", graph).toString()).getString("id");
        String requestId = obj("POST", "/cli/processRequest", new JSONObject().put("processId", processId)
            .put("resource", d.agentResourceId).put("properties", new JSONObject()).toString()).getString("id");
        // Polls every 500 ms for up to 60 seconds, searching the trace JSON as text for an
        // EXECUTING state anywhere in it. The returned pair is {requestId, workflowTraceId}.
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
        // Four seconds leaves time to pause and read the paused flag before the step would end on
        // its own.
        String[] run = startSleeping("it-wf-pause", 4);
        ok("PUT", "/rest/workflow/" + run[1] + "/pause", null);
        assertTrue(obj("GET", "/rest/process/request/" + run[0], null).getBoolean("paused"));
        ok("PUT", "/rest/workflow/" + run[1] + "/resume", null);
        JSONObject done = Deployments.awaitResult("/rest/process/request/" + run[0]);
        assertEquals("SUCCEEDED", done.getString("result"), done.toString());
        // Resolves process.name in the workflow's context, which holds the name given in start,
        // suffix included.
        JSONObject resolved = obj("GET", "/rest/workflow/" + run[1] + "/property/trace?propertyName=process.name", null);
        assertTrue(resolved.toString().contains("it-wf-pause-" + d.suffix), resolved.toString());

        // the finished workflow's trace with the step's logs, as one zip
        HttpResponse<byte[]> zip = fetch("/cli/workflowTrace/fullTraceWithLogs?workflow=" + run[1]);
        assertEquals(200, zip.statusCode());
        Map<String, String> entries = new HashMap<>();
        // Each entry's full content is read as UTF-8 text and kept under its entry name.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.keySet().stream().anyMatch(n -> n.endsWith("trace.json")), entries.keySet().toString());
        // The step's log records the command it ran, so one entry must contain "running: sleep 4".
        assertTrue(entries.values().stream().anyMatch(v -> v.contains("running: sleep 4")), entries.keySet().toString());
    }

    @Test
    void traceOfASecurePropertyHidesItsValue() throws Exception {
        // pw is declared SECURE, so the traced value must not contain the plain text passed in the
        // request.
        String processId = obj("PUT", "/cli/process/create", new JSONObject().put("name", "it-wf-secure-" + d.suffix)
            .put("propDefs", new JSONArray().put(new JSONObject().put("name", "pw").put("label", "pw").put("type", "SECURE")))
            .put("rootActivity", d.runGraph("true", null)).toString()).getString("id");
        String requestId = obj("POST", "/cli/processRequest", new JSONObject().put("processId", processId)
            .put("resource", d.agentResourceId).put("properties", new JSONObject().put("pw", "it-pw-value")).toString())
            .getString("id");
        JSONObject done = Deployments.awaitResult("/rest/process/request/" + requestId);
        JSONObject traced = obj("GET", "/rest/workflow/" + done.getString("workflowTraceId")
            + "/property/trace?propertyName=pw", null);
        assertTrue(traced.has("result") && !traced.toString().contains("it-pw-value"), traced.toString());
    }

    static HttpResponse<byte[]> fetch(String path) throws Exception {
        // The Basic header is the base64 of "name:password" for the admin account. The byte-array
        // handler keeps the zip intact instead of decoding it as text.
        String auth = Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD)
            .getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Deployments.server().url(path)))
            .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void lockIsHeldWhileTheStepRunsAndReleasedAfter() throws Exception {
        String lockName = "it-lock-" + d.suffix;
        JSONObject graph = d.runGraph("sleep 5", null);
        // Adds an acquireLock node. The edges lead into Lock, then from Lock to Run step and from
        // Run step to FINISH on SUCCESS, so the lock is taken before the step starts.
        graph.getJSONArray("children").put(new JSONObject().put("type", "acquireLock").put("name", "Lock")
            .put("lockName", lockName).put("children", new JSONArray()));
        graph.put("edges", new JSONArray()
            .put(new JSONObject().put("to", "Lock").put("type", "ALWAYS").put("value", ""))
            .put(new JSONObject().put("from", "Lock").put("to", "Run step").put("type", "SUCCESS").put("value", ""))
            .put(new JSONObject().put("from", "Run step").put("to", "FINISH").put("type", "SUCCESS").put("value", "")));
        String[] run = start("it-wf-lock", graph);
        // start returns only once the step is EXECUTING, after the lock step, so the lock must be
        // listed now and gone once the request succeeds.
        assertTrue(ok("GET", "/rest/lock/lock", null).contains(lockName));
        assertEquals("SUCCEEDED", Deployments.awaitResult("/rest/process/request/" + run[0]).getString("result"));
        assertTrue(!ok("GET", "/rest/lock/lock", null).contains(lockName));
    }

    @Test
    void cancelEndsTheRunningStep() throws Exception {
        // 120 seconds keeps the step running through the checks below until the cancel arrives.
        String[] run = startSleeping("it-wf-cancel", 120);
        // while it runs: listed as current activity, and its trace zip is refused
        assertTrue(ok("GET", "/cli/workflowTrace/currentActivity", null).contains(run[0]));
        HttpResponse<byte[]> early = fetch("/cli/workflowTrace/fullTraceWithLogs?workflow=" + run[1]);
        // While the workflow is still running, the full trace zip is refused with 412.
        assertEquals(412, early.statusCode());
        assertTrue(new String(early.body(), StandardCharsets.UTF_8).contains("logs cannot be retrieved until the workflow is complete"));
        ok("PUT", "/rest/workflow/" + run[1] + "/cancel", null);
        JSONObject done = Deployments.awaitResult("/rest/process/request/" + run[0]);
        // The cancel ends the request as CANCELED, well before the 120-second sleep would finish.
        assertEquals("CANCELED", done.getString("result"), done.toString());
    }
}
