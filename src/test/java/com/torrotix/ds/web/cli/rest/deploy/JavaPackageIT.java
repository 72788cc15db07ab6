/*
 * Builds a small Java runtime with jlink from the running JDK, packs it as a tar.gz with file
 * modes, and uploads it as an agent Java package. It then checks listing, setting and unsetting
 * the preferred package, installation on a live test agent, and the refusals for junk content,
 * duplicate names and deleted packages. startAgent runs once before both tests and fills the
 * shared server, agent and runtime fields they read; stopAgent stops the agent if one was started.
 * Uploads post the raw bytes with basic authentication through a separate HttpClient, while the
 * other requests use the test server's call helper and assert the expected status.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Java packages for agents (/cli/javaPackage): a small Java runtime made with jlink is uploaded,
 * listed, made preferred and installed on an agent started with agent.sh.
 */
class JavaPackageIT {

    private static TestAgent agent;
    private static TestServer server;
    /**
     * The tar.gz bytes of the jlinked runtime, built once and uploaded by both tests.
     */
    private static byte[] runtime;

    @BeforeAll
    static void startAgent() throws Exception {
        server = TestServer.get();
        agent = TestAgent.start("it-java");
        // Built once here rather than per test, because each build is a full jlink run plus
        // packing.
        runtime = jlinkedRuntimeTarGz();
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // agent stays null if TestAgent.start threw, and then there is nothing to stop.
        if (agent != null) {
            agent.stop();
        }
    }

    @Test
    void packageIsUploadedListedPreferredAndInstalledOnTheAgent() throws Exception {
        // A random eight-character base keeps names unique; the server stores the package under
        // this base followed by a dash and more text.
        String base = "it-jre-" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject pkg = new JSONObject(upload(200, base + ".tar.gz", runtime));
        String name = pkg.getString("name");
        assertTrue(name.startsWith(base + "-"), name);
        // The runtime came from this JDK, so its feature version must equal
        // Runtime.version().feature(); for example, 17 on a Java 17 run.
        assertEquals("LINUX", pkg.getString("os"));
        assertEquals("TARGZ", pkg.getString("format"));
        assertEquals(Runtime.version().feature(), pkg.getInt("version"));
        assertTrue(call(200, "GET", "/cli/javaPackage/getJavaPackages", null).contains(name));
        assertTrue(call(200, "GET", "/cli/javaPackage/getJavaPackagesForAgent?agent=" + agent.name(), null).contains(name));

        // The finally block unsets the preference even if the assertion fails, so later tests
        // don't see a preferred package left over from this one.
        call(204, "POST", "/cli/javaPackage/setPreferredJavaPackage?package=" + name, null);
        try {
            assertEquals(name, new JSONObject(call(200, "GET", "/cli/javaPackage/getPreferredJavaPackageForAgent?agent="
                + agent.name(), null)).getString("name"));
        }
        finally {
            call(204, "POST", "/cli/javaPackage/unsetPreferredJavaPackage?package=" + name, null);
        }

        // the agent downloads the package from the server (External URL), unpacks and tests it
        String task = new JSONObject(call(200, "POST", "/cli/agentCLI/installJava?agent=" + agent.name()
            + "&package=" + name, null)).getString("id");
        // Polls once a second for up to 90 seconds and stops early on a SUCCESS or FAILURE status;
        // the raw JSON text is searched rather than parsed.
        long end = System.currentTimeMillis() + 90_000;
        String last = "";
        while (System.currentTimeMillis() < end && !last.contains("\"status\":\"SUCCESS\"")
                && !last.contains("\"status\":\"FAILURE\"")) {
            Thread.sleep(1000);
            last = call(200, "GET", "/cli/agentCLI/maintenanceTask?task=" + task, null);
        }
        // On timeout, last holds the final task text (empty if no poll ran), and the message shows
        // it.
        assertTrue(last.contains("\"status\":\"SUCCESS\""), last);
        // The agent's unpacked copy must sit under var/javahomes in a directory whose name starts
        // with the package name.
        try (Stream<Path> homes = Files.list(agent.home().resolve("var/javahomes"))) {
            assertTrue(homes.anyMatch(p -> p.getFileName().toString().startsWith(name)), "no var/javahomes/" + name + "*");
        }
        assertTrue(call(200, "GET", "/cli/agentCLI/getAgentJavaHomes?agent=" + agent.name(), null).contains(name));
    }

    @Test
    void refusals() throws Exception {
        // Bytes that aren't a Java package are refused with 400 and a recognition message.
        assertTrue(upload(400, "junk.zip", "not a java package".getBytes(StandardCharsets.UTF_8)).contains("cannot recognize package"));
        String base = "it-jre-dup-" + UUID.randomUUID().toString().substring(0, 8);
        // Here the name has no .tar.gz extension, and the upload is still expected to succeed.
        String name = new JSONObject(upload(200, base, runtime)).getString("name");
        // A second upload under the same base is refused as not unique.
        assertTrue(upload(400, base, runtime).contains("package name not unique"));
        call(204, "DELETE", "/cli/javaPackage/deleteJavaPackage?package=" + name, null);
        // After the delete, looking the package up returns 404.
        call(404, "GET", "/cli/javaPackage/getJavaPackage?package=" + name, null);
    }

    /** jlink of the running JDK, enough to run the agent's Java-home test, as a .tar.gz with file modes. */
    private static byte[] jlinkedRuntimeTarGz() throws Exception {
        Path dir = Files.createTempDirectory("it-jlink");
        Path jre = dir.resolve("jre");
        // orElseThrow fails the setup if the running JDK has no jlink tool; a nonzero return code
        // fails the assertion below.
        int rc = ToolProvider.findFirst("jlink").orElseThrow().run(System.out, System.err,
            "--add-modules", "java.base,java.desktop,java.logging,java.management,java.naming,java.xml,java.sql,jdk.unsupported",
            "--strip-debug", "--no-header-files", "--no-man-pages", "--compress=2", "--output", jre.toString());
        assertEquals(0, rc, "jlink failed");
        Path tgz = dir.resolve("jre.tar.gz");
        try (OutputStream out = Files.newOutputStream(tgz);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            // POSIX long-name mode lets entry paths exceed the 100-character limit of plain tar
            // headers.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            List<Path> files;
            try (Stream<Path> s = Files.walk(jre)) {
                // Only regular files are archived; their directories are implied by the entry
                // paths.
                files = s.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path f : files) {
                // Entry names are relative to the jlink output under jre/; for example,
                // dir/jre/bin/java becomes jre/bin/java.
                TarArchiveEntry e = new TarArchiveEntry(f.toFile(), "jre/" + jre.relativize(f));
                // 0100755 is a regular file with mode rwxr-xr-x, which keeps executables such as
                // bin/java runnable after unpacking; other files get rw-r--r--.
                e.setMode(Files.isExecutable(f) ? 0100755 : 0100644);
                tar.putArchiveEntry(e);
                Files.copy(f, tar);
                tar.closeArchiveEntry();
            }
        }
        // The bytes are read before the temporary directory is removed below.
        byte[] bytes = Files.readAllBytes(tgz);
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes files before their parent directories, so each directory is
            // empty when its turn comes.
            s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return bytes;
    }

    private static String upload(int status, String name, byte[] content) throws Exception {
        // A Basic header built from the admin name and password, Base64 of "name:password".
        String auth = Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD)
            .getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.url("/cli/javaPackage/addJavaPackage?name=" + name)))
            .header("Authorization", "Basic " + auth).header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(content)).build(), HttpResponse.BodyHandlers.ofString());
        // The expected status is asserted with the body as the message, and the body is returned
        // for further checks.
        assertEquals(status, r.statusCode(), r.body());
        return r.body();
    }

    private static String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        // A status mismatch reports the method, path and body.
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
