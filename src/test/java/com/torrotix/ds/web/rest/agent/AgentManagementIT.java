/*
 * Drives one running agent through the server's HTTP interface and checks each answer's status and
 * body. Setup takes the shared TestServer and starts an agent named "it-mgmt" once for the whole
 * class, and teardown stops it, so the tests share that one agent and its state is not reset
 * between them. Every request goes through call, which asserts the expected status code and
 * returns the body text. Work the agent carries out asynchronously is awaited, either by polling
 * maintenance tasks in awaitTask or through TestAgent.awaitStatus.
 */
package com.torrotix.ds.web.rest.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Agent management (/rest/agent, /cli/agentCLI), agent pools (/rest/agent/pool, /cli/agentPool)
 * and agent configuration templates (/rest/agentConfigurationTemplate) against an agent started
 * with agent.sh.
 */
class AgentManagementIT {

    /**
     * Started once in startAgent and used by every test; it stays null if TestAgent.start throws.
     */
    private static TestAgent agent;
    /**
     * Every request in this class goes through this handle, and the template test also reads the
     * agent port from it.
     */
    private static TestServer server;

    @BeforeAll
    static void startAgent() throws Exception {
        // Set before the agent starts, so call can reach the server as soon as any test runs.
        server = TestServer.get();
        agent = TestAgent.start("it-mgmt");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // Without this guard, a failed start would also make teardown throw a NullPointerException
        // on top of the setup failure.
        if (agent != null) {
            agent.stop();
        }
    }

    /**
     * Runs several stages in order on the shared agent: properties, connectivity, certificate,
     * maintenance tasks, maintenance mode and restart. The restart stage waits for ONLINE again,
     * so the agent is back online when this test ends.
     */
    @Test
    void agentIsListedTestedPinnedPutInMaintenanceAndRestarted() throws Exception {
        String name = agent.name();
        // Matches the exact fragment "name":"<name>", so an agent whose name merely contains this
        // one does not satisfy it.
        assertTrue(call(200, "GET", "/cli/agentCLI", null).contains("\"name\":\"" + name + "\""));

        // properties
        call(200, "PUT", "/cli/agentCLI/setProperty", "{\"agent\":\"" + name + "\",\"name\":\"ap\",\"value\":\"av\"}");
        // getProperty answers with the bare value as its body, so the whole body is compared.
        assertEquals("av", call(200, "GET", "/cli/agentCLI/getProperty?agent=" + name + "&name=ap", null));
        // setting it again replaces the value
        call(200, "PUT", "/cli/agentCLI/setProperty", "{\"agent\":\"" + name + "\",\"name\":\"ap\",\"value\":\"av2\"}");
        assertEquals("av2", call(200, "GET", "/cli/agentCLI/getProperty?agent=" + name + "&name=ap", null));
        // the documented isSecure key makes the value secure, so it is masked
        call(200, "PUT", "/cli/agentCLI/setProperty", "{\"agent\":\"" + name + "\",\"name\":\"sp\",\"value\":\"sv\",\"isSecure\":true}");
        // A property set with isSecure reads back as four asterisks instead of its value.
        assertEquals("****", call(200, "GET", "/cli/agentCLI/getProperty?agent=" + name + "&name=sp", null));

        // connectivity test: all three channels (the agent downloads connTest.txt from the External URL)
        String log = new JSONObject(call(200, "PUT", "/cli/agentCLI/test?agent=" + name, null)).getString("log");
        // All three channel markers must be in the log, and the log is the failure message, so a
        // broken channel shows up in the report.
        assertTrue(log.contains("push channel... [OK]") && log.contains("connTest.txt ... [OK]")
            && log.contains("response channel... [OK]"), log);

        // the agent's certificate
        assertTrue(new JSONObject(call(200, "GET", "/rest/agent/" + name + "/jmsCertificate", null))
            .getString("subject").startsWith("CN=ucd-agent-"));

        // maintenance tasks: server pin and Java home, each done by the agent
        String pin = new JSONObject(call(200, "POST", "/cli/agentCLI/addServerPin?agent=" + name
            + "&host=127.0.0.1&alias=server-id&allowUnknownHost=true", null)).getString("id");
        // Points the agent at the Java home of the JVM that runs this test, which is a Java home
        // known to exist.
        String home = new JSONObject(call(200, "POST", "/cli/agentCLI/setJavaHome?agent=" + name
            + "&javahome=" + System.getProperty("java.home"), null)).getString("id");
        // Both tasks must reach SUCCESS before they are counted, since the agent runs them after
        // the POST has already returned.
        awaitTask(pin, "SUCCESS");
        awaitTask(home, "SUCCESS");
        // Two tasks are expected: the pin and the Java home. The pin request in refusals is
        // answered 404 and is not expected to add a task.
        assertEquals(2, new JSONArray(call(200, "GET", "/cli/agentCLI/maintenanceTasks?agent=" + name, null)).length());

        // maintenance mode
        call(200, "POST", "/cli/agentCLI/unavailable?agent=" + name + "&unavailable=true", null);
        // Blocks until the server reports the new status, because the change is made by the agent
        // and is not immediate.
        agent.awaitStatus("UNAVAILABLE");
        call(200, "POST", "/cli/agentCLI/unavailable?agent=" + name + "&unavailable=false", null);
        agent.awaitStatus("ONLINE");

        // restart: the agent goes away and comes back
        call(204, "PUT", "/cli/agentCLI/restart?agent=" + name, null);
        // Gives the agent time to drop off first. Without the pause, awaitStatus could see the
        // ONLINE status from before the restart and return at once.
        Thread.sleep(3000);
        agent.awaitStatus("ONLINE");
    }

    /**
     * Runs a pool round trip (create, add, list, remove, delete) and then applies a configuration
     * template to the agent.
     */
    @Test
    void poolsAndConfigurationTemplatesHoldTheAgent() throws Exception {
        // A random suffix keeps the pool name unique on a server that is reused across runs.
        String pool = "it-pool-" + UUID.randomUUID();
        call(200, "PUT", "/cli/agentPool/createAgentPool", "{\"name\":\"" + pool + "\",\"description\":\"p\"}");
        call(204, "PUT", "/cli/agentPool/addAgentToPool?pool=" + pool + "&agent=" + agent.name(), null);
        // The new pool holds only this agent, so its entry 0 must be this agent.
        assertEquals(agent.name(), new JSONArray(call(200, "GET", "/rest/agent/pool/" + pool + "/agents", null))
            .getJSONObject(0).getString("name"));
        assertTrue(call(200, "GET", "/cli/agentPool", null).contains(pool));
        call(204, "DELETE", "/cli/agentPool/removeAgentFromPool?pool=" + pool + "&agent=" + agent.name(), null);
        assertEquals(0, new JSONArray(call(200, "GET", "/rest/agent/pool/" + pool + "/agents", null)).length());
        call(204, "DELETE", "/cli/agentPool/deleteAgentPool?pool=" + pool, null);
        // After deletion, info on the pool answers 404.
        call(404, "PUT", "/cli/agentPool/info?pool=" + pool, null);

        String tpl = "it-act-" + UUID.randomUUID();
        // The template's single server URL is the server's own agent port, over wss on loopback.
        String url = "wss://127.0.0.1:" + server.agentPort();
        call(200, "POST", "/rest/agentConfigurationTemplate", "{\"name\":\"" + tpl
            + "\",\"threshold\":1,\"serverUrls\":[\"" + url + "\"],\"relayUrls\":[]}");
        call(204, "POST", "/rest/agent/applyConfigurationTemplate/" + tpl, "{\"agents\":[\"" + agent.name() + "\"]}");
        // The agent's info now names the applied template under configurationTemplate.
        assertEquals(tpl, new JSONObject(call(200, "GET", "/rest/agent/" + agent.name(), null))
            .getJSONObject("configurationTemplate").getString("name"));
    }

    /**
     * Each refusal is checked by its status code and, where given, a fragment of the error text.
     */
    @Test
    void refusals() throws Exception {
        String name = agent.name();
        // a template cannot ask for more connections than it has paths
        assertTrue(call(400, "POST", "/rest/agentConfigurationTemplate", "{\"name\":\"it-act-" + UUID.randomUUID()
            + "\",\"threshold\":5,\"serverUrls\":[\"wss://127.0.0.1:1\"],\"relayUrls\":[]}").contains("exceeds all possible paths"));
        // a pin needs a key pair alias of the server keystore
        assertTrue(call(404, "POST", "/cli/agentCLI/addServerPin?agent=" + name + "&host=127.0.0.1&alias=no-such-alias", null)
            .contains("alias not found"));
        // an agent licence needs mixed-mode licensing
        assertTrue(call(400, "PUT", "/rest/agent/" + name + "/license", null).contains("mixed mode"));
        // The pool name is built from a prefix plus the agent name, so no existing pool is
        // expected to have it.
        call(404, "PUT", "/cli/agentPool/addAgentToPool?pool=no-such-pool-" + name + "&agent=" + name, null);
    }

    /**
     * Polls the task every 500 ms for up to 60 seconds until its status equals the given one. On
     * timeout it throws an AssertionError carrying the last JSON seen, which is null if no poll
     * ran. A task that ends in some other status is only reported once the full minute has passed.
     */
    private static void awaitTask(String id, String status) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        String last = null;
        while (System.currentTimeMillis() < end) {
            last = call(200, "GET", "/cli/agentCLI/maintenanceTask?task=" + id, null);
            if (status.equals(new JSONObject(last).getString("status"))) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("task " + id + " not " + status + ": " + last);
    }

    /**
     * Asserts the status before returning, with method, path and body in the failure message, so
     * callers only ever get the body of the expected answer.
     */
    private static String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
