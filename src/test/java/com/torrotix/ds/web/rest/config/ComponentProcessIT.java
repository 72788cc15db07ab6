/*
 * Tests component processes and configuration templates against the test server with request
 * helpers from Api. Processes need a Shell step, so the tests upload a small plugin built from the
 * descriptors below and create processes whose graph is one shell step before the finish node. The
 * main test turns on safe editing, locking and promotion approval, then saves a new graph into a
 * draft, promotes it, approves the promotion and unlocks; the system settings it changed are
 * restored in a finally block. Other tests delete a process property, save configuration templates
 * with a version check, and confirm the messages the server gives when it refuses process
 * requests.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Api.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/**
 * Component processes over HTTP: the CLI's process with a shell step, drafts, lock, saving the
 * graph, promotion with approval, activation; configuration templates.
 */
class ComponentProcessIT {

    /**
     * Plugin descriptor with one step type named Shell, version 3, to match pluginName,
     * commandName and pluginVersion in shellGraph.
     */
    private static final String PLUGIN_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<plugin xmlns=\"http://www.torrotix.com/PluginXMLSchema_v1\">\n"
        + "  <header><identifier id=\"com.torrotix.it.shell\" name=\"Shell\" version=\"3\"/>"
        + "<description>Runs a shell script</description><tag>Scripting/Shell</tag></header>\n"
        + "  <step-type name=\"Shell\"><description>Runs the script body</description>\n"
        + "    <properties>\n"
        + "      <property name=\"scriptBody\" required=\"true\"><property-ui type=\"textAreaBox\" label=\"Script\"/></property>\n"
        + "      <property name=\"directoryOffset\"><property-ui type=\"textBox\" label=\"Directory\" default-value=\".\"/></property>\n"
        + "    </properties>\n"
        + "    <post-processing><![CDATA[ properties.put(\"Status\", properties.get(\"exitCode\") == 0 ? \"Success\" : \"Failure\"); ]]></post-processing>\n"
        + "    <command program=\"/bin/sh\"><arg value=\"-c\"/><arg value=\"${p:scriptBody}\"/></command>\n"
        + "  </step-type>\n"
        + "</plugin>\n";
    /**
     * The release descriptor packed with plugin.xml in the upload.
     */
    private static final String INFO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<pluginInfo xmlns=\"http://www.torrotix.com/InfoXMLSchema_v1\"><release-version>3.0</release-version></pluginInfo>";
    // an empty upgrade.xml (the file is optional)
    private static final String UPGRADE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<plugin-upgrade xmlns=\"http://www.torrotix.com/UpgradeXMLSchema_v1\"/>";

    /** The graph of the CLI's template process, with its Shell step only. */
    static JSONObject shellGraph(String script) throws Exception {
        // The step is named "Shell step", which is the name the edges and offsets use; the command
        // it calls is the plugin's Shell step type.
        JSONObject step = new JSONObject().put("type", "plugin").put("name", "Shell step")
            .put("pluginName", "Shell").put("pluginVersion", 3).put("commandName", "Shell")
            .put("allowFailure", false).put("useImpersonation", false).put("showHidden", false)
            .put("impersonationUseSudo", false).put("children", new JSONArray())
            .put("properties", new JSONObject().put("directoryOffset", ".").put("shellInterpreter", "")
                .put("scriptBody", script).put("runAsDaemon", false).put("outputFile", ""));
        return new JSONObject().put("type", "graph").put("name", "GRAPH").put("layoutMode", "auto")
            .put("edges", new JSONArray()
                .put(new JSONObject().put("to", "Shell step").put("type", "ALWAYS").put("value", ""))
                .put(new JSONObject().put("from", "Shell step").put("to", "FINISH").put("type", "ALWAYS").put("value", "")))
            .put("offsets", new JSONArray()
                .put(new JSONObject().put("name", "Shell step").put("x", "-65").put("y", "90"))
                .put(new JSONObject().put("name", "FINISH").put("x", "-60").put("y", "450")))
            .put("children", new JSONArray().put(step)
                .put(new JSONObject().put("type", "finish").put("name", "FINISH").put("children", new JSONArray())));
    }

    /** Uploads the small Shell plugin the process steps use (loading it again is harmless). */
    static void uploadShellPlugin() throws Exception {
        // The three descriptors are packed into shell.zip and posted to the plugin route, which
        // must answer 200.
        HttpResponse<String> r = upload("/rest/plugin/automationPlugin", "shell.zip",
            zip("plugin.xml", PLUGIN_XML, "info.xml", INFO_XML, "upgrade.xml", UPGRADE_XML));
        assertEquals(200, r.statusCode(), r.body());
    }

    /** Creates a deployment process with a shell step through the CLI. */
    static JSONObject createShellProcess(String component, String name, String script) throws Exception {
        // The CLI route takes the graph as rootActivity, and most flags travel as strings.
        return obj("PUT", "/cli/componentProcess/create", new JSONObject()
            .put("name", name).put("component", component).put("description", "it")
            .put("defaultWorkingDir", "${p:resource/work.dir}/${p:component.name}").put("takesVersion", "true")
            .put("inventoryActionType", "ADD").put("status", "Active").put("configActionType", "ADD")
            .put("active", "true").put("propDefs", new JSONArray()).put("rootActivity", shellGraph(script)).toString());
    }

    /**
     * Extra headers are name and value pairs for HttpRequest.Builder.headers, so their count must
     * be even.
     */
    private static HttpResponse<String> withHeaders(String method, String path, String body, String... headers)
    throws Exception {
        String auth = Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(server().url(path)))
            .header("Authorization", "Basic " + auth).header("Content-Type", "application/json")
            .headers(headers).method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client is made for each call; the request carries JSON content and admin basic
        // credentials.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void draftLockSavePromotionApprovalAndActivation() throws Exception {
        uploadShellPlugin();
        String comp = unique("proc");
        createComponent(comp);
        JSONObject process = createShellProcess(comp, "deploy", "echo first");
        String id = process.getString("id");
        assertEquals("deploy", obj("GET", "/cli/componentProcess/info?component=" + q(comp) + "&componentProcess=deploy", null)
            .getString("name"));
        // Asking for the draft gives the draft's path, which starts with draft/.
        assertTrue(obj("GET", "/cli/componentProcess/info?component=" + q(comp) + "&componentProcess=deploy&draft=true", null)
            .getString("path").startsWith("draft/"));

        JSONObject settings = obj("GET", "/cli/systemConfiguration", null);
        // The three flags are kept so that the finally block can put them back as they were found.
        JSONObject saved = new JSONObject()
            .put("safeEditEnabled", settings.getBoolean("safeEditEnabled"))
            .put("allowProcessLocking", settings.getBoolean("allowProcessLocking"))
            .put("requireProcessPromotionApproval", settings.getBoolean("requireProcessPromotionApproval"));
        // All three are turned on so the lock, the draft save and the approval below are allowed
        // and required.
        ok(204, "PUT", "/cli/systemConfiguration",
            "{\"safeEditEnabled\":true,\"allowProcessLocking\":true,\"requireProcessPromotionApproval\":true}");
        try {
            // Locking is only accepted while allowProcessLocking is on, which
            // refusalsOfProcessRequests shows.
            ok(200, "PUT", "/rest/deploy/componentProcess/lock/" + id, null);

            // the graph is saved into the draft; the process itself keeps its first graph
            JSONObject graph = shellGraph("echo promoted").put("comment", "new script");
            // The version header -1 is accepted, and the component is named in a header of its
            // own.
            HttpResponse<String> save = withHeaders("PUT", "/rest/deploy/componentProcess/" + id + "/saveActivities",
                graph.toString(), "componentProcessVersion", "-1", "component", comp);
            assertEquals(200, save.statusCode(), save.body());
            // The same save naming version 1 is refused with 409, as the version it names is
            // treated as stale.
            HttpResponse<String> stale = withHeaders("PUT", "/rest/deploy/componentProcess/" + id + "/saveActivities",
                graph.toString(), "componentProcessVersion", "1", "component", comp);
            assertEquals(409, stale.statusCode());
            JSONObject draft = obj("GET", "/rest/deploy/componentProcess/draft/" + id + "/-1", null);
            assertTrue(draft.toString().contains("echo promoted"));
            // The process read at -1 still shows the first script, because the new graph sits in
            // the draft.
            assertTrue(ok(200, "GET", "/rest/deploy/componentProcess/" + id + "/-1", null).contains("echo first"));

            // promotion waits for approval
            ok(200, "PUT", "/rest/deploy/componentProcess/promote/" + id + "/" + draft.getInt("version"), null);
            String promotionId = null;
            JSONArray requested = arr("GET", "/rest/processPromotion/requested");
            // The loop has no break, so if this process appears more than once in the list, the
            // last match is kept.
            for (int i = 0; i < requested.length(); i++) {
                if (requested.getJSONObject(i).getJSONObject("draftProcess").getString("id").equals(id)) {
                    promotionId = requested.getJSONObject(i).getString("id");
                }
            }
            assertTrue(promotionId != null, requested.toString());
            // Only after approval does the process read at -1 show the promoted script.
            ok(204, "PUT", "/rest/processPromotion/" + promotionId + "/approve", null);
            assertTrue(ok(200, "GET", "/rest/deploy/componentProcess/" + id + "/-1", null).contains("echo promoted"));
            // Unlocking comes before the settings are restored, while locking is still on.
            ok(200, "PUT", "/rest/deploy/componentProcess/unlock/" + id, null);
        }
        finally {
            // Restoring the flags keeps locking and approval from carrying over to other tests;
            // refusalsOfProcessRequests expects a lock request to be refused.
            ok(204, "PUT", "/cli/systemConfiguration", saved.toString());
        }

        obj("PUT", "/rest/deploy/componentProcess/" + id + "/inactivate", null);
        // Once inactivated, the process drops out of the list at processes/false, and it comes
        // back after activation.
        assertEquals(0, arr("GET", "/rest/deploy/component/" + q(comp) + "/processes/false").length());
        obj("PUT", "/rest/deploy/componentProcess/" + id + "/activate", null);
        assertEquals(1, arr("GET", "/rest/deploy/component/" + q(comp) + "/processes/false").length());
    }

    @Test
    void deprecatedPropertyDeleteRemovesItFromTheProcess() throws Exception {
        uploadShellPlugin();
        String comp = unique("propdel");
        createComponent(comp);
        String id = createShellProcess(comp, "deploy", "true").getString("id");
        // The save of a property definition names the process version it is based on, read at -1.
        int version = obj("GET", "/rest/deploy/componentProcess/" + id + "/-1", null).getInt("version");
        obj("PUT", "/rest/deploy/componentProcess/" + id + "/savePropDef", new JSONObject().put("name", "p1")
            .put("label", "p1").put("type", "TEXT").put("value", "").put("componentProcessVersion", version).toString());
        assertEquals(1, arr("GET", "/rest/deploy/componentProcess/" + id + "/-1/propDefs").length());
        // The version is read again so the delete names the version the save left behind.
        version = obj("GET", "/rest/deploy/componentProcess/" + id + "/-1", null).getInt("version");
        HttpResponse<String> delete = withHeaders("DELETE", "/rest/deploy/componentProcess/" + id + "/deletePropDef/p1", "",
            "componentProcessVersion", String.valueOf(version));
        // The delete answers 204, after which the process has no property definitions.
        assertEquals(204, delete.statusCode(), delete.body());
        assertEquals(0, arr("GET", "/rest/deploy/componentProcess/" + id + "/-1/propDefs").length());
    }

    @Test
    void configTemplatesAreSavedVersionedAndDeleted() throws Exception {
        String comp = unique("cfg");
        String compId = createComponent(comp).getString("id");
        // The first save of a template returns versionCount 1.
        JSONObject first = obj("PUT", "/rest/deploy/configTemplate",
            new JSONObject().put("name", "app.properties").put("componentId", compId).put("data", "a=${p:x}").toString());
        assertEquals(1, first.getInt("versionCount"));
        // previousVersion names the version this save builds on, here the first.
        obj("PUT", "/rest/deploy/configTemplate", new JSONObject().put("name", "app.properties")
            .put("componentId", compId).put("data", "a=2").put("previousVersion", 1).toString());
        // a save based on an older version is refused
        assertEquals(409, call("PUT", "/rest/deploy/configTemplate", new JSONObject().put("name", "app.properties")
            .put("componentId", compId).put("data", "a=3").put("previousVersion", 1).toString()).statusCode());
        // The current version, read at -1, holds the data of the second save; the refused third
        // save changed nothing.
        assertEquals("a=2", obj("GET", "/rest/deploy/configTemplate/" + compId + "/app.properties/-1", null).getString("data"));
        // Two versions still count as one template in the component's list.
        assertEquals(1, arr("GET", "/rest/deploy/component/" + compId + "/configTemplates").length());
        // The template is deleted by component id and template name, and the list is empty
        // afterwards.
        ok(204, "DELETE", "/rest/deploy/configTemplate/" + compId + "/app.properties", null);
        assertEquals(0, arr("GET", "/rest/deploy/component/" + compId + "/configTemplates").length());
    }

    @Test
    void refusalsOfProcessRequests() throws Exception {
        String comp = unique("procerr");
        createComponent(comp);
        // A process without rootActivity is refused before anything else is checked.
        HttpResponse<String> noGraph = call("PUT", "/cli/componentProcess/create",
            new JSONObject().put("name", "x").put("component", comp).toString());
        assertEquals(400, noGraph.statusCode());
        assertTrue(noGraph.body().contains("Must provide 'rootActivity'"), noGraph.body());

        JSONObject unknownStep = new JSONObject().put("name", "x").put("component", comp)
            .put("rootActivity", shellGraph("true"));
        // Only the plugin name of the Shell step is changed, so the message names the missing
        // plugin and the step type that was asked for.
        unknownStep.getJSONObject("rootActivity").getJSONArray("children").getJSONObject(0).put("pluginName", "NoSuchPlugin");
        HttpResponse<String> noPlugin = call("PUT", "/cli/componentProcess/create", unknownStep.toString());
        assertEquals(400, noPlugin.statusCode());
        assertTrue(noPlugin.body().contains("No NoSuchPlugin plugin with a Shell step could be found."), noPlugin.body());

        // The plugin is uploaded only now, after the missing-plugin check, because the next checks
        // need a process that exists.
        uploadShellPlugin();
        String id = createShellProcess(comp, "ops", "true").getString("id");
        HttpResponse<String> lock = call("PUT", "/rest/deploy/componentProcess/lock/" + id, null);
        // With locking off, as the system settings stand once the main test has restored them, a
        // lock request gets 400.
        assertEquals(400, lock.statusCode());
        assertTrue(lock.body().contains("Process locking is not enabled."), lock.body());
        // A promotion of version 0 is refused; a particular version has to be named.
        HttpResponse<String> promote = call("PUT", "/rest/deploy/componentProcess/promote/" + id + "/0", null);
        assertEquals(400, promote.statusCode());
        assertTrue(promote.body().contains("Must specify a particular version"), promote.body());
    }
}
