/*
 * Starts agents as real processes and waits for the shared TestServer to report their status. One
 * test uses the agent.sh install, start and stop commands, one uses a properties-driven launcher
 * that brings up two agents, and two run a monitor that starts a worker from bin/worker-args.conf
 * and stops it through a var/shutdown file. Each test uses a fresh temporary directory and a name
 * with a random 8-character suffix. Every started process is stopped or destroyed in a finally
 * block, so a failed assertion does not leave it running. The helpers at the end build the java
 * path and classpaths from the running JDK and from paths relative to the working directory.
 */
package com.torrotix.air.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Agents started the way the README does it connect to the test server over TLS and show ONLINE
 * through the REST API: the agent of src/main/dist/agent.sh, the dummy agents of
 * NettyDummyAgentMain and the legacy monitor/worker start (AgentMonitor -> WorkerImplLauncher ->
 * AgentWorker).
 */
class AgentOnlineIT {

    @Test
    void scriptStartedAgentComesOnlineAndGoesOfflineWhenStopped() throws Exception {
        TestServer server = TestServer.get();
        Path home = Files.createTempDirectory("it-agent-home");
        String name = "it-agent-" + UUID.randomUUID().toString().substring(0, 8);
        // Installs into the temporary home, pointing the agent at the server's agent port on
        // loopback over wss and giving it the unique name.
        TestServer.Scripts.run("agent.sh", "install", home.toString(),
            "--server-uri", "wss://127.0.0.1:" + server.agentPort(), "--name", name);
        // the agent reports its environment as properties; a value longer than 255 characters
        // stays in the 4000-character value column
        String longValue = "v".repeat(1000);
        // IT_LONG_VAR is added to the start script's environment. Its 1000 characters are well
        // over 255, so the property read below checks that long values survive whole.
        TestServer.Scripts.run(Map.of("IT_LONG_VAR", longValue), "agent.sh", "start", home.toString());
        try {
            TestAgent.awaitStatus(name, "ONLINE");
            // first contact pinned the server's key
            assertTrue(Files.exists(home.resolve("conf/agent/pinned-server-public-keys/127.0.0.1.crt")));
            // The agent is looked up by name, and its status field must be ONLINE.
            HttpResponse<String> rest = server.call("GET", "/rest/agent/" + name, null);
            assertEquals(200, rest.statusCode(), rest.body());
            assertEquals("ONLINE", new JSONObject(rest.body()).getString("status"));
            HttpResponse<String> prop = server.call("GET",
                "/cli/agentCLI/getProperty?agent=" + name + "&name=IT_LONG_VAR", null);
            assertEquals(200, prop.statusCode(), prop.body());
            // The property value must come back complete, all 1000 characters.
            assertEquals(longValue, prop.body());
        }
        finally {
            // Stop runs even when an assertion above fails, so the agent process is not left
            // behind.
            TestServer.Scripts.run("agent.sh", "stop", home.toString());
        }
        // Checked only after stop, so this shows the server noticed the agent leaving.
        TestAgent.awaitStatus(name, "OFFLINE");

        // An agent name that was never registered gives 404.
        HttpResponse<String> unknown = server.call("GET", "/cli/agentCLI/info?agent=no-such-agent-" + name, null);
        assertEquals(404, unknown.statusCode(), unknown.body());
    }

    @Test
    void twoDummyAgentsComeOnline() throws Exception {
        TestServer server = TestServer.get();
        Path dir = Files.createTempDirectory("it-dummy-agents");
        String prefix = "it-dummy-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        Path props = dir.resolve("dummy.properties");
        // The launcher reads this file. Two agents share one prefix for id, name and home.
        // installedVersion() supplies the version, and a trailing newline ends the last line.
        Files.writeString(props, String.join("\n",
            "count=2",
            "serverHost=127.0.0.1",
            "serverPort=" + server.agentPort(),
            "agentVersion=" + installedVersion(),
            "agentIdPrefix=" + prefix,
            "agentNamePrefix=" + prefix,
            "agentHomePrefix=" + dir.resolve("agent-")) + "\n");
        // The launcher runs with target/classes plus the listed dependencies. Its output and
        // errors go to dummy.out in the temporary directory.
        Process p = new ProcessBuilder(javaExe(), "-cp", classPath(),
                "com.torrotix.air.agent.dummy.NettyDummyAgentMain", props.toString())
            .directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("dummy.out").toFile()).start();
        try {
            // The two agents' names are the prefix plus a six-digit index starting at 000000.
            TestAgent.awaitStatus(prefix + "000000", "ONLINE");
            TestAgent.awaitStatus(prefix + "000001", "ONLINE");
        }
        finally {
            // The launcher is destroyed and given up to 30 s to end. Its exit value is not
            // checked.
            p.destroy();
            p.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void legacyMonitorRunsTheAgentWorkerUntilTheShutdownFile() throws Exception {
        TestServer server = TestServer.get();
        Path home = Files.createTempDirectory("it-legacy-agent-home");
        String name = "it-legacy-" + UUID.randomUUID().toString().substring(0, 8);
        TestServer.Scripts.run("agent.sh", "install", home.toString(),
            "--server-uri", "wss://127.0.0.1:" + server.agentPort(), "--name", name);
        // monitor and worker: the agent jar and its dependencies (the worker's class loader is
        // parent-first over conf/agent/classpath.conf)
        String cp = jarOf(home) + File.pathSeparator + Files.readString(Paths.get("target/classpath.txt")).trim();
        // The monitor reads this file as the worker's command line. It lists the java path, heap
        // limit, classpath, launcher class and the launcher's arguments.
        Files.write(home.resolve("bin/worker-args.conf"), List.of(
            javaExe(), "-Xmx256m", "-cp", cp,
            "com.torrotix.air.mw.worker.WorkerImplLauncher",
            "../conf/agent/classpath.conf", "5000", "com.torrotix.air.agent.AgentWorker"));
        // The working directory is bin, where worker-args.conf lives, so the monitor finds the
        // file by its bare name.
        ProcessBuilder pb = new ProcessBuilder(javaExe(), "-cp", cp, "com.torrotix.air.agent.AgentMonitor",
                "worker-args.conf")
            .directory(home.resolve("bin").toFile()).redirectErrorStream(true)
            .redirectOutput(home.resolve("var/log/monitor.out").toFile());
        // The monitor gets the agent home through this environment variable.
        pb.environment().put("AGENT_HOME", home.toString());
        Process monitor = pb.start();
        try {
            TestAgent.awaitStatus(name, "ONLINE");
            // Creating var/shutdown is the stop request. The monitor must then end by itself
            // within 90 s with exit code 0, and the agent must turn OFFLINE.
            Files.createFile(home.resolve("var/shutdown"));
            assertTrue(monitor.waitFor(90, TimeUnit.SECONDS), "monitor did not stop on var/shutdown");
            assertEquals(0, monitor.exitValue());
            TestAgent.awaitStatus(name, "OFFLINE");
        }
        finally {
            // Runs after a normal exit too, so a monitor that failed to stop is still destroyed.
            monitor.destroy();
        }
    }

    @Test
    void legacyMonitorKillsAWorkerThatIgnoresTheShutdownFile() throws Exception {
        // No install happens here, so bin and var are created by hand.
        Path home = Files.createTempDirectory("it-stuck-worker");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("var"));
        // a worker that connects to the monitor and then never reacts to the socket being closed
        Path worker = home.resolve("Stuck.java");
        // A single-file Java source run directly by the java launcher. It reads the monitor's port
        // from a system property and opens a socket to it; if the property is absent, unboxing
        // null fails. It then sleeps 180 s, longer than the 100 s wait below, so the monitor can
        // only end in time by killing it.
        Files.writeString(worker, "public class Stuck { public static void main(String[] a) throws Exception {\n"
            + "  try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(),\n"
            + "      Integer.getInteger(\"com.torrotix.air.mw.common.Monitor.port\"))) { Thread.sleep(180000); } } }\n");
        Files.write(home.resolve("bin/worker-args.conf"), List.of(javaExe(), worker.toString()));
        Process monitor = new ProcessBuilder(javaExe(), "-cp", classPath(),
                "com.torrotix.air.mw.monitor.MonitorMain", "worker-args.conf")
            .directory(home.resolve("bin").toFile()).redirectErrorStream(true)
            .redirectOutput(home.resolve("var/monitor.out").toFile()).start();
        try {
            // Gives the monitor 5 s to start the worker before shutdown is requested.
            Thread.sleep(5000);
            Files.createFile(home.resolve("var/shutdown"));
            // the monitor waits its 60 s shutdown delay, then kills the worker and ends
            assertTrue(monitor.waitFor(100, TimeUnit.SECONDS), "monitor did not kill the stuck worker");
            // The monitor exits with code 0 even when it had to kill the worker.
            assertEquals(0, monitor.exitValue());
        }
        finally {
            monitor.destroy();
        }
    }

    /**
     * Resolves target/classes and target/classpath.txt against the working directory, so tests
     * must run from the project root.
     */
    static String classPath() throws Exception {
        return Paths.get("target/classes").toAbsolutePath() + File.pathSeparator
            + Files.readString(Paths.get("target/classpath.txt")).trim();
    }

    /**
     * Strips a leading "installed.version=" if present, so the file may hold either key=value or
     * the bare version.
     */
    static String installedVersion() throws Exception {
        return Files.readString(Paths.get("src/main/resources/installed.version"), StandardCharsets.UTF_8)
            .trim().replaceFirst("^installed\\.version=", "");
    }

    /**
     * Returns the first .jar in home/lib. Files.list has no defined order, so with several jars
     * the choice is arbitrary. The try block closes the directory stream.
     */
    static String jarOf(Path home) throws Exception {
        try (var s = Files.list(home.resolve("lib"))) {
            return s.filter(f -> f.toString().endsWith(".jar")).findFirst().orElseThrow().toString();
        }
    }

    /**
     * Uses the JDK running the tests, so every child process runs on the same Java version.
     */
    static String javaExe() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
