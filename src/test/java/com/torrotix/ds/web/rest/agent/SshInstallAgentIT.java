/*
 * Runs the server's SSH agent install against an in-process sshd on loopback, with a random port
 * and a host key generated under a temp directory. The sshd accepts only USER with PASSWORD and
 * runs each requested command through /bin/sh -c. Tests save install properties that reference a
 * new configuration template, or pass settings straight to the CLI endpoint. They then inspect the
 * files the install left under dir, and in finally they stop any installed agent with its own
 * bin/agent script. The static holdStartOf field links the CLI test to the sshd's command factory,
 * and id gives each test its own directory and agent names.
 */
package com.torrotix.ds.web.rest.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Agent install over SSH against an Apache MINA sshd on loopback whose exec channel runs the
 * commands with /bin/sh on this machine (scp -t included): the server copies its install bundle
 * opt/air-agentupgrade.jar and install.properties to the temp dir, runs Stage1Install there and
 * starts the installed agent, which comes online with a class path of files inside its home. The
 * start of the agent named in holdStartOf ends only once the server shows that agent online, as on
 * a slow host.
 */
class SshInstallAgentIT {
    /**
     * The only user name the password authenticator accepts.
     */
    private static final String USER = "it-ssh";
    /**
     * The only password accepted; wrongPasswordIsRefusedBeforeAnythingIsCopied sends another one
     * to get a refusal.
     */
    private static final String PASSWORD = "it-ssh-pw";

    private static SshServer sshd;
    private static Path dir;
    /**
     * Written by the test thread and read by the sshd's command factory on its own threads;
     * volatile makes the write visible there.
     */
    private static volatile String holdStartOf;
    /**
     * JUnit creates a new instance for each test method by default, so each test gets a fresh
     * 8-character prefix for its paths and agent names.
     */
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void startSshd() throws IOException {
        // Holds the host key and every test's staging and install directories.
        dir = Files.createTempDirectory("it-ssh-target");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, which tests read back with sshd.getPort().
        sshd.setPort(0);
        // The host key is generated on first use and kept in hostkey.ser under dir.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        // Both user and password must match exactly; any other pair fails authentication.
        sshd.setPasswordAuthenticator((user, pw, session) -> USER.equals(user) && PASSWORD.equals(pw));
        // as OpenSSH does, a command's output waits for the client's window longer than a request lasts
        CoreModuleProperties.WAIT_FOR_SPACE_TIMEOUT.set(sshd, Duration.ofMinutes(2));
        // Every exec request, including scp -t for the file copies, becomes a shell command on
        // this machine running as the test's own OS user.
        sshd.setCommandFactory((channel, command) -> {
            Command shell = new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
            // Only a command ending in "/bin/agent start" is wrapped, and only while holdStartOf
            // is set. The agent name is read at this moment, so clearing holdStartOf later does
            // not affect a command already created.
            return command.endsWith("/bin/agent start") && holdStartOf != null ? holdUntilOnline(shell, holdStartOf) : shell;
        });
        sshd.start();
    }

    @AfterAll
    static void stopSshd() throws IOException {
        // stop(true) closes the server immediately, without waiting for open sessions.
        sshd.stop(true);
    }

    /**
     * Installs through the REST endpoint with saved properties, then checks the staged files, the
     * installed layout and properties, the agent coming ONLINE and every class path entry.
     */
    @Test
    void restInstallWithSavedPropertiesStartsAnAgentThatComesOnline() throws Exception {
        TestServer server = TestServer.get();
        Path agentDir = dir.resolve("rest-agent-" + id);
        Path tempDir = dir.resolve("rest-stage-" + id);
        // Creates a template and properties whose agentDir and tempDirPath point inside dir, so
        // the test can inspect both afterwards.
        String propsId = saveProps("ssh-it-" + id, agentDir, tempDir);
        assertEquals(agentDir.toString(),
            new JSONObject(call(200, "GET", "/rest/agent/installprops/ssh/" + propsId, null)).getString("agentDir"));

        String name = "ssh-it-agent-" + id;
        try {
            call(200, "PUT", "/rest/agent/sshInstallAgent", install(name, PASSWORD, propsId));
            // The staging directory receives the upgrade jar and install.properties before
            // Stage1Install runs.
            assertTrue(Files.isRegularFile(tempDir.resolve("air-agentupgrade.jar")));
            assertTrue(Files.readString(tempDir.resolve("install.properties"))
                .contains("install.agent.dir=" + agentDir.toString().replace(":", "\\:")));
            assertTrue(Files.isExecutable(agentDir.resolve("bin/agent")));
            assertTrue(Files.isRegularFile(agentDir.resolve("lib/air-agentupgrade.jar")));
            String installed = Files.readString(agentDir.resolve("conf/agent/installed.properties"));
            assertTrue(installed.contains("locked/agent.name=" + name), installed);
            assertTrue(installed.contains("agentcomm.server.uri=random\\:(wss\\://127.0.0.1\\:" + server.agentPort() + ")"),
                installed);
            TestAgent.awaitStatus(name, "ONLINE");
            // toRealPath resolves symlinks, for example a temp root reached through a link, so the
            // prefix check below compares real paths with real paths.
            Path home = agentDir.toRealPath();
            for (String entry : Files.readAllLines(agentDir.resolve("conf/agent/classpath.conf"))) {
                if (!entry.isBlank() && !entry.startsWith("#")) {
                    Path file = Path.of(entry.replace("${AGENT_HOME}", home.toString()).replace("/*", ""));
                    assertTrue(Files.exists(file) && file.toRealPath().startsWith(home), entry);
                }
            }
        }
        finally {
            // Runs even when an assertion fails, so an agent started by the install does not keep
            // running after the test.
            stopAgent(agentDir);
        }
    }

    /**
     * Installs through the CLI endpoint with inline settings and expects its plain-text success
     * message.
     */
    @Test
    void cliInstallStartsAnAgentThatComesOnline() throws Exception {
        TestServer server = TestServer.get();
        Path agentDir = dir.resolve("cli-agent-" + id);
        String name = "ssh-cli-agent-" + id;
        String body = new JSONObject().put("name", name).put("host", "127.0.0.1").put("port", sshd.getPort())
            .put("sshUsername", USER).put("sshPassword", PASSWORD).put("installDir", agentDir.toString())
            .put("javaHomePath", System.getProperty("java.home")).put("tempDirPath", dir.resolve("cli-stage-" + id).toString())
            .put("webUri", "wss://127.0.0.1:" + server.agentPort()).toString();
        // Set before the call so the start command created during this install is wrapped. That
        // command's exit reaches the server only after this agent shows ONLINE, which mimics a
        // slow host.
        holdStartOf = name;
        try {
            assertEquals("Operation successful.", call(200, "POST", "/cli/sshInstallAgent/installNewAgent", body));
        }
        finally {
            // Cleared in finally so no later install has its start held.
            holdStartOf = null;
            stopAgent(agentDir);
        }
    }

    @Test
    void wrongPasswordIsRefusedBeforeAnythingIsCopied() throws Exception {
        Path tempDir = dir.resolve("refused-stage-" + id);
        String propsId = saveProps("ssh-it-refused-" + id, dir.resolve("refused-agent-" + id), tempDir);
        // Fails at SSH authentication, so the body names the host and the sshd's authentication
        // failure.
        String body = call(400, "PUT", "/rest/agent/sshInstallAgent", install("ssh-it-refused-" + id, "wrong", propsId));
        assertTrue(body.contains("Error installing agent to 127.0.0.1") && body.contains("Exhausted available authentication methods"),
            body);
        // The staging directory never appears, which shows the refusal happened before any copy.
        assertFalse(Files.exists(tempDir));
    }

    /**
     * The fake java fills stderr well past the SSH channel window. Because the sshd waits up to
     * two minutes for window space, a reader that stops draining stderr would leave this request
     * hanging instead of failing.
     */
    @Test
    void aJavaThatWritesMuchToStderrIsRefusedWithoutHanging() throws Exception {
        // its java -version writes 4 MB to stderr, more than the SSH channel window, and fails
        Path javaHome = dir.resolve("noisy-java-" + id);
        Files.createDirectories(javaHome.resolve("bin"));
        // The script writes 4,000,000 zero bytes to stderr and exits 1, so the Java check fails
        // only after all that output.
        Path java = Files.writeString(javaHome.resolve("bin/java"), "#!/bin/sh\nhead -c 4000000 /dev/zero >&2\nexit 1\n");
        // setExecutable returns false when the permission cannot be changed, and the script could
        // not run without it.
        assertTrue(java.toFile().setExecutable(true));
        String body = new JSONObject().put("name", "ssh-noisy-agent-" + id).put("host", "127.0.0.1").put("port", sshd.getPort())
            .put("sshUsername", USER).put("sshPassword", PASSWORD).put("installDir", dir.resolve("noisy-agent-" + id).toString())
            .put("javaHomePath", javaHome.toString()).put("tempDirPath", dir.resolve("noisy-stage-" + id).toString()).toString();
        String refusal = call(400, "POST", "/cli/sshInstallAgent/installNewAgent", body);
        assertTrue(refusal.contains("Invalid Java Home path"), refusal);
    }

    /**
     * Creates a configuration template named name + "-tpl", with threshold 1 and the server's
     * agent port as its only URL. It then saves SSH install properties that reference it and
     * returns the properties' id.
     */
    private String saveProps(String name, Path agentDir, Path tempDir) throws Exception {
        String tpl = new JSONObject(call(200, "POST", "/rest/agentConfigurationTemplate", new JSONObject()
            .put("name", name + "-tpl").put("threshold", 1)
            .put("serverUrls", new org.codehaus.jettison.json.JSONArray().put("wss://127.0.0.1:" + TestServer.get().agentPort()))
            .put("relayUrls", new org.codehaus.jettison.json.JSONArray()).toString())).getString("id");
        return new JSONObject(call(200, "PUT", "/rest/agent/installprops/ssh", new JSONObject().put("name", name)
            .put("description", "d").put("agentDir", agentDir.toString()).put("javaHomePath", System.getProperty("java.home"))
            .put("tempDirPath", tempDir.toString()).put("agentConfigTemplate", tpl).toString())).getString("id");
    }

    /**
     * The body for /rest/agent/sshInstallAgent: a single host on the test sshd's port, with the
     * password given so a caller can supply a wrong one.
     */
    private static String install(String name, String password, String propsId) throws Exception {
        return new JSONObject().put("name", name).put("hosts", "127.0.0.1").put("port", sshd.getPort())
            .put("username", USER).put("password", password).put("agentInstallProps", propsId).toString();
    }

    /** The agent's start command, whose exit waits until the server shows the agent online. */
    private static Command holdUntilOnline(Command start, String name) {
        // Every method except setExitCallback passes straight to the shell command.
        // setExitCallback installs a callback that, when the shell exits, first waits for the
        // agent to be ONLINE and then forwards the original code, message and close flag.
        return new Command() {
            public void setInputStream(InputStream in) { start.setInputStream(in); }
            public void setOutputStream(OutputStream out) { start.setOutputStream(out); }
            public void setErrorStream(OutputStream err) { start.setErrorStream(err); }
            public void start(ChannelSession channel, Environment env) throws IOException { start.start(channel, env); }
            public void destroy(ChannelSession channel) throws Exception { start.destroy(channel); }
            public void setExitCallback(ExitCallback exit) {
                start.setExitCallback((code, message, close) -> {
                    try {
                        TestAgent.awaitStatus(name, "ONLINE");
                        exit.onExit(code, message, close);
                    }
                    catch (Exception | AssertionError e) {
                        // If the wait fails, the exit is reported as code 1 with the error's
                        // message, so the server sees a failed start. AssertionError is caught as
                        // well because it is not an Exception.
                        exit.onExit(1, e.getMessage(), close);
                    }
                });
            }
        };
    }

    /** Stops the installed agent with its own script, if the install got that far. */
    private static void stopAgent(Path agentDir) throws Exception {
        // The executable check skips installs that failed before bin/agent was written.
        Path agent = agentDir.resolve("bin/agent");
        if (Files.isExecutable(agent)) {
            // stderr is merged into stdout, and that stream is read to the end before waitFor, so
            // the script cannot block on a full pipe.
            Process p = new ProcessBuilder(agent.toString(), "stop").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
        }
    }

    /**
     * Same check as in the other tests: the status must match, and the failure message carries
     * method, path and body.
     */
    private String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
