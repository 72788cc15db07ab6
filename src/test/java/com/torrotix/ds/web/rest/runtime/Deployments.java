/*
 * Fixture for runtime tests that sets up a live agent and the objects a deployment on it needs.
 * start installs the agent with the distribution's agent.sh, polls the CLI until the agent reports
 * ONLINE and uploads the shell plugin. It then creates an application with a QA environment, adds
 * a component to it, and builds a resource group holding the agent's resource with a component
 * resource beneath it; the group becomes the environment's base resource. start must run before
 * createProcess or any request, since those read the ids it fills in, and stop shuts the agent
 * down. The static helpers wrap TestServer calls: ok and obj fail on any non-2xx status, and
 * awaitResult polls a request until it has a result.
 */
package com.torrotix.ds.web.rest.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.plugin.TestPlugins;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * A started agent (src/main/dist/agent.sh) and what a deployment on it needs: the test's shell
 * plugin, an application with an environment, a component with a shell process and a version, and
 * the component's resource under the agent's resource in the environment.
 */
public final class Deployments {
    /**
     * Eight characters of a random UUID; every name made here carries it, so repeated runs against
     * the same server do not clash.
     */
    public final String suffix = UUID.randomUUID().toString().substring(0, 8);
    public final String pluginId = "it.run." + suffix;
    public final Path agentHome;
    public final String agentName = "it-run-agent-" + suffix;
    /**
     * Null until start sees the agent ONLINE; start's polling loop ends as soon as it is set.
     */
    public String agentId;
    public String app;
    public String appId;
    public String envId;
    public String comp;
    public String compId;
    /**
     * Id of the component's resource under the agent's resource, the target that every runProcess
     * request names.
     */
    public String resourceId;
    public String agentResourceId;

    public Deployments() throws Exception {
        // Only the agent home folder is created here; nothing is installed until start.
        agentHome = Files.createTempDirectory("it-run-agent");
    }

    public static TestServer server() throws Exception {
        return TestServer.get();
    }

    public static String ok(String method, String path, String body) throws Exception {
        HttpResponse<String> r = server().call(method, path, body);
        // Integer division by 100 equals 2 only for 200 to 299: 204 passes, while 302 or 404 throw
        // with the method, path, status and body in the message.
        if (r.statusCode() / 100 != 2) {
            throw new AssertionError(method + " " + path + ": " + r.statusCode() + " " + r.body());
        }
        return r.body();
    }

    public static JSONObject obj(String method, String path, String body) throws Exception {
        // Parses ok's body as a JSON object, so a body that is empty or an array fails with a
        // JSONException.
        return new JSONObject(ok(method, path, body));
    }

    public static String q(String s) {
        // URL-encodes a query value as UTF-8 form data, for example turning a space into a plus
        // sign.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Installs and starts the agent, waits for ONLINE, uploads the plugin and lays out the objects. */
    public Deployments start() throws Exception {
        // The agent is pointed at a secure websocket on the loopback address and the server's
        // agent port.
        TestServer.Scripts.run("agent.sh", "install", agentHome.toString(),
            "--server-uri", "wss://127.0.0.1:" + server().agentPort(), "--name", agentName);
        TestServer.Scripts.run("agent.sh", "start", agentHome.toString());
        // Polls once a second for up to 120 seconds; last keeps the final status and body for the
        // error message.
        long end = System.currentTimeMillis() + 120_000;
        String last = null;
        while (agentId == null && System.currentTimeMillis() < end) {
            HttpResponse<String> r = server().call("GET", "/cli/agentCLI/info?agent=" + agentName, null);
            last = r.statusCode() + " " + r.body();
            // A 200 whose status is anything but ONLINE keeps the loop waiting; the body is parsed
            // a second time to take the id.
            if (r.statusCode() == 200 && "ONLINE".equals(new JSONObject(r.body()).getString("status"))) {
                agentId = new JSONObject(r.body()).getString("id");
            }
            else {
                Thread.sleep(1000);
            }
        }
        if (agentId == null) {
            throw new AssertionError("agent not ONLINE: " + last);
        }
        // Version 1 under pluginId, the plugin name and version that runGraph's Run step refers
        // to.
        HttpResponse<String> up = TestPlugins.upload("/rest/plugin/automationPlugin", TestPlugins.shellPlugin(pluginId, 1));
        assertEquals(200, up.statusCode(), up.body());

        app = "run-app-" + suffix;
        appId = obj("PUT", "/cli/application/create", new JSONObject().put("name", app).toString()).getString("id");
        envId = obj("PUT", "/rest/deploy/environment", new JSONObject().put("applicationId", appId).put("name", "QA")
            .toString()).getString("id");
        comp = "run-comp-" + suffix;
        compId = obj("PUT", "/cli/component/create", new JSONObject().put("name", comp).put("description", "c")
            .toString()).getString("id");
        // The application is named by its URL-encoded name and the component by its id.
        ok("PUT", "/cli/application/addComponentToApp?application=" + q(app) + "&component=" + compId, null);
        String group = obj("PUT", "/rest/resource/resource", new JSONObject().put("name", "run-grp-" + suffix)
            .toString()).getString("id");
        // The agent's resource sits under the group and is bound to agentId.
        agentResourceId = obj("PUT", "/rest/resource/resource", new JSONObject().put("name", agentName)
            .put("parentId", group).put("agentId", agentId).toString()).getString("id");
        // The role is read from the component's info, so the resource created below is the
        // component's own resource under the agent's.
        String roleId = obj("GET", "/cli/component/info?component=" + compId, null)
            .getJSONObject("resourceRole").getString("id");
        resourceId = obj("PUT", "/rest/resource/resource", new JSONObject().put("name", comp)
            .put("parentId", agentResourceId).put("roleId", roleId).toString()).getString("id");
        // Only the group, the top of the resource tree, is added to the environment as its base
        // resource.
        ok("PUT", "/cli/environment/addBaseResource?environment=" + envId + "&resource=" + group, null);
        return this;
    }

    public void stop() throws Exception {
        TestServer.Scripts.run("agent.sh", "stop", agentHome.toString());
    }

    /** A component process of one "Run" step of the test plugin running script. */
    public JSONObject createProcess(String name, boolean takesVersion, String script) throws Exception {
        return createProcess(name, takesVersion, script, null);
    }

    /** The same, the step judged by the stored post-processing script postProcessingScriptId. */
    public JSONObject createProcess(String name, boolean takesVersion, String script, String postProcessingScriptId)
    throws Exception {
        return createProcess(name, takesVersion, runGraph(script, postProcessingScriptId));
    }

    /** A component process of the graph. */
    public JSONObject createProcess(String name, boolean takesVersion, JSONObject graph) throws Exception {
        // takesVersion is sent as the string true or false, and the default working folder
        // combines the resource's work.dir property with the component name.
        return obj("PUT", "/cli/componentProcess/create", new JSONObject()
            .put("name", name).put("component", comp).put("description", "it")
            .put("defaultWorkingDir", "${p:resource/work.dir}/${p:component.name}").put("takesVersion", "" + takesVersion)
            .put("inventoryActionType", "ADD").put("status", "Active").put("configActionType", "ADD")
            .put("active", "true").put("propDefs", new JSONArray())
            .put("rootActivity", graph).toString());
    }

    /** A process graph of one "Run" step of the test plugin running script. */
    public JSONObject runGraph(String script, String postProcessingScriptId) throws Exception {
        // Node names matter: the edges refer to Run step and FINISH by name, so renaming a node
        // means changing its edges too.
        JSONObject step = new JSONObject().put("type", "plugin").put("name", "Run step")
            .put("pluginName", pluginId).put("pluginVersion", 1).put("commandName", "Run")
            .put("allowFailure", false).put("useImpersonation", false).put("showHidden", false)
            .put("impersonationUseSudo", false).put("children", new JSONArray())
            .put("properties", new JSONObject().put("script", script));
        // Without an id the key is left out entirely.
        if (postProcessingScriptId != null) {
            step.put("postProcessingScript", postProcessingScriptId);
        }
        // Two edges: an ALWAYS edge with no from that enters Run step, and a SUCCESS edge from Run
        // step to FINISH.
        JSONObject graph = new JSONObject().put("type", "graph").put("name", "GRAPH")
            .put("edges", new JSONArray()
                .put(new JSONObject().put("to", "Run step").put("type", "ALWAYS").put("value", ""))
                .put(new JSONObject().put("from", "Run step").put("to", "FINISH").put("type", "SUCCESS").put("value", "")))
            .put("offsets", new JSONArray())
            .put("children", new JSONArray().put(step)
                .put(new JSONObject().put("type", "finish").put("name", "FINISH").put("children", new JSONArray())));
        return graph;
    }

    /** Polls the request until it has a result other than NONE. */
    public static JSONObject awaitResult(String path) throws Exception {
        // Polls once a second for up to 180 seconds; last keeps the final response for the error
        // message.
        long end = System.currentTimeMillis() + 180_000;
        JSONObject last = null;
        while (System.currentTimeMillis() < end) {
            last = obj("GET", path, null);
            // A missing result reads as NONE, and an empty string or the text null also counts as
            // pending, so only a real value such as SUCCEEDED or FAULTED ends the wait.
            String result = last.optString("result", "NONE");
            if (!"NONE".equals(result) && !result.isEmpty() && !"null".equals(result)) {
                return last;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("no result for " + path + ": " + last);
    }
}
