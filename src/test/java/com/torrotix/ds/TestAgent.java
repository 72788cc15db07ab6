package com.torrotix.ds;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

/**
 * An agent installed and started with src/main/dist/agent.sh against {@link TestServer}, the way
 * AgentOnlineIT does it; one per test class (start in @BeforeAll, stop in @AfterAll).
 */
public final class TestAgent {
    private final Path home;
    private final String name;

    private TestAgent(Path home, String name) {
        this.home = home;
        this.name = name;
    }

    /** Installs and starts an agent with a unique name and waits until it is ONLINE. */
    public static TestAgent start(String prefix) throws Exception {
        TestServer server = TestServer.get();
        Path home = Files.createTempDirectory("it-agent-home");
        String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
        TestServer.Scripts.run("agent.sh", "install", home.toString(),
            "--server-uri", "wss://127.0.0.1:" + server.agentPort(), "--name", name);
        TestServer.Scripts.run("agent.sh", "start", home.toString());
        TestAgent agent = new TestAgent(home, name);
        agent.awaitStatus("ONLINE");
        return agent;
    }

    public String name() {
        return name;
    }

    public Path home() {
        return home;
    }

    public void stop() throws Exception {
        TestServer.Scripts.run("agent.sh", "stop", home.toString());
    }

    public void awaitStatus(String status) throws Exception {
        awaitStatus(name, status);
    }

    /** Polls GET /cli/agentCLI/info?agent=name until the agent shows the status (2 minutes at most). */
    public static void awaitStatus(String name, String status) throws Exception {
        TestServer server = TestServer.get();
        long end = System.currentTimeMillis() + 120_000;
        String last = null;
        while (System.currentTimeMillis() < end) {
            HttpResponse<String> r = server.call("GET", "/cli/agentCLI/info?agent=" + name, null);
            last = r.statusCode() + " " + r.body();
            if (r.statusCode() == 200 && status.equals(new JSONObject(r.body()).getString("status"))) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("agent " + name + " not " + status + "; last answer: " + last);
    }
}
