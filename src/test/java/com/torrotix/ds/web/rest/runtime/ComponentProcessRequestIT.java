/*
 * Integration tests that run component processes end to end on a real agent. One Deployments
 * fixture is started once for the class and shared by every test. Each test creates its own
 * process on the fixture's component, submits it with a PUT to the component's runProcess
 * endpoint, then polls the request until it has a result. Successful runs are checked further
 * through the step's workflow properties and its stdOut log. Both are addressed by the request's
 * traceId and by the id of the first child of the root trace. Other tests cover a Download
 * Artifacts step, stored post-processing scripts, a failing command and the refusal of incomplete
 * request bodies.
 */
package com.torrotix.ds.web.rest.runtime;

import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Upload;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.plugin.TestPlugins;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Component processes run on a resource of a started agent: the plugin step runs there for real. */
class ComponentProcessRequestIT {
    /**
     * Assigned once by start and read by every test, so each test adds its own processes, versions
     * or plugins instead of setting up an agent again.
     */
    static Deployments d;

    /**
     * Runs once for the class, so installing the agent and waiting up to two minutes for it to
     * come ONLINE happens a single time.
     */
    @BeforeAll
    static void start() throws Exception {
        d = new Deployments().start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check covers a constructor or start that threw before d was assigned, so a
        // failed setup does not also raise a NullPointerException on teardown.
        if (d != null) {
            d.stop();
        }
    }

    /**
     * Submits processId for the shared environment and resource with an empty properties object,
     * then blocks for up to three minutes until the request has a result; the returned JSON is the
     * request as the componentProcessRequest endpoint serves it, including traceId and rootTrace.
     */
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
        assertEquals("SUCCEEDED", request.getString("result"), request.toString());
        // the step's output properties (post-processing read the log) and its log came back
        String trace = request.getString("traceId");
        // The first child of the root trace is taken as the Run step, the step runGraph puts first
        // in its graph; its id addresses both the properties and the log below.
        String step = request.getJSONObject("rootTrace").getJSONArray("children").getJSONObject(0).getString("id");
        String props = Deployments.ok("GET", "/rest/workflow/" + trace + "/" + step + "/properties", null);
        // The property is matched as an exact JSON substring, so the server's key order and the
        // absence of spaces in its output matter here.
        assertTrue(props.contains("{\"name\":\"out\",\"value\":\"hello-from-agent\"}"), props);
        String log = Deployments.ok("GET", "/rest/logView/trace/" + trace + "/" + step + "/stdOut.txt", null);
        assertTrue(log.contains("out=hello-from-agent"), log);
    }

    @Test
    void downloadArtifactsStepFetchesTheVersionFilesToTheWorkingFolder() throws Exception {
        // the version's files, uploaded with the codestation client
        String versionId = obj("POST", "/cli/version/createVersion?component=" + d.compId + "&name=dl-" + d.suffix, null)
            .getString("id");
        // The source tree has a top-level file and one in a subfolder, so the checks at the end
        // prove that the folder structure arrives, not only flat files.
        Path src = Files.createTempDirectory("it-dl-src");
        Files.createDirectories(src.resolve("conf"));
        // The content carries this run's suffix, so a match proves the file came from this version
        // and not from an earlier run.
        Files.writeString(src.resolve("app.txt"), "app-" + d.suffix);
        Files.writeString(src.resolve("conf/app.properties"), "k=v");
        // The codestation client logs in as the test admin with preemptive authentication, which
        // sends the credentials on the first request instead of waiting for a challenge.
        HttpClientBuilder2 b = new HttpClientBuilder2();
        b.setUsername(TestServer.ADMIN);
        b.setPassword(TestServer.ADMIN_PASSWORD);
        b.setPreemptiveAuthentication(true);
        try (CodestationClient client = new CodestationClient(Deployments.server().url("/"),
                new HttpClientWrapper(b.buildClientPackage()))) {
            client.start();
            // The client is started first, then Upload sends the tree under src into the version
            // whose id createVersion returned, parsed as a UUID; try-with-resources closes the
            // client afterwards.
            new Upload(client, src.toFile(), UUID.fromString(versionId)).run();
        }
        // a deployment whose step is the test plugin's "Download Artifacts"
        String pluginId = "it.dl." + d.suffix;
        // A plugin id of its own per run keeps this download plugin apart from the shell plugin
        // the fixture uploaded.
        var up = TestPlugins.upload("/rest/plugin/automationPlugin", TestPlugins.downloadPlugin(pluginId));
        assertEquals(200, up.statusCode(), up.body());
        // runGraph supplies the edges and finish node; only its first child is retargeted to
        // Download Artifacts with property references to server.url and version.id, and it keeps
        // the name Run step, so the edges still reach it.
        JSONObject graph = d.runGraph("", null);
        graph.getJSONArray("children").getJSONObject(0).put("pluginName", pluginId).put("commandName", "Download Artifacts")
            .put("properties", new JSONObject().put("directoryOffset", ".").put("serverUrl", "${p:server.url}")
                .put("versionId", "${p:version.id}"));
        // The process takes a version and the body below names versionId, which run does not send,
        // so the request is built here instead of through run.
        String processId = d.createProcess("download-files", true, graph).getString("id");
        JSONObject body = new JSONObject().put("environmentId", d.envId).put("resourceId", d.resourceId)
            .put("componentProcessId", processId).put("versionId", versionId).put("properties", new JSONObject());
        String requestId = obj("PUT", "/rest/deploy/component/" + d.compId + "/runProcess", body.toString())
            .getString("requestId");
        JSONObject request = Deployments.awaitResult("/rest/deploy/componentProcessRequest/" + requestId);
        String trace = request.getString("traceId");
        String step = request.getJSONObject("rootTrace").getJSONArray("children").getJSONObject(0).getString("id");
        // The log is fetched before the result is asserted so that, on failure, the step's output
        // is the assertion message.
        String log = Deployments.ok("GET", "/rest/logView/trace/" + trace + "/" + step + "/stdOut.txt", null);
        assertEquals("SUCCEEDED", request.getString("result"), log);
        // The step's log must state its working directory; the captured path is trimmed and must
        // lie under the agent home, taken through toRealPath so that a temp folder reached through
        // a symbolic link still compares equal.
        Matcher dir = Pattern.compile("working directory: (.*)").matcher(log);
        assertTrue(dir.find(), log);
        Path work = Path.of(dir.group(1).trim());
        assertTrue(work.startsWith(d.agentHome.toRealPath()), work.toString());
        assertEquals("app-" + d.suffix, Files.readString(work.resolve("app.txt")));
        assertEquals("k=v", Files.readString(work.resolve("conf/app.properties")));
    }

    @Test
    void requestWithoutAPropertiesObjectRuns() throws Exception {
        // The same body as run builds, but without the properties key at all, to show the server
        // accepts a request that omits it.
        String processId = d.createProcess("no-props", false, "true").getString("id");
        JSONObject body = new JSONObject().put("environmentId", d.envId).put("resourceId", d.resourceId)
            .put("componentProcessId", processId);
        String requestId = obj("PUT", "/rest/deploy/component/" + d.compId + "/runProcess", body.toString())
            .getString("requestId");
        assertEquals("SUCCEEDED",
            Deployments.awaitResult("/rest/deploy/componentProcessRequest/" + requestId).getString("result"));
    }

    @Test
    void failingCommandFaultsTheRequest() throws Exception {
        // exit 3 ends the script with a nonzero status, which must turn the request FAULTED.
        String processId = d.createProcess("fails", false, "exit 3").getString("id");
        JSONObject request = run(processId);
        assertEquals("FAULTED", request.getString("result"), request.toString());
        // The CLI info endpoint, addressed by the request's own id, must report the same result as
        // the REST view.
        assertEquals("FAULTED", obj("GET", "/cli/componentProcessRequest/info/" + request.getString("id"), null)
            .getString("result"));
    }

    @Test
    void storedPostProcessingScriptJudgesTheStep() throws Exception {
        // the stored script replaces the plugin's: success only when the log says judged-ok
        String name = "it-judge-" + d.suffix;
        // The script sets Status to Failure first and switches it to Success only when the scanner
        // meets a line matching judged-ok, so the two processes below succeed or fault regardless
        // of their exit codes.
        String scriptId = obj("POST", "/cli/postProcessingScript/create", new JSONObject().put("name", name)
            .put("description", "it").put("body", "properties.put('Status', 'Failure');\n"
                + "scanner.register('judged-ok', function(lineNumber, line) { properties.put('Status', 'Success'); });\n"
                + "scanner.scan();").toString()).getString("id");
        // The new script must appear in the full list and also be readable by its id.
        assertTrue(Deployments.ok("GET", "/rest/script/postprocessing", null).contains(name));
        assertEquals(name, obj("GET", "/rest/script/postprocessing/" + scriptId, null).getString("name"));

        // Exits 1 but prints judged-ok, so the script's judgement turns it into a success.
        String failsButOk = d.createProcess("judged-ok", false, "echo judged-ok; exit 1", scriptId).getString("id");
        assertEquals("SUCCEEDED", run(failsButOk).getString("result"));
        // Exits 0 but never prints judged-ok, so Status stays Failure and the request faults.
        String passesButNotOk = d.createProcess("judged-bad", false, "echo fine", scriptId).getString("id");
        assertEquals("FAULTED", run(passesButNotOk).getString("result"));

        // a regex with a capturing group of its own, registered before the one that matches
        String groupsId = obj("POST", "/cli/postProcessingScript/create", new JSONObject().put("name", name + "-groups")
            .put("description", "it").put("body", "properties.put('Status', 'Failure');\n"
                + "scanner.register('(other|unused) line', function(lineNumber, line) { });\n"
                + "scanner.register('judged-ok', function(lineNumber, line) { properties.put('Status', 'Success'); });\n"
                + "scanner.scan();").toString()).getString("id");
        // The command prints only judged-ok, so success here shows that the earlier pattern's own
        // capturing group does not keep the later pattern from matching.
        String grouped = d.createProcess("judged-groups", false, "echo judged-ok", groupsId).getString("id");
        assertEquals("SUCCEEDED", run(grouped).getString("result"));
    }

    @Test
    void refusals() throws Exception {
        // The process only gives the bodies a valid componentProcessId; it is never run.
        String processId = d.createProcess("unused", false, "true").getString("id");
        String path = "/rest/deploy/component/" + d.compId + "/runProcess";
        // The raw call is used instead of obj because obj throws on any status outside 2xx, and
        // these requests are expected to be refused.
        var noEnv = Deployments.server().call("PUT", path, new JSONObject().put("resourceId", d.resourceId)
            .put("componentProcessId", processId).toString());
        assertEquals(400, noEnv.statusCode(), noEnv.body());
        assertTrue(noEnv.body().contains("environmentId is required."), noEnv.body());
        var noProcess = Deployments.server().call("PUT", path, new JSONObject().put("environmentId", d.envId)
            .put("resourceId", d.resourceId).toString());
        // For a missing componentProcessId only the message is checked, not the status code.
        assertTrue(noProcess.body().contains("componentProcessId is required."), noProcess.body());
    }
}
