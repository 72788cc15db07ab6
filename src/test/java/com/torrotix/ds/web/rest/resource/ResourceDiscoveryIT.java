/*
 * Drives one auto-discovery run from trigger to result against a running server and a real agent
 * process, then checks the resource the run created and the logs it left. The test builds a group
 * with an agent resource under it, uploads a plugin archive generated in memory, notes which
 * discovery executions already exist, triggers discovery, and polls the execution list until a
 * record not seen before reports SUCCESS. The agent and server handles are static and shared by
 * the class: the agent starts once before all tests and stops after them. The uploaded plugin is
 * deleted in a finally block, so it is removed even when an assertion fails.
 */
package com.torrotix.ds.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Auto-discovery (/rest/resource/resource/{id}/autodiscover, /rest/resource/resourceDiscoveryExecution)
 * on an agent started with agent.sh: a plugin made by the test has an AUTO_DISCOVERY step whose
 * script creates a resource under the agent's resource with the step's auth token; its log is read
 * through /rest/logView/resourceDiscovery.
 */
class ResourceDiscoveryIT {

    /**
     * Prefix of every group this test creates. run.sh only creates its resource when the path it
     * gets starts with "/" and this prefix; it exits 0 for any other path, so discovery runs on
     * other tests' resources change nothing.
     */
    private static final String MARK = "disc-it-";
    private static TestAgent agent;
    private static TestServer server;

    @BeforeAll
    static void startAgent() throws Exception {
        server = TestServer.get();
        // Expected paths below use agent.name() rather than the string passed here.
        agent = TestAgent.start("it-disc");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // If start threw, agent is still null, and this method runs anyway.
        if (agent != null) {
            agent.stop();
        }
    }

    @Test
    void discoveryStepRunsOnTheAgentAndCreatesAResource() throws Exception {
        // Eight UUID characters after the prefix, e.g. "disc-it-1a2b3c4d", keep groups apart
        // across runs and still pass the script's prefix check.
        String group = MARK + UUID.randomUUID().toString().substring(0, 8);
        call(200, "PUT", "/cli/resource/create", "{\"name\":\"" + group + "\"}");
        // Giving an agent and a parent creates the agent's resource under the group, at "/" +
        // group + "/" + agent name; its id is what discovery is triggered on.
        String resId = new JSONObject(call(200, "PUT", "/cli/resource/create",
            "{\"agent\":\"" + agent.name() + "\",\"parent\":\"/" + group + "\"}")).getString("id");
        String pluginId = new JSONObject(uploadPlugin()).getString("id");
        try {
            // The snapshot is taken before the trigger so the loop can tell this run's record from
            // records of earlier runs on the same server.
            Set<String> before = recordIds();
            // The trigger answers 204 without waiting for the run on the agent, hence the polling
            // below.
            call(204, "POST", "/rest/resource/resource/" + resId + "/autodiscover", null);
            // The step's parent property defaults to the path of the resource it runs for, so the
            // script creates its child directly under the agent resource.
            String found = "/" + group + "/" + agent.name() + "/found-by-discovery";
            long end = System.currentTimeMillis() + 90_000;
            String status = null;
            String record = null;
            // Only SUCCESS ends the loop early. A record that settles on another status keeps it
            // polling until the 90-second deadline, and the assertion then reports the last status
            // seen.
            while (System.currentTimeMillis() < end && !"SUCCESS".equals(status)) {
                Thread.sleep(1000);
                JSONArray list = new JSONArray(call(200, "GET", "/rest/resource/resourceDiscoveryExecution", null));
                for (int i = 0; i < list.length(); i++) {
                    // Any id missing from the snapshot counts as this run's record; if several new
                    // ones appear, the last one in list order wins.
                    if (!before.contains(list.getJSONObject(i).getString("id"))) {
                        record = list.getJSONObject(i).getString("id");
                        // optString gives "" while a record has no status yet, which keeps the
                        // loop going.
                        status = list.getJSONObject(i).optString("status");
                    }
                }
            }
            // The message carries the record id, or null when no new record appeared before the
            // deadline.
            assertEquals("SUCCESS", status, "discovery record " + record);
            assertEquals(found, new JSONObject(call(200, "GET", "/cli/resource/info?resource=" + found, null)).getString("path"));
            String log = call(200, "GET", "/rest/logView/resourceDiscovery/" + record + "/stdOut.txt", null);
            // The script's first line echoes its argument, so this proves the parent property
            // resolved to the agent resource's path.
            assertTrue(log.contains("discovering under /" + group + "/" + agent.name()), log);
            // The step log must list the AUTH_TOKEN entry with its value shown as four asterisks.
            assertTrue(log.contains(" AUTH_TOKEN=****"), log);
            // This log is read by resource id instead of record id, and it must still be this
            // run's, which mentions the created resource.
            assertTrue(call(200, "GET", "/rest/logView/latestResourceDiscovery/" + resId + "/stdOut.txt", null)
                .contains("found-by-discovery"));
        }
        finally {
            // Calls the server directly rather than through call, so a failed delete raises no
            // assertion that would hide the test's own failure.
            server.call("DELETE", "/rest/plugin/automationPlugin/" + pluginId, null);
        }
        // no discovery record for an unknown execution
        call(404, "GET", "/rest/logView/resourceDiscovery/" + UUID.randomUUID() + "/stdOut.txt", null);
    }

    private static Set<String> recordIds() throws Exception {
        JSONArray list = new JSONArray(call(200, "GET", "/rest/resource/resourceDiscoveryExecution", null));
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /**
     * A plugin with one AUTO_DISCOVERY step; its script creates "found-by-discovery" under the
     * resource it runs for (only under this test's groups), calling the server with AUTH_TOKEN.
     */
    private static String uploadPlugin() throws Exception {
        // A fresh identifier per upload keeps this plugin from clashing with one left by an
        // earlier run.
        String id = "it.discovery." + UUID.randomUUID().toString().substring(0, 8);
        // The step is an AUTO_DISCOVERY command bound to the plugin's role. It runs /bin/sh on
        // run.sh with the resolved parent path, and its post-processing sets Status to Success
        // only when exitCode is "0", so the script's early exit 0 still succeeds.
        String pluginXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plugin xmlns=\"http://www.torrotix.com/PluginXMLSchema_v1\""
            + " xmlns:server=\"http://www.torrotix.com/PluginServerXMLSchema_v1\">\n"
            + "  <header><identifier id=\"" + id + "\" name=\"" + id + "\" version=\"1\"/>"
            + "<description>discovery</description><tag>Test/Discovery</tag></header>\n"
            + "  <server:property-group name=\"" + id + " role\" type=\"ResourceRole\" special-type=\"AUTO_DISCOVERY\""
            + " default-name-property=\"name\">\n"
            + "    <server:property name=\"name\" required=\"true\"><server:property-ui type=\"textBox\" label=\"Name\"/></server:property>\n"
            + "  </server:property-group>\n"
            + "  <step-type name=\"Discover\"><description>discovers</description>\n"
            + "    <server:command-type>AUTO_DISCOVERY</server:command-type>\n"
            + "    <server:role>" + id + " role</server:role>\n"
            + "    <properties><property name=\"parent\">"
            + "<property-ui type=\"textBox\" label=\"Parent\" default-value=\"${p:resource.path}\"/></property></properties>\n"
            + "    <post-processing><![CDATA[ properties.put(\"Status\", String(properties.get(\"exitCode\")) == \"0\" ? \"Success\" : \"Failure\"); ]]></post-processing>\n"
            + "    <command program=\"/bin/sh\"><arg file=\"run.sh\"/><arg value=\"${p:parent}\"/></command>\n"
            + "  </step-type>\n"
            + "</plugin>\n";
        String infoXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<pluginInfo xmlns=\"http://www.torrotix.com/InfoXMLSchema_v1\"><integration type=\"Automation\"/>"
            + "<tool-description>discovery</tool-description><release-version>1.0.1</release-version></pluginInfo>\n";
        // With -f, curl exits non-zero when the create call returns an HTTP error, and the
        // post-processing turns that into Failure. The user is the literal PasswordIsAuthToken and
        // the password is the step's AUTH_TOKEN; AH_WEB_URL gives the base URL.
        String runSh = "echo \"discovering under $1\"\n"
            + "case \"$1\" in /" + MARK + "*) ;; *) exit 0 ;; esac\n"
            + "curl -s -f -u \"PasswordIsAuthToken:$AUTH_TOKEN\" -X PUT -H 'Content-Type: application/json'"
            + " -d \"{\\\"name\\\":\\\"found-by-discovery\\\",\\\"parent\\\":\\\"$1\\\"}\" \"$AH_WEB_URL/cli/resource/create\"\n";
        String upgradeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<plugin-upgrade xmlns=\"http://www.torrotix.com/UpgradeXMLSchema_v1\"/>";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Map.of has no defined iteration order, so the entries are written to the archive in
            // an unspecified order.
            for (Map.Entry<String, String> e : Map.of("plugin.xml", pluginXml, "info.xml", infoXml,
                    "upgrade.xml", upgradeXml, "run.sh", runSh).entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // A random boundary with dashes removed keeps the separator from matching bytes inside the
        // zip.
        String boundary = "----it" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plugin.zip\"\r\n"
            + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // This request bypasses server.call to send a binary multipart body, so the admin Basic
        // credentials are built here.
        String auth = Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.url("/rest/plugin/automationPlugin")))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .header("Authorization", "Basic " + auth)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * Fails the test when the status differs, with method, path and response body in the message,
     * and returns the body for parsing.
     */
    private static String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
