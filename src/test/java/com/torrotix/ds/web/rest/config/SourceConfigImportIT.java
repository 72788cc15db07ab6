/*
 * Builds a source-config plugin in memory, uploads it, and has a real agent run the plugin's shell
 * step to create component versions. The agent is installed and started with agent.sh. The step
 * hands import.sh the folder, the component name and the optional only property. The script then
 * posts one createVersion call per sub-folder, using the auth token and execution record id from
 * its environment. The main test waits for each import by counting finished commands in the
 * agent's log, then checks version counts after a CLI import and a web import limited by only. The
 * second test covers refusals and a component with no source plugin.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Api.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/**
 * Source-config import ("integrate"): a small source-config plugin made here runs on an agent
 * started with agent.sh and creates one version per sub-folder of a folder through the CLI API,
 * with the import's own auth token.
 */
class SourceConfigImportIT {

    /**
     * A Source-type plugin with a required component property folder, an optional import property
     * only, and one step. The step runs import.sh under /bin/sh with folder, component name and
     * only. Its post-processing sets Status to Success only when the exit code is 0.
     */
    private static final String PLUGIN_XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<plugin xmlns=\"http://www.torrotix.com/PluginXMLSchema_v1\" xmlns:server=\"http://www.torrotix.com/PluginServerXMLSchema_v1\">\n"
        + "  <header><identifier id=\"com.torrotix.it.folder\" name=\"IT Folder\" version=\"1\"/>"
        + "<description>One version per sub-folder</description><tag>Source/IT Folder</tag>"
        + "<server:plugin-type>Source</server:plugin-type></header>\n"
        + "  <server:property-group name=\"ITFolderComponentProperties\" type=\"Component\">\n"
        + "    <server:property name=\"folder\" required=\"true\"><server:property-ui type=\"textBox\" label=\"Folder\"/></server:property>\n"
        + "  </server:property-group>\n"
        + "  <server:property-group name=\"ITFolderImportProperties\" type=\"Import\">\n"
        + "    <server:property name=\"only\"><server:property-ui type=\"textBox\" label=\"Only this version\"/></server:property>\n"
        + "  </server:property-group>\n"
        + "  <step-type name=\"Import Version\"><description>Creates the versions</description>\n"
        + "    <properties><property name=\"folder\" required=\"true\"><property-ui type=\"textBox\" label=\"Folder\"/></property></properties>\n"
        + "    <post-processing><![CDATA[ properties.put(\"Status\", properties.get(\"exitCode\") == 0 ? \"Success\" : \"Failure\"); ]]></post-processing>\n"
        + "    <command program=\"/bin/sh\"><arg file=\"import.sh\"/><arg value=\"${p:folder}\"/>"
        + "<arg value=\"${p:componentName}\"/><arg value=\"${p:only}\"/></command>\n"
        + "  </step-type>\n"
        + "</plugin>\n";
    /**
     * An only value that still starts with ${ is an unresolved placeholder and is treated as
     * empty. The token is sent as Basic auth under the PasswordIsAuthToken user. curl -f makes any
     * HTTP error exit with 1, which the post-processing turns into Failure.
     */
    private static final String IMPORT_SH =
        "#!/bin/sh\n"
        + "# one version per sub-folder of $1 (only $3 when given), through the server's CLI API\n"
        + "folder=$1; component=$2; only=$3\n"
        + "case \"$only\" in '${'*) only= ;; esac\n"
        + "auth=$(printf 'PasswordIsAuthToken:%s' \"$AUTH_TOKEN\" | base64 | tr -d '\\n')\n"
        + "for dir in \"$folder\"/*/; do\n"
        + "  name=$(basename \"$dir\")\n"
        + "  if [ -n \"$only\" ] && [ \"$only\" != \"$name\" ]; then continue; fi\n"
        + "  echo \"importing $name\"\n"
        + "  curl -sS -f -X POST -G -H \"Authorization: Basic $auth\" --data-urlencode \"component=$component\" \\\n"
        + "    --data-urlencode \"name=$name\" --data-urlencode \"sourceConfigExecutionRecordId=$SOURCE_CONFIG_EXECUTION_RECORD\" \\\n"
        + "    \"$AH_WEB_URL/cli/version/createVersion\" || exit 1\n"
        + "done\n";
    /**
     * Minimal info and upgrade descriptors that are packed into the plugin zip.
     */
    private static final String INFO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<pluginInfo xmlns=\"http://www.torrotix.com/InfoXMLSchema_v1\"><release-version>1.0</release-version></pluginInfo>";
    private static final String UPGRADE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<plugin-upgrade xmlns=\"http://www.torrotix.com/UpgradeXMLSchema_v1\"/>";

    /**
     * Zips the four files under the names the plugin upload reads and requires 200. Both tests
     * call this, so a repeat upload on the same server must also answer 200.
     */
    private static void uploadSourcePlugin() throws Exception {
        HttpResponse<String> r = upload("/rest/plugin/sourceConfigPlugin", "folder.zip",
            zip("plugin.xml", PLUGIN_XML, "info.xml", INFO_XML, "upgrade.xml", UPGRADE_XML, "import.sh", IMPORT_SH));
        assertEquals(200, r.statusCode(), r.body());
    }

    /**
     * A linear search of the CLI agent list by name, which returns null until the agent has
     * registered.
     */
    private static JSONObject agentNamed(String name) throws Exception {
        JSONArray agents = arr("GET", "/cli/agentCLI");
        for (int i = 0; i < agents.length(); i++) {
            if (agents.getJSONObject(i).getString("name").equals(name)) {
                return agents.getJSONObject(i);
            }
        }
        return null;
    }

    /** Commands the agent has finished, from its log. */
    private static long finishedCommands(Path agentHome) throws Exception {
        // Before the agent writes its log the count is 0, which then serves as the baseline for a
        // later wait.
        Path log = agentHome.resolve("var/log/agent.out");
        if (!Files.exists(log)) {
            return 0;
        }
        // try-with-resources closes the line stream, releasing the log file between polls.
        try (java.util.stream.Stream<String> lines = Files.lines(log)) {
            return lines.filter(l -> l.contains("Command finished:")).count();
        }
    }

    private static int versionCount(String component) throws Exception {
        return arr("GET", "/cli/component/versions?component=" + q(component)).length();
    }

    /**
     * Polls once a second for up to 90 seconds. The assertion fails the test with the description
     * once the deadline passes, and an exception from the condition ends the wait at once.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(1000);
        }
    }

    @Test
    void versionsAreImportedFromAFolderByAnAgent() throws Exception {
        TestServer server = server();
        uploadSourcePlugin();
        Path agentHome = Files.createTempDirectory("it-import-agent");
        String agentName = unique("importer");
        try {
            // The agent connects back over a secure websocket to the server's agent port on the
            // loopback address.
            TestServer.Scripts.run("agent.sh", "install", agentHome.toString(),
                "--server-uri", "wss://127.0.0.1:" + server.agentPort(), "--name", agentName);
            TestServer.Scripts.run("agent.sh", "start", agentHome.toString());
            waitFor("agent " + agentName + " online", () -> {
                JSONObject agent = agentNamed(agentName);
                // The status UPGRADE_RECOMMND, spelled as the server reports it, also counts as
                // online.
                return agent != null && agent.getString("status").matches("ONLINE|UPGRADE_RECOMMND");
            });

            Path folder = Files.createTempDirectory("it-import-versions");
            // Two sub-folders, 1.0 and 1.1, mean the first import must create two versions.
            Files.createDirectories(folder.resolve("1.0"));
            Files.createDirectories(folder.resolve("1.1"));
            String comp = unique("imported");
            // The folder is passed under a key qualified by its property group, and
            // integrationAgent gives the agent's id so that the import runs on that agent.
            String compId = obj("PUT", "/cli/component/create", new JSONObject().put("name", comp)
                .put("sourceConfigPlugin", "IT Folder").put("importAutomatically", false).put("useVfs", true)
                .put("defaultVersionType", "FULL").put("integrationAgent", agentNamed(agentName).getString("id"))
                .put("properties", new JSONObject().put("ITFolderComponentProperties/folder", folder.toString()))
                .toString()).getString("id");

            // waits on the agent's log, not the server: an admin request running beside the import's
            // requests can deadlock in Derby on the users' rows that each login writes
            long done = finishedCommands(agentHome);
            // The import is sent only after the baseline count, so a command that finished earlier
            // cannot satisfy the wait.
            ok(200, "PUT", "/cli/component/integrate", new JSONObject().put("component", comp).toString());
            waitFor("the first import", () -> finishedCommands(agentHome) > done);
            assertEquals(2, versionCount(comp));

            // the web UI's import, with an import property: only the named folder
            Files.createDirectories(folder.resolve("1.2"));
            Files.createDirectories(folder.resolve("1.3"));
            long doneBefore = finishedCommands(agentHome);
            // With only set to 1.3, the script skips 1.0, 1.1 and 1.2, so one version is added and
            // the count goes from 2 to 3.
            ok(200, "PUT", "/rest/deploy/component/" + compId + "/integrate",
                new JSONObject().put("properties", new JSONObject().put("only", "1.3")).toString());
            waitFor("the second import", () -> finishedCommands(agentHome) > doneBefore);
            assertEquals(3, versionCount(comp));
            assertTrue(names(arr("GET", "/cli/component/versions?component=" + q(comp))).contains("1.3"));

            // Each import left one execution record, two in all, and each must reach SUCCESS,
            // since a record can still be running after its versions exist.
            JSONArray records = obj("GET", "/rest/sourceConfigExecutionRecord/" + compId + "/table?rowsPerPage=10&pageNumber=1", null)
                .getJSONArray("records");
            assertEquals(2, records.length());
            for (int i = 0; i < records.length(); i++) {
                String id = records.getJSONObject(i).getString("id");
                waitFor("record " + id + " succeeded", () -> "SUCCESS".equals(recordStatus(compId, id)));
            }
        }
        finally {
            // The pid file marks an agent that started, and stop runs only when it is present.
            if (Files.exists(agentHome.resolve("var/agent.pid"))) {
                TestServer.Scripts.run("agent.sh", "stop", agentHome.toString());
            }
        }
    }

    /**
     * The status of one record from the first table page, or null when absent, which keeps waitFor
     * polling.
     */
    private static String recordStatus(String compId, String recordId) throws Exception {
        JSONArray records = obj("GET", "/rest/sourceConfigExecutionRecord/" + compId + "/table?rowsPerPage=10&pageNumber=1", null)
            .getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("id").equals(recordId)) {
                return records.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    @Test
    void refusalsOfSourceConfigRequests() throws Exception {
        uploadSourcePlugin();
        // a source component needs the plugin's required properties
        HttpResponse<String> missing = call("PUT", "/cli/component/create", new JSONObject().put("name", unique("nofolder"))
            .put("sourceConfigPlugin", "IT Folder").put("defaultVersionType", "FULL")
            .put("properties", new JSONObject()).toString());
        // The empty properties object left the required folder property unset, so the create is
        // refused with 400.
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("Value for property named folder is required but was empty."), missing.body());

        // an automation plugin is not a source-config plugin
        HttpResponse<String> wrongType = upload("/rest/plugin/sourceConfigPlugin", "shell.zip",
            zip("plugin.xml", PLUGIN_XML.replace("<server:plugin-type>Source</server:plugin-type>", "")
                .replace("com.torrotix.it.folder", "com.torrotix.it.notsource"),
                "info.xml", INFO_XML, "upgrade.xml", UPGRADE_XML));
        // Removing the plugin-type element and changing the id gives a plugin that is not of
        // Source type and does not clash with the one already uploaded; any status of 400 or above
        // counts as refused.
        assertTrue(wrongType.statusCode() >= 400, wrongType.statusCode() + " " + wrongType.body());
        assertTrue(wrongType.body().contains("Expecting Source plugin"), wrongType.body());

        // a component without a source-config plugin imports nothing and keeps no record
        String plain = unique("plain");
        // For a component without a source plugin, integrate still answers 200 but writes no
        // execution record.
        String plainId = createComponent(plain).getString("id");
        ok(200, "PUT", "/rest/deploy/component/" + plainId + "/integrate", "{}");
        assertEquals(0, obj("GET", "/rest/sourceConfigExecutionRecord/" + plainId + "/table?rowsPerPage=10&pageNumber=1", null)
            .getJSONArray("records").length());
    }
}
