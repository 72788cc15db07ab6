/*
 * Checks saved SSH install properties and install refusals against the shared TestServer, without
 * any SSH server running. Properties are saved with or without a configuration template id, then
 * read, listed, deleted or referenced by id from an install request. The id suffix keeps template,
 * properties and agent names unique on a reused server.
 */
package com.torrotix.ds.web.rest.agent.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Saved SSH install properties (/rest/agent/installprops/ssh) and the refusals of
 * /rest/agent/sshInstallAgent that come before any file reaches the target host.
 */
class SshAgentInstallPropertiesIT {

    private final TestServer server;
    /**
     * Eight characters of a random UUID, new for each test instance.
     */
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    SshAgentInstallPropertiesIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void installPropertiesAreSavedReadAndDeleted() throws Exception {
        // A template with threshold 1 and one server URL; its id goes into the saved properties.
        String tpl = new JSONObject(call(200, "POST", "/rest/agentConfigurationTemplate", "{\"name\":\"ssh-tpl-" + id
            + "\",\"threshold\":1,\"serverUrls\":[\"wss://127.0.0.1:" + server.agentPort() + "\"],\"relayUrls\":[]}")).getString("id");
        JSONObject saved = new JSONObject(call(200, "PUT", "/rest/agent/installprops/ssh", props("ssh-props-" + id, tpl)));
        String propsId = saved.getString("id");
        // Reading the properties back by id returns the agentDir that props set.
        assertEquals("/opt/it-agent", new JSONObject(call(200, "GET", "/rest/agent/installprops/ssh/" + propsId, null))
            .getString("agentDir"));
        assertTrue(call(200, "GET", "/rest/agent/installprops/ssh", null).contains(propsId));

        // an install with these properties goes to the host given: here nothing listens there
        int port;
        // Binding port 0 and closing the socket again yields a port that was free a moment ago, so
        // nothing is expected to answer SSH there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertTrue(call(400, "PUT", "/rest/agent/sshInstallAgent", install("ssh-agent-" + id, port, propsId))
            .contains("Error installing agent to 127.0.0.1"));

        call(204, "DELETE", "/rest/agent/installprops/ssh/" + propsId, null);
        // After the delete, the id no longer appears in the list.
        assertTrue(!call(200, "GET", "/rest/agent/installprops/ssh", null).contains(propsId));
    }

    @Test
    void installWithoutAConfigurationTemplateIsRefused() throws Exception {
        // Properties saved without agentConfigTemplate are accepted when saved; the missing
        // template is refused only at install time.
        String propsId = new JSONObject(call(200, "PUT", "/rest/agent/installprops/ssh", props("ssh-notpl-" + id, null)))
            .getString("id");
        // The refusal names the missing template, whatever listens on port 22.
        assertTrue(call(400, "PUT", "/rest/agent/sshInstallAgent", install("ssh-notpl-agent-" + id, 22, propsId))
            .contains("Missing Agent Configuration Template"));
    }

    /**
     * Fixed agentDir /opt/it-agent and tempDir /tmp. A null template leaves the
     * agentConfigTemplate key out altogether rather than setting it to null.
     */
    private static String props(String name, String template) throws Exception {
        JSONObject o = new JSONObject().put("name", name).put("description", "d").put("agentDir", "/opt/it-agent")
            .put("javaHomePath", System.getProperty("java.home")).put("tempDirPath", "/tmp");
        if (template != null) {
            o.put("agentConfigTemplate", template);
        }
        return o.toString();
    }

    /**
     * Sends the credentials u/p to the given port; the tests expect the install to be refused in
     * either case.
     */
    private static String install(String name, int port, String propsId) throws Exception {
        return new JSONObject().put("name", name).put("hosts", "127.0.0.1").put("port", port).put("username", "u")
            .put("password", "p").put("agentInstallProps", propsId).toString();
    }

    /**
     * Asserts the expected status, with method, path and body in the failure message, then returns
     * the body.
     */
    private String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
