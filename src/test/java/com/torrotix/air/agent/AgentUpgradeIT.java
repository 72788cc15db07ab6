/*
 * Checks that an agent upgrade, sent through either of two server endpoints, replaces the agent's
 * lib jar with the server's bundle and brings the agent back. Each run starts an agent, compares
 * jar bytes before and after, waits for OFFLINE and then ONLINE, and scans the agent log. The
 * agent is stopped in the finally block whatever the outcome.
 */
package com.torrotix.air.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The server's agent upgrade, sent over REST and over the CLI to an agent started with agent.sh:
 * the agent stops, comes back ONLINE and runs the server's bundle (opt/air-agentupgrade.jar) as its
 * lib/ jar.
 */
class AgentUpgradeIT {

    /**
     * Each CSV row gives an HTTP method and a path template whose %s is filled with agent.name().
     */
    @ParameterizedTest
    @CsvSource({"GET, /rest/agent/%s/upgrade", "PUT, /cli/agentCLI/upgrade?agent=%s"})
    void upgradedAgentRunsTheServersBundle(String method, String path) throws Exception {
        TestServer server = TestServer.get();
        TestAgent agent = TestAgent.start("it-upgrade");
        try {
            byte[] bundle = Files.readAllBytes(server.home().resolve("opt/air-agentupgrade.jar"));
            // Without this precondition, the final byte comparison could pass even if no upgrade
            // took place.
            assertFalse(Arrays.equals(bundle, libJar(agent.home())), "the installed agent jar is the bundle already");
            HttpResponse<String> r = server.call(method, String.format(path, agent.name()), null);
            assertTrue(r.statusCode() < 300, r.statusCode() + " " + r.body());
            // Waiting for OFFLINE first shows the agent really restarted, because ONLINE alone
            // could be seen before the upgrade begins.
            agent.awaitStatus("OFFLINE");
            agent.awaitStatus("ONLINE");
            assertArrayEquals(bundle, libJar(agent.home()));
            String log = Files.readString(agent.home().resolve("var/log/agent.out"));
            assertFalse(log.contains("Upgrade failed"), log);
        }
        finally {
            agent.stop();
        }
    }

    /**
     * Reads the jar that AgentOnlineIT.jarOf locates under the agent home, as raw bytes for an
     * exact comparison.
     */
    private static byte[] libJar(Path home) throws Exception {
        return Files.readAllBytes(Paths.get(AgentOnlineIT.jarOf(home)));
    }
}
