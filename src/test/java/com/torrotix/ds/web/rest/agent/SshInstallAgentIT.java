package com.torrotix.ds.web.rest.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.sshd.server.SshServer;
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
 * starts the installed agent, which comes online.
 */
class SshInstallAgentIT {
    private static final String USER = "it-ssh";
    private static final String PASSWORD = "it-ssh-pw";

    private static SshServer sshd;
    private static Path dir;
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void startSshd() throws IOException {
        dir = Files.createTempDirectory("it-ssh-target");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, pw, session) -> USER.equals(user) && PASSWORD.equals(pw));
        sshd.setCommandFactory((channel, command) ->
            new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
    }

    @AfterAll
    static void stopSshd() throws IOException {
        sshd.stop(true);
    }

    @Test
    void restInstallWithSavedPropertiesStartsAnAgentThatComesOnline() throws Exception {
        TestServer server = TestServer.get();
        Path agentDir = dir.resolve("rest-agent-" + id);
        Path tempDir = dir.resolve("rest-stage-" + id);
        String propsId = saveProps("ssh-it-" + id, agentDir, tempDir);
        assertEquals(agentDir.toString(),
            new JSONObject(call(200, "GET", "/rest/agent/installprops/ssh/" + propsId, null)).getString("agentDir"));

        String name = "ssh-it-agent-" + id;
        try {
            call(200, "PUT", "/rest/agent/sshInstallAgent", install(name, PASSWORD, propsId));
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
        }
        finally {
            stopAgent(agentDir);
        }
    }

    @Test
    void cliInstallStartsAnAgentThatComesOnline() throws Exception {
        TestServer server = TestServer.get();
        Path agentDir = dir.resolve("cli-agent-" + id);
        String name = "ssh-cli-agent-" + id;
        String body = new JSONObject().put("name", name).put("host", "127.0.0.1").put("port", sshd.getPort())
            .put("sshUsername", USER).put("sshPassword", PASSWORD).put("installDir", agentDir.toString())
            .put("javaHomePath", System.getProperty("java.home")).put("tempDirPath", dir.resolve("cli-stage-" + id).toString())
            .put("webUri", "wss://127.0.0.1:" + server.agentPort()).toString();
        try {
            assertEquals("Operation successful.", call(200, "POST", "/cli/sshInstallAgent/installNewAgent", body));
            TestAgent.awaitStatus(name, "ONLINE");
        }
        finally {
            stopAgent(agentDir);
        }
    }

    @Test
    void wrongPasswordIsRefusedBeforeAnythingIsCopied() throws Exception {
        Path tempDir = dir.resolve("refused-stage-" + id);
        String propsId = saveProps("ssh-it-refused-" + id, dir.resolve("refused-agent-" + id), tempDir);
        String body = call(400, "PUT", "/rest/agent/sshInstallAgent", install("ssh-it-refused-" + id, "wrong", propsId));
        assertTrue(body.contains("Error installing agent to 127.0.0.1") && body.contains("Exhausted available authentication methods"),
            body);
        assertFalse(Files.exists(tempDir));
    }

    private String saveProps(String name, Path agentDir, Path tempDir) throws Exception {
        String tpl = new JSONObject(call(200, "POST", "/rest/agentConfigurationTemplate", new JSONObject()
            .put("name", name + "-tpl").put("threshold", 1)
            .put("serverUrls", new org.codehaus.jettison.json.JSONArray().put("wss://127.0.0.1:" + TestServer.get().agentPort()))
            .put("relayUrls", new org.codehaus.jettison.json.JSONArray()).toString())).getString("id");
        return new JSONObject(call(200, "PUT", "/rest/agent/installprops/ssh", new JSONObject().put("name", name)
            .put("description", "d").put("agentDir", agentDir.toString()).put("javaHomePath", System.getProperty("java.home"))
            .put("tempDirPath", tempDir.toString()).put("agentConfigTemplate", tpl).toString())).getString("id");
    }

    private static String install(String name, String password, String propsId) throws Exception {
        return new JSONObject().put("name", name).put("hosts", "127.0.0.1").put("port", sshd.getPort())
            .put("username", USER).put("password", password).put("agentInstallProps", propsId).toString();
    }

    /** Stops the installed agent with its own script, if the install got that far. */
    private static void stopAgent(Path agentDir) throws Exception {
        Path agent = agentDir.resolve("bin/agent");
        if (Files.isExecutable(agent)) {
            Process p = new ProcessBuilder(agent.toString(), "stop").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
        }
    }

    private String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
