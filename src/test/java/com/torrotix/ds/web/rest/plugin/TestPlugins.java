/*
 * Builds automation plugin zips in memory and sends them to the server the way the REST client and
 * agents do. shellPlugin and downloadPlugin each write plugin.xml, info.xml, upgrade.xml and their
 * script files as strings and pack them with zip. upload posts a zip as a multipart form with the
 * admin's Basic credentials, while fetch reads a served file with no credentials. The class holds
 * no state and cannot be instantiated.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.ds.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small automation plugins made by the tests, and their upload as the REST client does it. */
public final class TestPlugins {
    private TestPlugins() {
    }

    /**
     * A plugin with one step "Run": /bin/sh run.sh runs the step's "script" property as a shell
     * command; post-processing sets Status from the exit code and copies "out=" lines of the log
     * into output properties.
     */
    public static byte[] shellPlugin(String id, int version) throws Exception {
        // The version goes into the identifier, which names the served file id_version.zip. The
        // post-processing script marks exit code 0 as Success and anything else as Failure. For
        // each log line that starts with out=, it stores the text after those four characters in
        // the out property, so the last such line wins.
        String pluginXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plugin xmlns=\"http://www.torrotix.com/PluginXMLSchema_v1\">\n"
            + "  <header>\n"
            + "    <identifier id=\"" + id + "\" name=\"" + id + "\" version=\"" + version + "\"/>\n"
            + "    <description>test shell plugin</description>\n"
            + "    <tag>Test/" + id + "</tag>\n"
            + "  </header>\n"
            + "  <step-type name=\"Run\">\n"
            + "    <description>runs a shell command</description>\n"
            + "    <properties>\n"
            + "      <property name=\"script\" required=\"true\">\n"
            + "        <property-ui type=\"textAreaBox\" label=\"Script\"/>\n"
            + "      </property>\n"
            + "    </properties>\n"
            + "    <post-processing><![CDATA[\n"
            + "      if (String(properties.get(\"exitCode\")) == \"0\") { properties.put(\"Status\", \"Success\"); }\n"
            + "      else { properties.put(\"Status\", \"Failure\"); }\n"
            + "      scanner.register(\"^out=\", function(lineNumber, line) {\n"
            + "        properties.put(\"out\", String(line).substring(4));\n"
            + "      });\n"
            + "      scanner.scan();\n"
            + "    ]]></post-processing>\n"
            + "    <command program=\"/bin/sh\">\n"
            + "      <arg file=\"run.sh\"/>\n"
            + "      <arg value=\"${p:script}\"/>\n"
            + "    </command>\n"
            + "  </step-type>\n"
            + "</plugin>\n";
        String infoXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<pluginInfo xmlns=\"http://www.torrotix.com/InfoXMLSchema_v1\">\n"
            + "  <integration type=\"Automation\"/>\n"
            + "  <tool-description>test shell plugin</tool-description>\n"
            + "  <release-version>1.0." + version + "</release-version>\n"
            + "</pluginInfo>\n";
        // run.sh echoes its first argument, the script property, and then runs it with sh -c;
        // being the last command, its exit status becomes the step's exit code.
        String runSh = "echo \"running: $1\"\nsh -c \"$1\"\n";
        // An empty upgrade document; AutomationPluginIT shows that the server also accepts a zip
        // without one.
        String upgradeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<plugin-upgrade xmlns=\"http://www.torrotix.com/UpgradeXMLSchema_v1\"/>";
        // Map.of has no fixed iteration order, so the order of entries in the zip can differ
        // between runs.
        return zip(Map.of("plugin.xml", pluginXml, "info.xml", infoXml, "upgrade.xml", upgradeXml, "run.sh", runSh));
    }

    /**
     * A plugin with one step "Download Artifacts" whose command runs the agent's own codestation
     * client (com.torrotix.air.agent.codestation.CodestationHelper, on the agent's class path) to
     * fetch the artifact set versionId from serverUrl into directoryOffset of the working folder,
     * authenticated with the AUTH_TOKEN the server hands the step.
     */
    public static byte[] downloadPlugin(String id) throws Exception {
        // The command passes serverUrl as $1, versionId as $2 and directoryOffset as $3, which
        // Fetch reads as a[0], a[1] and a[2].
        String pluginXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plugin xmlns=\"http://www.torrotix.com/PluginXMLSchema_v1\">\n"
            + "  <header><identifier id=\"" + id + "\" name=\"" + id + "\" version=\"1\"/>\n"
            + "    <description>test download plugin</description><tag>Test/" + id + "</tag></header>\n"
            + "  <step-type name=\"Download Artifacts\">\n"
            + "    <description>downloads a version's files</description>\n"
            + "    <properties>\n"
            + "      <property name=\"directoryOffset\" required=\"true\"><property-ui type=\"textBox\" label=\"Dir\"/></property>\n"
            + "      <property name=\"serverUrl\" required=\"true\"><property-ui type=\"textBox\" label=\"Url\"/></property>\n"
            + "      <property name=\"versionId\" required=\"true\"><property-ui type=\"textBox\" label=\"Version\"/></property>\n"
            + "    </properties>\n"
            + "    <post-processing><![CDATA[\n"
            + "      properties.put(\"Status\", String(properties.get(\"exitCode\")) == \"0\" ? \"Success\" : \"Failure\");\n"
            + "    ]]></post-processing>\n"
            + "    <command program=\"/bin/sh\">\n"
            + "      <arg file=\"download.sh\"/>\n"
            + "      <arg value=\"${p:serverUrl}\"/><arg value=\"${p:versionId}\"/><arg value=\"${p:directoryOffset}\"/>\n"
            + "    </command>\n"
            + "  </step-type>\n"
            + "</plugin>\n";
        String infoXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<pluginInfo xmlns=\"http://www.torrotix.com/InfoXMLSchema_v1\"><integration type=\"Automation\"/>"
            + "<tool-description>test download plugin</tool-description><release-version>1.0.1</release-version></pluginInfo>\n";
        // Builds the class path from the agent's classpath.conf: comment lines are dropped,
        // ${AGENT_HOME} is replaced by the real path, and the lines are joined with colons. It
        // then runs Fetch.java in Java's source-file mode, using JAVA_HOME/bin/java when JAVA_HOME
        // is set and java from the PATH otherwise; exec makes java's exit code the step's.
        String downloadSh = "CP=$(grep -v '^#' \"$AGENT_HOME/conf/agent/classpath.conf\" | sed \"s#\\${AGENT_HOME}#$AGENT_HOME#g\" | paste -sd:)\n"
            + "exec \"${JAVA_HOME:+$JAVA_HOME/bin/}java\" -cp \"$CP\" \"$PLUGIN_HOME/Fetch.java\" \"$1\" \"$2\" \"$3\"\n";
        // versionId must parse as a UUID; if it does not, the exception ends the program with a
        // non-zero exit code and the step is marked Failure.
        String fetch = "public class Fetch {\n"
            + "    public static void main(String[] a) throws Exception {\n"
            + "        new com.torrotix.air.agent.codestation.CodestationHelper(new com.torrotix.air.agent.codestation.CodestationConfig())\n"
            + "            .downloadJavaPackage(a[0], System.getenv(\"AUTH_TOKEN\"), java.util.UUID.fromString(a[1]), java.nio.file.Paths.get(a[2]));\n"
            + "    }\n"
            + "}\n";
        String upgradeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<plugin-upgrade xmlns=\"http://www.torrotix.com/UpgradeXMLSchema_v1\"/>";
        return zip(Map.of("plugin.xml", pluginXml, "info.xml", infoXml, "upgrade.xml", upgradeXml,
            "download.sh", downloadSh, "Fetch.java", fetch));
    }

    /**
     * Each value is stored as UTF-8 under its key as the entry name. The bytes are taken only
     * after the try block closes the stream, because closing writes the central directory that a
     * zip reader needs.
     */
    public static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** POSTs the zip as multipart form field "file" to path (e.g. /rest/plugin/automationPlugin). */
    public static HttpResponse<String> upload(String path, byte[] zip) throws Exception {
        TestServer server = TestServer.get();
        // A random boundary made from a UUID without its dashes, so it is unlikely to occur inside
        // the zip bytes.
        String boundary = "----it" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The part headers name the form field file and the file plugin.zip, and the blank line
        // after them comes before the raw bytes.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plugin.zip\"\r\n"
            + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        // The CRLF ends the zip data, and the boundary followed by two dashes closes the form.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String auth = Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.url(path)))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .header("Authorization", "Basic " + auth)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** GETs a file the way an agent fetches it, without login. */
    public static HttpResponse<byte[]> fetch(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.get().url(path))).GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
