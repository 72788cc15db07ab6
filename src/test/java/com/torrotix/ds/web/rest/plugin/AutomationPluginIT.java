/*
 * Integration checks of automation plugin handling. A plugin built by TestPlugins is uploaded,
 * found in the list, read with its commands, fetched as zip and hash the way an agent does, and
 * deleted. Another test installs and starts a separate server in a temporary home, with a plugin
 * zip placed in its stage folder, and polls until the plugin is listed and the stage folder is
 * empty. The last two tests upload zips with upgrade.xml left out or with bad content and check
 * the status codes.
 */
package com.torrotix.ds.web.rest.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Automation plugins uploaded, listed, read, served to agents and deleted over HTTP. */
class AutomationPluginIT {

    @Test
    void uploadListGetServeAndDelete() throws Exception {
        TestServer server = TestServer.get();
        // An eight-character random suffix keeps this plugin id apart from plugins left by other
        // runs on the shared server.
        String pluginId = "it.shell." + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> up = TestPlugins.upload("/rest/plugin/automationPlugin", TestPlugins.shellPlugin(pluginId, 3));
        assertEquals(200, up.statusCode(), up.body());
        JSONObject loaded = new JSONObject(up.body());
        assertEquals(pluginId, loaded.getString("pluginId"));
        // shellPlugin writes the release version as 1.0. followed by the version, so version 3
        // shows as 1.0.3.
        assertEquals("1.0.3", loaded.getString("version"));
        // The server's own id, not pluginId, addresses the plugin in the REST paths below.
        String id = loaded.getString("id");

        HttpResponse<String> list = server.call("GET", "/rest/plugin/automationPlugin", null);
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains(pluginId), list.body());

        HttpResponse<String> get = server.call("GET", "/rest/plugin/automationPlugin/" + id, null);
        assertEquals(200, get.statusCode(), get.body());
        assertEquals(pluginId, new JSONObject(get.body()).getString("pluginId"));

        HttpResponse<String> commands = server.call("GET", "/rest/plugin/automationPlugin/" + id + "/commands", null);
        assertEquals(200, commands.statusCode(), commands.body());
        // The plugin's single step type, Run, is its first command.
        assertEquals("Run", new JSONArray(commands.body()).getJSONObject(0).getString("name"));

        // what the agent fetches: the zip with plugin.xml, and its hash
        HttpResponse<byte[]> zip = TestPlugins.fetch("/plugins/" + pluginId + "_3.zip");
        assertEquals(200, zip.statusCode());
        boolean hasPluginXml = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // The |= keeps the flag true once any entry is plugin.xml.
                hasPluginXml |= e.getName().equals("plugin.xml");
            }
        }
        assertTrue(hasPluginXml);
        HttpResponse<byte[]> hash = TestPlugins.fetch("/plugins/" + pluginId + "_3.hash");
        assertEquals(200, hash.statusCode());
        assertTrue(hash.body().length > 0);
        assertEquals(404, TestPlugins.fetch("/plugins/" + pluginId + "_4.zip").statusCode());

        HttpResponse<String> del = server.call("DELETE", "/rest/plugin/automationPlugin/" + id, null);
        // Any 2xx status is accepted, since dividing by 100 maps 200 to 299 to 2.
        assertTrue(del.statusCode() / 100 == 2, del.statusCode() + " " + del.body());
        HttpResponse<String> after = server.call("GET", "/rest/plugin/automationPlugin", null);
        assertTrue(!after.body().contains(pluginId), after.body());
    }

    @Test
    void stagedPluginIsLoadedAtStart() throws Exception {
        // the stage folder is read only when the server starts (UDeployServer.updatePlugins): a home of its own
        Path home = Files.createTempDirectory("ds-stage-home");
        // Four free ports for HTTP, HTTPS, agents and the database, so this server does not clash
        // with the shared one.
        int[] ports = TestServer.freePorts(4);
        String pluginId = "it.staged." + UUID.randomUUID().toString().substring(0, 8);
        TestServer.run("install", home.toString(), "--port", "" + ports[0], "--https-port", "" + ports[1],
            "--agent-port", "" + ports[2], "--derby-port", "" + ports[3], "--admin-password", "stage-pw");
        Path stage = home.resolve("var/plugins/command/stage");
        Files.createDirectories(stage);
        // The version 2 plugin is written after install has created the home and before start
        // reads it.
        Files.write(stage.resolve(pluginId + ".zip"), TestPlugins.shellPlugin(pluginId, 2));
        try {
            TestServer.run("start", home.toString());
            String auth = Base64.getEncoder().encodeToString("admin:stage-pw".getBytes(StandardCharsets.UTF_8));
            HttpRequest list = HttpRequest.newBuilder(URI.create("http://localhost:" + ports[0] + "/rest/plugin/automationPlugin"))
                .header("Authorization", "Basic " + auth).build();
            String body = "";
            // Polls the list once a second for up to 60 seconds, using the admin password given at
            // install.
            for (long end = System.currentTimeMillis() + 60_000; !body.contains(pluginId) && System.currentTimeMillis() < end; ) {
                Thread.sleep(1000);
                body = HttpClient.newHttpClient().send(list, HttpResponse.BodyHandlers.ofString()).body();
            }
            assertTrue(body.contains(pluginId), body);
            // loaded and taken out of the stage folder
            try (var left = Files.list(stage)) {
                assertEquals(0, left.count());
            }
        }
        finally {
            // Stops the separate server even when an assertion fails; the temporary home is not
            // deleted.
            TestServer.run("stop", home.toString());
        }
    }

    @Test
    void pluginWithoutUpgradeXmlIsLoaded() throws Exception {
        // upgrade.xml is optional in a plugin zip
        String pluginId = "it.noupgrade." + UUID.randomUUID().toString().substring(0, 8);
        Map<String, String> entries = new HashMap<>();
        // Rebuilds the plugin zip without upgrade.xml; readAllBytes reads only up to the end of
        // the current entry.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(TestPlugins.shellPlugin(pluginId, 1)))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.getName().equals("upgrade.xml")) {
                    entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        HttpResponse<String> up = TestPlugins.upload("/rest/plugin/automationPlugin", TestPlugins.zip(entries));
        assertEquals(200, up.statusCode(), up.body());
        assertEquals(pluginId, new JSONObject(up.body()).getString("pluginId"));
    }

    @Test
    void refusedUploads() throws Exception {
        // not a zip; an entry leading outside; no plugin.xml
        assertEquals(400, TestPlugins.upload("/rest/plugin/automationPlugin", "not a zip".getBytes()).statusCode());
        assertEquals(400, TestPlugins.upload("/rest/plugin/automationPlugin",
            TestPlugins.zip(Map.of("../evil.txt", "x"))).statusCode());
        HttpResponse<String> noXml = TestPlugins.upload("/rest/plugin/automationPlugin",
            TestPlugins.zip(Map.of("info.xml", "<pluginInfo/>")));
        assertTrue(noXml.statusCode() >= 400, noXml.statusCode() + " " + noXml.body());
        // a plugin.xml without its namespace is refused for that
        HttpResponse<String> noNamespace = TestPlugins.upload("/rest/plugin/automationPlugin",
            TestPlugins.zip(Map.of("plugin.xml", "<plugin/>", "info.xml", "<pluginInfo/>")));
        assertEquals(400, noNamespace.statusCode(), noNamespace.body());
        assertTrue(noNamespace.body().contains("missing a namespace"), noNamespace.body());
    }
}
